package com.jaltatia.ses.ds.data;

import org.apache.log4j.Logger;

/**
 * This set of methods defines the data access for a packet of type event_watchers
 *
 */
public class DataEvent_watchers extends DataBase implements Data
{

    /** Logging variable */
    private static Logger sLogger = Logger.getLogger(DataEvent_watchers.class);

    /**
     * Build a default instance.
     */
    public DataEvent_watchers()
    {
        super("event_watchers", "event_watchers", "id");
    } // DataEvent_watchers


    /**
     * Find replica packet belongs to, taken from the cached replica_id parameter.
     */
    public int getReplicaID(String aID)
    {
        // aID is ignored because every row maps to this node's replica. A non-numeric replica_id
        // throws NumberFormatException.
        return (Integer.parseInt(getReplicaParam("replica_id", true /* cached */)));
    } // getReplicaID

} // class DataEvent_watchers
