package com.jaltatia.ses.ds.data;

import org.apache.log4j.Logger;

/******************************************************************************
 * The class contains the phone default parameters managed objects.
 */
public class DataPhoneparams extends DataBase implements Data {

	private static Logger sLogger = Logger.getLogger(DataPhoneparams.class);

	/**
	 * Default Constructor
	 */
	public DataPhoneparams() {
		// The first two names differ here, and the last argument is param_id rather than id.
		super("phoneparams","phone_default_parameters","param_id");
	}	
}
