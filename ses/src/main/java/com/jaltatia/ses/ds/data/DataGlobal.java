package com.jaltatia.ses.ds.data;

import com.jaltatia.ses.ds.util.StampedVersion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;

/**
 * This set of methods defines the data access for a packet of type global.
 *
 */
public class DataGlobal extends DataBase implements Data {

    /** Logging variable */
    private static Logger sLogger = Logger.getLogger(DataGlobal.class);

    /**
     * This is filled by saveLocalSystemParameters and read by restoreLocalSystemParameters, so a
     * restore needs a prior save on the same instance.
     */
    private List mSavedLocalSystemParameters = null;
    /**
     * node_type is read once per instance and then reused. The code compares it only with "home"
     * and "master".
     */
    private String mNodeType = null;

    /**
     * Constructor for the DataGlobal object
     */
    public DataGlobal()
    {
        super("global", "system_parameters", "id");
    }

    /**
     * Make sure we always have node_type handy since it affects how we deal with subscriber information
     * in the system_parameters.
     */
    private void setupNodeType()
    {
        if (mNodeType == null)
        {
            mNodeType = getReplicaParam("node_type", true /* cached */);
        }
    }

    /**
     * Append a subscriber record associated with id aID. If anything is found, it goes into aDataPacket.
     *
     * @param aID                ID to look for in table
     * @param aDataPacket  We store any rows found here.
     */
    private String append_subscriber( String aID, DataPacket aDataPacket )
    {
        String methodName = "append_subscriber: ";
        String sql = "SELECT * FROM subscriber WHERE sid = ?";

        Object [] params = {aID};

        return (appendRow("subscriber", aID, sql, params, aDataPacket, "sid"));
    }

    /**
     * Append all info associated with the id from the contact_set table. If any info exists,
     * it goes into aDataPacket.
     *
     * @param aSubscriberID      Subsriber to look for in table
     * @param aDataPacket  We store any rows found here.
     */
    private String append_contact_set( String aSubscriberID, DataPacket aDataPacket )
    {
        String methodName = "append_contact_set: ";
        String sql = "SELECT * FROM contact_set WHERE csid = ?";

        Object [] params = {aSubscriberID};

        return (appendRow("contact_set", aSubscriberID, sql, params, aDataPacket, "csid"));
    }

    /**
     * Append all permanent contacts associated with the contact set. If any info exists,
     * it goes into aDataPacket.
     *
     * @param aContactSetID      Contact set to look for in table
     * @param aDataPacket  We store any rows  found here.
     */
    private String append_contact( String aContactSetID, DataPacket aDataPacket )
    {
        String methodName = "append_contact: ";
        // Only permanent contacts of the set are sent. Non-permanent ones stay out of the packet.
        String sql = "SELECT * FROM contact WHERE csid = ? AND permanent = 't'";

        Object [] params = {aContactSetID};

        return (appendRow("contact", aContactSetID, sql, params, aDataPacket, "contact_id"));
    }

    /**
     * If the row is the ccs/system parent_contact parameter with a value, append the
     * parent subscriber, its contact_set and its permanent contacts to the packet.
     */
    private void handleSpecialParameter(DataPacket aDataPacket, LinkedHashMap aRow)
    {
        String methodName = "handleSpecialParameter: ";

        if (   "ccs".equals((String)aRow.get("application"))
            && "system".equals((String)aRow.get("scope"))
            && "parent_contact".equals((String)aRow.get("name")) )
        {
            // Only an empty value skips the extra lookups.
            if (!"".equals((String)aRow.get("value")))
            {
                String csid = (String)aRow.get("value");
                int sid = -1;

                String sql = "SELECT sid FROM contact_set WHERE csid = ?";
                Object [] params = {csid};

                try
                {
                    // If there is no contact_set row or the SQL fails on grammar, sid stays -1.
                    // The subscriber lookup then runs for "-1", while the contact_set and contact
                    // lookups still use the csid.
                    sid = queryForInt(methodName, sql, params);
                }
                catch(EmptyResultDataAccessException erdae)
                {
                    // Consume, we return sid = -1
                    sid = -1;
                }
                catch(BadSqlGrammarException bsge)
                {
                    // Consume, we return sid = -1
                    sid = -1;
                }

                // The sid is passed on as text, for example 42 becomes "42".
                String subscriberID = "" + sid;

                // Once we have the sid we can get the appropriate subscriber packet information.
                // Grab the contact_set and contact information as well.

                append_subscriber(subscriberID, aDataPacket);
                append_contact_set(csid, aDataPacket);
                append_contact(csid, aDataPacket);
            }
        }
    }

