package com.jaltatia.ses.ds.data;

import org.apache.log4j.Logger;

/**
 * This set of methods defines the data access for a packet of type event_sources
 *
 */
public class DataEvent_sources extends DataBase implements Data {

    /** Logging variable */
    private static Logger sLogger = Logger.getLogger(DataEvent_sources.class);

    /**
     * Build a default instance.
     */
    public DataEvent_sources() {
        super("event_sources", "event_sources", "id");
    } // DataEvent_sources


    /**
     * Find replica packet belongs to, taken from the cached replica_id parameter.
     */
    public int getReplicaID(String aID) {
        // aID is ignored because every row maps to this node's replica. A non-numeric replica_id
        // throws NumberFormatException.
        return (Integer.parseInt(getReplicaParam("replica_id", true /* cached */)));
    } // getReplicaID

} // class DataEvent_sources
