package com.jaltatia.ses.ds.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This set of methods defines the data access for free extension.
 *
 */
public class DataFree_extension extends DataBase implements Data
{
    /** Logging variable */
    private static Logger sLogger = Logger.getLogger(DataFree_extension.class);


    /**
     * Build a default instance.
     */
    public DataFree_extension()
    {
        super("free_extension", "extension", "extension");
    }


    /**
     * Finds all the items requested and fills in the dataPacket provided.
     *
     * This implementation reports all free extensions (extensions without a sid).
     *
     * @param aId          The id to find in the local system
     * @param aDataPacket  The data packet to fill in
     */
    public void fillDataPacket(String aId, DataPacket aDataPacket)
    {
        String methodName = "fillDataPacket: ";

        // aId is ignored. The packet always carries every extension whose sid is NULL, whatever id
        // was asked for.
        String sql = "SELECT * FROM extension WHERE sid IS NULL";

        if (sLogger.isDebugEnabled()) {
            sLogger.debug(methodName + "Executing SQL - " + sql );
        }

        List queryList = mJdbcTemplate.queryForList(sql);

        Iterator i = queryList.iterator();

        while (i.hasNext()) {
            LinkedHashMap hashMap = (LinkedHashMap) i.next();
            // Every row is added under the table name "extension", the table this class updates.
            aDataPacket.addRow("extension", hashMap);
        } // while LinkedHashMap
    } // fillDataPacket


    // This is a no-op for this class.
    public void removePacketData(String aId)
    {
    } // removePacketData


    /**
     * This table updates by extension, do conflict control here.
     *
     * If something already exists, delete it.
     *
     * @param aTableName  table to insert into
     * @param aData (extension => "1000" or some such number).
     */
    public void insertDataFromRow(String aTableName, LinkedHashMap aData)
    {
        String methodName = "insertDataFromRow: ";

        String ext = (String)aData.get("extension");

        if (sLogger.isDebugEnabled()) {
            sLogger.debug(methodName + "delete if not null ext - " + ext);
        }

        // Data stored under the same extension is removed first, so a repeated extension replaces
        // the old row. A row without an extension is inserted with no removal.
        if (ext != null) {
            super.removePacketData(ext);
        }

        super.insertDataFromRow(aTableName, aData);

    } // insertDataFromRow


    /**
     * This one does nothing, as free extensions are node independent.
     *
     * @param aReplicaID  The replica node to clean up.
     */
    public void removeDeletedPacketData(int aReplicaID)
    {
    } // removeDeletedPacketData


    /**
     * Find replica packet belongs to, -2 as this table is replica independent.
     */
    public int getReplicaID(String aID)
    {
        // -2 marks this table as independent of any replica. It is distinct from the -1 that
        // DataGlobal returns for a parameter that cannot be found.
        return (-2);
    } // getReplicaID


} // class DataFree_extension