    /**
     * On the home node, if the system parameter being removed is the ccs/system parent_contact,
     * also delete the subscriber packet data belonging to that contact set.
     */
    private void deletePacketDataSpecial(String aID)
    {
        String methodName = "deletePacketDataSpecial: ";
        String sql = "SELECT * FROM system_parameters WHERE id = ?";
        Object [] params = {aID};
        // This reads the row before the base class deletes it, because the parent_contact value is
        // needed afterwards. removePacketData calls this first for that reason.
        List queryList = queryForList(methodName, sql, params);

        if (queryList.size() == 0)
        {
            // Nothing to delete
            return;
        }

        // not home, leave
        setupNodeType();

        if (!"home".equals(mNodeType))
        {
            return;
        }

        // If parent_contact refers to the entry, find the subscriber
        // that is associated with the csid and delete it.

        Iterator i = queryList.iterator();

        while (i.hasNext())
        {
            LinkedHashMap hashMap = (LinkedHashMap) i.next();

            if (   "ccs".equals((String)hashMap.get("application"))
                    && "system".equals((String)hashMap.get("scope"))
                    && "parent_contact".equals((String)hashMap.get("name")) )
            {
                if (!"".equals((String)hashMap.get("value")))
                {
                    // Get the sid for the csid, then delete the subscriber related information.
                    String csid = (String)hashMap.get("value");

                    int sid = 0;
                    sql = "SELECT sid FROM contact_set WHERE csid = ?";
                    params = new Object[1];
                    params[0] = csid;

                    try
                    {
                        // Only an empty result is caught here, and it ends the whole method. A
                        // BadSqlGrammarException propagates, unlike in handleSpecialParameter.
                        sid = queryForInt(methodName, sql, params);
                    }
                    catch(EmptyResultDataAccessException erdae)
                    {
                        // Consume, nothing left to clean up.
                        return;
                    }
                    // A fresh DataSubscriber shares this JdbcTemplate, so the deletion uses the
                    // same database access.
                    DataSubscriber ds = new DataSubscriber();
                    ds.setJdbcTemplate(mJdbcTemplate);
                    ds.deleteSubscriberPacketData("" + sid);
                }
            }
        }
    } // deletePacketDataSpecial

    /**
     * Save the local system parameters for removeDeletedPacketData.
     */
    public void saveLocalSystemParameters()
    {
        String methodName = "saveLocalSystemParameters: ";

        // Local system parameters have node_id -1.
        String sql = "SELECT * FROM system_parameters WHERE node_id = -1";

        // The snapshot is replaced on every call. Only the latest save is restored.
        mSavedLocalSystemParameters = queryForList(methodName, sql);
    } // saveLocalSystemParameters


    /**
     * Restore the saved local system parameters.
     */
    public void restoreLocalSystemParameters()
    {
        String methodName = "restoreLocalSystemParameters: ";

        Iterator i = mSavedLocalSystemParameters.iterator();

        while (i.hasNext())
        {
            LinkedHashMap map = (LinkedHashMap)i.next();
            // Each saved row is reinserted through insertDataFromRow, in the order it was read.
            insertDataFromRow("system_parameters", map);
        }

        sLogger.debug(methodName + "Local system parameters restored");
    } // restoreLocalSystemParameters


