/*
 * Persistent filter objects get all their behavior from DataBase; this class only supplies three
 * fixed names and passes cleanup straight through.
 */
package com.jaltatia.ses.ds.data;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Persistent Filter managed object class
 */
public class DataPersistentfilter extends DataBase implements Data {
  private static Logger sLogger = Logger.getLogger(DataPersistentfilter.class);
  private List mSavedLocalSystemParameters = null;
  /**
   * Default Constructor
   */
  public DataPersistentfilter() {
    super("persistentfilter","persistent_filter","fid");
  }
  
  /**
   * Adds nothing beyond the DataBase cleanup.
   */
  public void cleanup() {
    super.cleanup();
  }
  
}
