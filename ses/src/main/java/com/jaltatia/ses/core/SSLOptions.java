/*
 * Points the JVM-wide javax.net.ssl key store and trust store properties at the broker or client
 * store files, taking each from the SDS certificate directory when the file exists there and from
 * the default ActiveMQ certificate directory otherwise. setBrokerOptions and setClientOptions only
 * log and pass their type to setOptions, so whichever runs last in a JVM decides the values left
 * in these properties.
 */
package com.jaltatia.ses.core;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSLOptions {

    private static final Log log = LogFactory.getLog(SSLOptions.class);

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

    private static void setOptions(String type) {
        // set keystore location
        File keyStore = new File(SDS_CERTS + type +".ks");
        if (keyStore.exists()) {
            System.setProperty("javax.net.ssl.keyStore",keyStore.getAbsolutePath());
        } else {
            System.setProperty("javax.net.ssl.keyStore", DEFAULT_AMQ_CERTS + type + ".ks");
        }

        // set truststore location
        File trustStore = new File(SDS_CERTS + type + ".ts");
        if (trustStore.exists()) {
            System.setProperty("javax.net.ssl.trustStore",trustStore.getAbsolutePath());
        } else {
            System.setProperty("javax.net.ssl.trustStore", DEFAULT_AMQ_CERTS + type + ".ts");
        }

        // set password, unless one is given with -Djavax.net.ssl.keyStorePassword or
        // -Djavax.net.ssl.trustStorePassword
        System.setProperty("javax.net.ssl.keyStorePassword",
                System.getProperty("javax.net.ssl.keyStorePassword", "password"));
        System.setProperty("javax.net.ssl.trustStorePassword",
                System.getProperty("javax.net.ssl.trustStorePassword", "password"));
    }
}