    /**
     * Finds all the items requested and fills in the dataPacket provided. If a row is the
     * parent_contact parameter, the parent subscriber information is appended as well.
     *
     * @param aID          The id to find in the local system
     * @param aDataPacket  The data packet to fill in
     */
    public void fillDataPacket(String aID, DataPacket aDataPacket)
    {
        String methodName = "fillDataPacket: ";

        String sql = "SELECT * from system_parameters WHERE id = ?";

        Object params[] = { aID };

        List queryList = queryForList(methodName, sql, params);

        Iterator i = queryList.iterator();

        while (i.hasNext())
        {
            LinkedHashMap hashMap = (LinkedHashMap) i.next();
            // The parameter row is added before any parent subscriber, contact_set and contact
            // rows. A single packet can therefore hold several tables.
            aDataPacket.addRow("system_parameters", hashMap);
            handleSpecialParameter(aDataPacket, hashMap);
        } // while LinkedHashMap
    } // fillDataPacket


    /**
     * On the home node, see if there is a subscriber associated with this packet. If there is
     * a parent_contact and a subscriber, delete the subscriber packet data and set its
     * version to 1.
     */
    public void checkParentSubscriber(Message aMsg)
    {
        String methodName = "checkParentSubscriber: ";
        String parentContact = "";
        String sid = "";

        // No home, no processing.
        setupNodeType();

        if (!"home".equals(mNodeType))
        {
            return;
        }

        /*
         * The list here is created in fillDataPacket above.
         */
        ArrayList contents  = aMsg.getContents();
        LinkedHashMap tableNameAndRow;
        LinkedHashMap row;

        for (int i = 0; i < contents.size(); i++) // over by table
        {
            tableNameAndRow = (LinkedHashMap) contents.get(i);

            /*
             * Each entry contains a single table name as a key, and a row element - the map it contains
             * contains the fields. We are dealing with either
             * subscriber, contact_set, contact
             * or
             * system_parameters.
             */
            Set set = tableNameAndRow.keySet();
            // Each entry holds one table name, and the first key is taken as the table for every
            // row in that entry.
            String tableName = (String)set.iterator().next();

            Iterator it = tableNameAndRow.keySet().iterator();

            while (it.hasNext()) // over by table type
            {
                String key = (String) it.next();

                row = (LinkedHashMap) tableNameAndRow.get(key);

                // Record the parent contact, if any.
                if (    "system_parameters".equals(tableName)
                    &&  "ccs".equals((String)row.get("application"))
                    &&  "system".equals((String)row.get("scope"))
                    &&  "parent_contact".equals((String)row.get("name")) )
                {
                    if (!"".equals((String)row.get("value")))
                    {
                        parentContact = (String)row.get("value");
                    }
                }

                if ("subscriber".equals(tableName))
                {
                    // toString is used because the sid column value need not be a String. If
                    // several subscriber rows appear, the last one wins.
                    sid = row.get("sid").toString();
                }
            }
        }

        // Both a non-empty parent_contact value and a subscriber row must appear in the same
        // packet.
        if (!"".equals(parentContact) && !"".equals(sid))
        {
            // Delete the packets associated with this subscriber and fix up versions.
            DataSubscriber ds = new DataSubscriber();
            ds.setJdbcTemplate(mJdbcTemplate);

            // The subscriber's local packet data is deleted before insertDataFromPacket inserts
            // the incoming subscriber rows.
            ds.deleteSubscriberPacketData(sid);

            // Fixup the packet version to force an overwrite of existing data
            ds.insertOrUpdateVersion(sid, new StampedVersion(1));
        }
    } // checkParentSubscriber


