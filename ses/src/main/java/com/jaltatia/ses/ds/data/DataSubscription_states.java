/*
 * Maps subscription_states packets to the subscription_states table keyed by id. getReplicaID
 * ignores aID and returns this node's replica_id parameter as an int.
 */
package com.jaltatia.ses.ds.data;

import org.apache.log4j.Logger;

public class DataSubscription_states extends DataBase implements Data
{
  private static Logger sLogger = Logger.getLogger(DataSubscription_states.class);

  public DataSubscription_states()
  {
    super("subscription_states", "subscription_states", "id");
  }

  public int getReplicaID(String aID)
  {
    return Integer.parseInt(getReplicaParam("replica_id", true));
  }
}
