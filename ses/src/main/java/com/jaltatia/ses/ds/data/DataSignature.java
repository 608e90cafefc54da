/*
 * Handles the signature packet, whose rows carry the database's creation, backup and restore dates
 * and are stored in the signature table. When such a packet replaces local data, replacePacketData
 * compares each received row's dates with the stored ones read through getSignatureColumn. The
 * same creation date with a newer received restore date sets mRestartRequested. A different
 * creation date, when a signature is already stored, first wipes local packets and the replica
 * identity through clearDatabase and then sets the flag. In every case the superclass then stores
 * the packet, and callers read the flag through isRestartRequested.
 */
package com.jaltatia.ses.ds.data;

import com.jaltatia.ses.ds.util.StampedVersion;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;

public class DataSignature extends DataBase implements Data
{
  private static Logger sLogger = Logger.getLogger(DataSignature.class);

  public DataSignature()
  {
    super("signature", "signature", "id");
  }

  protected Timestamp getSignatureColumn(String aColumn)
  {
    String methodName = "getSignatureColumn: ";

    // The column name goes into the SQL text rather than being bound as a parameter, so callers in
    // this class pass only the fixed names creation_date, backup_date or restore_date.
    String sql = "SELECT " + aColumn + " FROM signature";

    Object[] params = new Object[0];
    // If no signature row exists, or the column is NULL, NON_STAMP is returned. replacePacketData
    // treats that as having no stored signature.
    Timestamp result = StampedVersion.NON_STAMP;
    try
    {
      result = (Timestamp)queryForObject(methodName, sql, params, Timestamp.class);
    }
    catch (EmptyResultDataAccessException ex)
    {
    }

    return result == null ? StampedVersion.NON_STAMP : result;
  }

  /** A date of a received signature row; NON_STAMP when the column was NULL. */
  private static Timestamp receivedDate(LinkedHashMap aRow, String aColumn)
  {
    Object date = aRow.get(aColumn);
    // Received dates arrive as strings in the JDBC escape form that Timestamp.valueOf parses; a
    // non-String value throws ClassCastException.
    return date == null ? StampedVersion.NON_STAMP : Timestamp.valueOf((String)date);
  }

  private void deleteReplicaID()
  {
    String methodName = "deleteReplicaID: ";

    // Both the replica_id and replica_number boot parameters are removed, so after clearDatabase
    // the node holds no replica identity.
    String sql = "DELETE FROM local_parameters WHERE application = 'boot' AND scope = 'system' " + " AND (name = 'replica_id' OR name = 'replica_number')";

    update(methodName, sql);
  }

  protected int getSubscriberIdOfParentContact()
  {
    String methodName = "getSubscriberIdOfParentContact: ";
    // Stays -1 when the parent contact has no row or the query fails on bad SQL grammar;
    // deletePackets then spares only a subscriber whose id is -1.
    int result = -1;

    // The parent_contact system parameter holds a contact set id; the subquery resolves it, and
    // the outer query returns that set's sid.
    String sql = "SELECT sid FROM contact_set WHERE csid = (SELECT value FROM system_parameters WHERE name = 'parent_contact')";
    try
    {
      result = queryForInt(methodName, sql);
    }
    catch (EmptyResultDataAccessException ee)
    {
    }
    catch (BadSqlGrammarException bse)
    {
    }

    return result;
  }

  public void insertDataFromPacket(Message aMsg, String aID)
  {
    String methodName = "insertDataFromRow: ";

    String sql = "DELETE FROM signature";

    // Emptying the table first leaves only the newly inserted rows, so the single-row reads in
    // getSignatureColumn see the latest signature.
    update(methodName, sql);
    super.insertDataFromPacket(aMsg, aID);
  }

  private void deletePackets(List list)
  {
    String methodName = "deletePackets: ";

    // Missing node_type or any value other than home leaves parentContactId at -1.
    String nodeType = getReplicaParam("node_type", false);

    // On a home node the subscriber owning the parent contact is kept
    Integer parentContactId = new Integer(-1);
    if ("home".equals(nodeType)) {
      parentContactId = new Integer(getSubscriberIdOfParentContact());
    }

    Iterator i = list.iterator();
    Data data = null;
    while (i.hasNext())
    {
      // Each row comes from local_version and carries the packet's id and its packet_type.
      Map row = (Map)i.next();
      Integer id = (Integer)row.get("id");
      String packetType = (String)row.get("packet_type");

      DataFactory dataFactory = new DataFactory(this.mJdbcTemplate);
      // DataFactory builds the handler for the row's packet type, so each packet's data is removed
      // through its own table mapping.
      data = dataFactory.createData(packetType);
      // Integer.equals compares values, so the subscriber whose id equals the parent contact's sid
      // is skipped and keeps both its data and its version record.
      if (("subscriber".equals(packetType)) && (parentContactId.equals(id)))
      {
        sLogger.debug(methodName + "NOT DELETING subscriber id " + id);
      }
      else
      {
        String dataId = id.toString();

        data.removePacketData(dataId);
        data.deleteVersion(dataId);
      }
    }
  }