    /**
     * Removes existing system_parameters rows which conflict with the rows of the
     * incoming packet.
     */
    private void removeConflictingPacket(Message aMsg)
    {
        String methodName = "removeConflictingPacket: ";

        ArrayList contents  = aMsg.getContents();
        LinkedHashMap tableNameAndRow;
        LinkedHashMap row;

        for (int i = 0; i < contents.size(); i++) // over by table
        {
            tableNameAndRow = (LinkedHashMap) contents.get(i);

            /*
             * Each entry contains a single table name as a key, and a row element - the map it contains
             * contains the fields. We are dealing with either
             * subscriber, contact_set, contact
             * or
             * system_parameters.
             */
            Set set = tableNameAndRow.keySet();
            String tableName = (String)set.iterator().next();

            Iterator it = tableNameAndRow.keySet().iterator();

            while (it.hasNext()) // over by table type
            {
                String key = (String) it.next();
                row = (LinkedHashMap) tableNameAndRow.get(key);

                if ("system_parameters".equals(tableName))
                {
                    String application = (String)row.get("application");
                    String scope = (String)row.get("scope");
                    String name = (String)row.get("name");
                    // node_id must arrive as an Integer, otherwise this cast throws
                    // ClassCastException.
                    Integer nodeId = (Integer)row.get("node_id");
                    String sql = "DELETE FROM system_parameters WHERE application = ? AND scope = ? AND name = ?";
                    Object [] params;
                    // SQL "= NULL" never matches, so a null node_id needs IS NULL to find the
                    // existing row.
                    if (nodeId == null)
                    {
                        sql += " AND node_id IS NULL";
                        params = new Object[3];

                        params[0] = application;
                        params[1] = scope;
                        params[2] = name;
                    }
                    else
                    {
                        sql += " AND node_id = ?";
                        params = new Object[4];

                        params[0] = application;
                        params[1] = scope;
                        params[2] = name;
                        // node_id is bound as text, for example 3 becomes "3".
                        params[3] = "" + nodeId;
                    }

                    // This removes rows with the same application, scope, name and node_id even
                    // when their id differs, so the insert does not duplicate the parameter.
                    update(methodName, sql, params);
                } // it's in system_parameters
            } // Over fields
        } // Over tables

    } // removeConflictingPacket


    /**
     * On the master node, the packet is repacked so that only the system_parameters
     * rows are kept.
     *
     * @param aDataPacket  The packet to use.
     *
     * @return  A repacking of the source packet on the master node, else the source packet.
     */
    private DataPacket fixupExtraData(DataPacket aDataPacket)
    {
        setupNodeType();

        // Not master, no processing.
        if (!"master".equals(mNodeType))
        {
            return (aDataPacket);
        }

        // A new packet is built with the same packet type, message type and attributes, so the
        // source packet is not modified.
        DataPacket dataPacket = new DataPacket(aDataPacket.getPacketType(), aDataPacket.getMessageType());
        dataPacket.addAttributes(aDataPacket.getProps());

        // Unpack the contents

        ArrayList contents  = aDataPacket.getContents();
        LinkedHashMap tableNameAndRow;
        LinkedHashMap row;

        for (int i = 0; i < contents.size(); i++) // over by table
        {
            tableNameAndRow = (LinkedHashMap) contents.get(i);

            /*
             * Each entry contains a single table name as a key, and a row element - the map it contains
             * contains the fields. We are dealing with either
             * subscriber, contact_set, contact
             * or
             * system_parameters.
             */
            Set set = tableNameAndRow.keySet();
            String tableName = (String)set.iterator().next();

            // Only the row under the first key is read, so each entry must hold a single table.
            row = (LinkedHashMap) tableNameAndRow.get(tableName);

            if ("system_parameters".equals(tableName))
            {
                dataPacket.addRow(tableName, row);
            }
        }
        return (dataPacket);
    } // fixupExtraData


