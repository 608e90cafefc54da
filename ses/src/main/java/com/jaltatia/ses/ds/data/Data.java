package com.jaltatia.ses.ds.data;

import com.jaltatia.ses.ds.util.StampedVersion;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * This set of methods define the basic interface for table processing as supported
 * by this data synchronization service.
 */
public interface Data {

    /**
     * Every packet type has its own implementation of this interface. DataFactory builds it by
     * reflection from the packet type name, so an implementation needs a public no-argument
     * constructor and must also extend DataBase. In DataGlobal, a replica ID above zero also
     * limits the list to rows whose node_id is that replica or NULL.
     */
    public List getIDVersionListByReplica(int aReplicaID); // Get all ID's

    /**
     * Get the master version for this id.
     */
    public StampedVersion getVersionMaster(String aID);

    /**
     * Get the master ID's and versions for this id.
     */
    public List getIDVersionMaster(String aID);

    /**
     * Same as getIDVersionMaster, but only packets in vList.
     */
    public List getIDVersionMasterList(List vList);  // Get all ID's

    /**
     * Find replica packet belongs to.
     */
    public int getReplicaID(String aID);

    /**
     * Finds all the items requested and fills in the dataPacket provided.
     */
    public void fillDataPacket(String aID, DataPacket aDataPacket);

    /**
     * Remove all information associated with ID from store.
     */
    public void removePacketData(String aID);

    /**
     * Remove all information associated with ID from store and replaces it with
     * new information from given packet.
     */
    public void replacePacketData(String aID, StampedVersion aVersion, DataPacket aDataPacket);

    /**
     * This fixes up old data that has been deleted in the master node
     */
    public void removeDeletedPacketData(int aReplicaID);

    /**
     * Remove any orphaned packetVersion entries for this service.
     */
    public void removeOrphanedVersions();

    /**
     * Check the store to see if it is ok to update with this packet.
     */
    public boolean okToStore(DataPacket aDataPacket);

    /**
     * Updates the version of all the items on a list.
     */
    public void updateMasterVersionAll(ArrayList aIDList, int aSubscriberID);

    /**
     * Updates the version of the items on a list.
     */
    public void updateMasterVersionList(ArrayList aIDList, int aVNum);

    /**
     * Insert or update the version for this item.
     */
    public void insertOrUpdateVersion(String aID, StampedVersion aVersion);

    /**
     * Delete version from table for this item
     */
    public void deleteVersion(String aID);

    /**
     * Check whether this id is in the current update set.
     *
     * @param aID  ID to check for.
     */
    public boolean isIdInUpdateSet(String aID);

    /**
     * Check to see if we should restart timesync process rather than committing it.
     *
     * @return true if we should restart.
     */
    public boolean isRestartRequested();

    /**
     * Get the ID and versions of all items out of date.
     */
    public List getItemsOutOfDate(int aReplicaID);

    /**
     * Get the master version for this id.
     */
    public StampedVersion getMasterVersion(String aID);

    /**
     * Update the master version for this id.
     */
    public void updateMasterVersion(String aID, StampedVersion aVersion);

    /**
     * Get the local version for this id.
     */
    public StampedVersion getVersion(String aID);

    /**
     * Insert data from packet.
     */
    public void insertDataFromPacket(Message aMsg, String aExpectedID);

    /**
     * Get the local version for the replica.
     */
    public StampedVersion getLocalVersion(int aReplicaID);

    /**
     * @return the creation data of this object.
     */
    public Timestamp getCreationDate();
} // Data
