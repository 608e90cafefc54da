package com.jaltatia.ses.core;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static methods to configure the JVM SSL options
 */
public class SSLOptions {
	 
	private final static Log log = LogFactory.getLog(SSLOptions.class);
	
 	/* If SDS provides a certificate , use it here */
	 private static final String DEFAULT_AMQ_CERTS = "/opt/ses/activemq/default_certs/";
	 private static final String SDS_CERTS = "/etc/opt/ecs/certs/sds/private/";
	 
	 public static void setBrokerOptions() {
		log.info("Setting SSL Options for Broker");
		setOptions("broker");
		 
	 }	 
	 
	 public static void setClientOptions() {
		 
		log.info("Setting SSL Options for Client");
		setOptions("client");

	 }	 
	 
	 /**
	  * The type picks the file names, e.g. "broker" gives broker.ks and broker.ts. Each store
	  * prefers the SDS copy on its own, and the default path is not checked for existence.
	  */
	 private static void setOptions(String type) {
		 File keyStore = new File(SDS_CERTS + type + ".ks");
		 if (keyStore.exists()) {
			 System.setProperty("javax.net.ssl.keyStore", keyStore.getAbsolutePath());
		 } else {
			 System.setProperty("javax.net.ssl.keyStore", DEFAULT_AMQ_CERTS + type + ".ks");
		 }
		 File trustStore =  new File(SDS_CERTS + type + ".ts");
		 if (trustStore.exists()) {
			 System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
		 } else {
			 System.setProperty("javax.net.ssl.trustStore", DEFAULT_AMQ_CERTS + type + ".ts");
		 }
		 
		 // The properties are JVM-wide, so the last setBrokerOptions or setClientOptions call
		 // decides which stores apply. A password given with -Djavax.net.ssl.keyStorePassword or
		 // -Djavax.net.ssl.trustStorePassword is kept.
		 System.setProperty("javax.net.ssl.keyStorePassword",
				 System.getProperty("javax.net.ssl.keyStorePassword", "password"));
		 System.setProperty("javax.net.ssl.trustStorePassword",
				 System.getProperty("javax.net.ssl.trustStorePassword", "password"));
		 
	 }
}