    /**
     * Insert the packet contents, which may hold subscriber, contact_set and
     * contact rows as well as system_parameters.
     */
    public void insertDataFromPacket(Message aMsg, String aID)
    {
        // The order of these steps matters. The base removal runs without the parent_contact
        // subscriber cleanup of this class's removePacketData. Extra rows are then dropped on the
        // master, conflicting parameters are removed, and the parent subscriber is reset before
        // any row is inserted.
        super.removePacketData(aID);

        // aMsg must be a DataPacket for this cast.
        DataPacket dataPacket = fixupExtraData((DataPacket)aMsg);

        removeConflictingPacket(dataPacket);

        checkParentSubscriber(dataPacket);

        /*
         * The list here is created in fillDataPacket above.
         */
        ArrayList contents  = dataPacket.getContents();
        LinkedHashMap tableNameAndRow;
        String key;

        for (int i = 0; i < contents.size(); i++) // over by table
        {
            tableNameAndRow = (LinkedHashMap) contents.get(i);

            /*
             * Each entry contains a single table name as a key, and a row element - the map it contains
             * contains the fields. We are dealing with either
             * subscriber, contact_set, contact
             * or
             * system_parameters.
             */
            Iterator it = tableNameAndRow.keySet().iterator();

            while (it.hasNext()) // over by table type
            {
                key = (String) it.next();
                // Rows are inserted in packet order, which puts parameters before subscriber data.
                insertDataFromRow(key, (LinkedHashMap) tableNameAndRow.get(key));
            }
        }
    } // insertDataFromPacket


    /**
     * Remove a system parameter and, if it is the parent_contact on the home node,
     * the corresponding subscriber data.
     *
     * @param aID  This is assumed to be a system parameters id.
     */
    public void removePacketData(String aID)
    {
        // This must run before the base removal, because it reads the row being removed.
        deletePacketDataSpecial(aID);

        super.removePacketData(aID);
    }


    /**
     * Get the ID's and versions that match the packet type, and for a positive replica id
     * only those whose node_id is that replica or NULL.
     */
    public List getIDVersionListByReplica(int aReplicaID)
    {
        String methodName = "getIDVersionListByReplica: ";

        // Only entries with a system_parameters row; NULL node_id is included for a replica.

        StringBuffer sql = new StringBuffer(
            "SELECT local_version.id, local_version.version, local_version.version_timestamp " +
            "FROM system_parameters, local_version " +
            "WHERE local_version.packet_type = ? " +
              "AND system_parameters.id = local_version.id ");

        Object [] params = null;
        // A replica ID of zero or below returns every id of this packet type that has a
        // system_parameters row.
        if (aReplicaID > 0)
        {
            sql.append(" AND (system_parameters.node_id = ? OR system_parameters.node_id is NULL)");
            params = new Object[2];
            params[0] = mPacketType;
            // The replica is bound as text, for example 2 becomes "2".
            params[1] = "" + aReplicaID;
        }
        else
        {
            params = new Object[1];
            params[0] = mPacketType;
        }

        return (queryForList(methodName, sql.toString(), params));
    } // getIDVersionListByReplica


    /**
     * This fixes up old data that has been deleted in the master node, saving the local
     * system parameters before and restoring them afterwards.
     */
    public void removeDeletedPacketData(int aReplicaID)
    {
        String methodName = "removeDeletedPacketData: ";

        // Local parameters, those with node_id -1, are saved before the base cleanup and
        // reinserted after it. Reversing these calls would restore a stale or empty snapshot.
        saveLocalSystemParameters();
        super.removeDeletedPacketData(aReplicaID);
        restoreLocalSystemParameters();
    } // removeDeletedPacketData


    /**
     * Get the replica for this parameter from its node_id, -1 if not found.
     */
    public int getReplicaID(String aID)
    {
        String methodName = "getReplicaID: ";

        int replica_id = -1;

        String sql = "SELECT node_id FROM system_parameters WHERE id = ?";
        Object [] params = new Object[1];
        params[0] = aID;

        try
        {
            // If no row has this id, the result is -1.
            replica_id = queryForInt(methodName, sql, params, false);
        }
        catch(EmptyResultDataAccessException erdae)
        {
            replica_id = -1;
        }

        return (replica_id);
    } // getReplicaID

} // class DataGlobal
