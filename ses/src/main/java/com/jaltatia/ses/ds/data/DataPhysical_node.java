package com.jaltatia.ses.ds.data;

import org.apache.log4j.Logger;

/******************************************************************************
 * The class contains the physical_node managed objects.
 */
public class DataPhysical_node extends DataBase implements Data {

	private static Logger sLogger = Logger.getLogger(DataPhysical_node.class);

	/**
	 * Default Constructor
	 */
	public DataPhysical_node() {
		// Passes physical_id where most of these classes pass id as the last argument.
		super("physical_node","physical_node","physical_id");
	}
}
