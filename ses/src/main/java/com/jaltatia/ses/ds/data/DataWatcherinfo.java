/*
 * Maps watcherinfo packets to the watcherinfo table keyed by id. getReplicaID returns the node's
 * replica_id, whatever aID is, and throws NumberFormatException if it is not numeric.
 */
package com.jaltatia.ses.ds.data;

import org.apache.log4j.Logger;

public class DataWatcherinfo extends DataBase implements Data
{
  private static Logger sLogger = Logger.getLogger(DataWatcherinfo.class);

  public DataWatcherinfo()
  {
    super("watcherinfo", "watcherinfo", "id");
  }

  public int getReplicaID(String aID)
  {
    return Integer.parseInt(getReplicaParam("replica_id", true));
  }
}
