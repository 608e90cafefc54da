package com.jaltatia.ses.ds.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/******************************************************************************
 * The class contains the license_status managed objects.
 */
public class DataLicense_status extends DataBase implements Data {

	private static Logger sLogger = Logger.getLogger(DataLicense_status.class);

	/**
	 * Default Constructor
	 */
	public DataLicense_status() {
		super("license_status","license_status","id");
	}
	
	/*
	 * Returns the replica id taken from the replica parameters.
	 */
	public int getReplicaID(String aID) {
		// aID is not used. Throws NumberFormatException if the replica_id parameter is not an
		// integer.
		return Integer.parseInt(getReplicaParam("replica_id",true));
	}

    /*
     * Deletes the existing rows that share the proxy name and license name
     * of an incoming license_status row, or that have the given id.
     */
    private void removeConflictingRows(String aID, Message aMsg) {
        String methodName = "removeConflictingRow: ";
        String sql; 
        ArrayList     rows;
        LinkedHashMap columns, row;
        Iterator      it;
        String        tableKey, key, proxyName, licenseName;
        Object[]      values;

        rows = aMsg.getContents();
        for (int i=0; i<rows.size(); i++) {
            row = (LinkedHashMap)rows.get(i);
            // Each contents row is a one-entry map from the table name to its column map, so the
            // first key is the table name. Rows of other tables are skipped.
            tableKey = (String) row.keySet().iterator().next();
            if ("license_status".equals(tableKey)) {
                it = row.keySet().iterator();
                while (it.hasNext()) {
                    key = (String) it.next();
                    columns = (LinkedHashMap) row.get(key);
                    proxyName = (String) columns.get("proxy_name");
                    licenseName = (String) columns.get("license_name");
                    // AND binds tighter than OR, so this deletes rows matching both names, plus
                    // any row with the given id.
                    sql = "DELETE FROM license_status WHERE proxy_name = ? AND license_name = ? OR id = ?";
                    values = new Object[] { proxyName, licenseName, aID };
                    update(methodName, sql, values);
                }
            }
        }
    }

    public void insertDataFromPacket(Message aMsg, String aID) {
        // Deleting first keeps the insert from colliding with an existing row that has the same
        // names or id.
        removeConflictingRows(aID, aMsg);
        super.insertDataFromPacket(aMsg, aID);
    }
}
