package com.jaltatia.ses.ds.data;

import org.apache.log4j.Logger;

/**
 * Class for the replica_extra table.
 */
public class DataReplica_extra extends DataBase implements Data {
    private static Logger sLogger = Logger.getLogger(DataReplica_extra.class);

    public DataReplica_extra() {
        super("replica_extra", "replica_extra", "replica_extra_id");
    }

    /**
     * Get the ID of this replica; the argument is not used.
     * @param aID subscriber ID
     * @return my replica ID
     */
    public int getReplicaID(String aID) {
        // Reads this node's own replica_id parameter, so every subscriber gets the same answer. A
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(getReplicaParam("replica_id", true));
    }
}
