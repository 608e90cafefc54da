/*
 * Maps the survivablecallprocessor packet type to the survivable_call_processors table keyed by
 * scp_id, with no behaviour of its own.
 */
package com.jaltatia.ses.ds.data;

import org.apache.log4j.Logger;

public class DataSurvivablecallprocessor extends DataBase implements Data
{
  private static Logger sLogger = Logger.getLogger(DataSurvivablecallprocessor.class);

  public DataSurvivablecallprocessor()
  {
    super("survivablecallprocessor", "survivable_call_processors", "scp_id");
  }
}