  private void deleteNewerPackets(Timestamp aRestoreDate)
  {
    String methodName = "deleteNewerPackets: ";

    // Selects packets versioned after aRestoreDate, leaving out license, subscription, event,
    // watcher, contact and replica_extra types, whose rows survive.
    String sql = "SELECT id, packet_type " + " FROM local_version " + "WHERE version_timestamp > ? "
        + "AND packet_type <> 'license_status' " + "AND packet_type <> 'subscription_states' "
        + " AND packet_type <> 'event_watchers' " + " AND packet_type <> 'event_sources' "
        + " AND packet_type <> 'listsubscriptions' " + " AND packet_type <> 'watcherinfo' "
        + " AND packet_type <> 'contact' " + " AND packet_type <> 'replica_extra' ";

    Object[] params = { aRestoreDate };
    List list = queryForList(methodName, sql, params);

    deletePackets(list);
  }

  private void deleteAllPackets()
  {
    String methodName = "deleteAllPackets: ";

    // Every packet except license_status is listed, so license data outlives a wipe.
    String sql = "SELECT id, packet_type " + " FROM local_version " + "WHERE packet_type <> 'license_status'";

    List list = queryForList(methodName, sql);

    deletePackets(list);
  }

  protected void clearDatabase()
  {
    // Packets are removed before the replica parameters; deletePackets reads node_type through
    // getReplicaParam while the replica rows still exist.
    deleteAllPackets();
    deleteReplicaID();
  }

  public boolean isRestartRequested()
  {
    return this.mRestartRequested;
  }

  public void replacePacketData(String aID, StampedVersion aVersion, DataPacket aDataPacket)
  {
    ArrayList contents = aDataPacket.getContents();
    for (int i = 0; i < contents.size(); i++)
    {
      LinkedHashMap tableNameAndRow = (LinkedHashMap)contents.get(i);
      String tableName = (String)tableNameAndRow.keySet().iterator().next();

      // Every key in the entry is handled as a row, not only the first one stored in tableName.
      Iterator it = tableNameAndRow.keySet().iterator();

      while (it.hasNext())
      {
        String key = (String)it.next();
        LinkedHashMap row = (LinkedHashMap)tableNameAndRow.get(key);

        // A NULL date travels as a missing column and reads as NON_STAMP. Timestamp.valueOf throws
        // IllegalArgumentException on a malformed date. That aborts the whole call before the
        // superclass stores anything.
        Timestamp receivedCreationDate = receivedDate(row, "creation_date");

        Timestamp receivedBackupDate = receivedDate(row, "backup_date");

        Timestamp receivedRestoreDate = receivedDate(row, "restore_date");

        // Stored dates are read again from the database for each received row.
        Timestamp savedCreationDate = getSignatureColumn("creation_date");
        Timestamp savedBackupDate = getSignatureColumn("backup_date");
        Timestamp savedRestoreDate = getSignatureColumn("restore_date");

        // Same database: restart only if the received restore is newer;
        // different database with a stored signature: wipe local data and restart
        if (receivedCreationDate.equals(savedCreationDate))
        {
          sLogger.debug("replacePacketData: creation_date EQUAL!!");
          // A negative result means the stored restore date is earlier than the received one. For
          // example, a stored restore one day before the received restore gives a value below zero
          // and requests a restart, while equal dates give 0 and change nothing.
          int restoreComparison = savedRestoreDate.compareTo(receivedRestoreDate);
          sLogger.debug("replacePacketData: messageRestoreDateInMsg: " + receivedRestoreDate + " rdb: "
              + savedRestoreDate + " compare: " + restoreComparison);
          if (restoreComparison < 0)
          {
            sLogger.debug("replacePacketData: received restore_date is newer. Restart SDS. Periodic audit will synchronize the data.");
            this.mRestartRequested = true;
          }
        }
        else if (savedCreationDate.equals(StampedVersion.NON_STAMP)) {
          sLogger.debug("replacePacketData: creation_date NOT EQUAL, but do nothing");
        } else {
          sLogger.debug("replacePacketData: creation_date NOT EQUAL!!  Clear data and restart SDS.");
          clearDatabase();
          this.mRestartRequested = true;
        }
      }
    }

    // This runs after clearDatabase in the wipe case, so the received signature is written into
    // the emptied database.
    super.replacePacketData(aID, aVersion, aDataPacket);
  }
}
