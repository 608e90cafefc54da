package com.jaltatia.ses.ds.data;

import org.apache.log4j.Logger;

/******************************************************************************
 * This class contains the listsubscriptions managed objects.
 */
public class DataListsubscriptions extends DataBase implements Data {

	private static Logger sLogger = Logger.getLogger(DataListsubscriptions.class);

	/**
	 * Default Constructor
	 */
	public DataListsubscriptions() {
    	super("listsubscriptions","listsubscriptions","id");
	}
	
	/*
	 * Returns the replica id taken from the replica parameters.
	 */
	public int getReplicaID(String aID) {
		// aID is not used. Throws NumberFormatException if the replica_id parameter is not an
		// integer.
		return Integer.parseInt(getReplicaParam("replica_id",true));
	}
}
