/*
 * Runs the whole DataService against an embedded broker that accepts only TLS, with key and trust
 * stores loaded from a fixed directory. The broker is started once before the tests and stopped
 * after them. One test checks that SSLOptions.setClientOptions keeps store passwords already set
 * as system properties; the other deletes the sds_protocol boot row and expects a subscriber added
 * on the master to reach the edge.
 */
package com.jaltatia.ses.ds;

import static com.jaltatia.ses.ds.TestSupport.*;
import static org.junit.Assert.assertEquals;

import com.jaltatia.ses.core.SSLOptions;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With no sds_protocol row the data service talks TLS to a broker that only listens on
 * ssl://127.0.0.1:61617, with the stores that bin/make-certs creates where SSLOptions looks.
 */
public class TlsTransportTest
{
    private static final String STORES = "/opt/ses/activemq/default_certs/";

    private static BrokerService sBroker;

    /**
     * Loads a store in the JVM's default format; a missing or unreadable file throws and fails the
     * class setup.
     */
    private static KeyStore store(String aName) throws Exception
    {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(STORES + aName))
        {
            store.load(in, "password".toCharArray());
        }
        return store;
    }

    @BeforeClass
    public static void startBroker() throws Exception
    {
        // The key managers give the broker its certificate and the trust managers decide which
        // peers it accepts.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store("broker.ks"), "password".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store("broker.ts"));
        sBroker = new BrokerService();
        sBroker.setPersistent(false);
        sBroker.setUseJmx(false);
        sBroker.setSslContext(new SslContext(keys.getKeyManagers(), trust.getTrustManagers(), null));
        // The only connector, so plain tcp clients cannot connect.
        sBroker.addConnector("ssl://127.0.0.1:61617");
        sBroker.start();
    }

    @AfterClass
    public static void stopBroker() throws Exception
    {
        sBroker.stop();
    }

    @Test
    public void storePasswordsGivenToTheJvmAreKept()
    {
        // Both passwords are set before the call, so the asserts show whether it overwrote them.
        System.setProperty("javax.net.ssl.keyStorePassword", "given");
        System.setProperty("javax.net.ssl.trustStorePassword", "given");
        try
        {
            SSLOptions.setClientOptions();
            assertEquals("given", System.getProperty("javax.net.ssl.keyStorePassword"));
            assertEquals("given", System.getProperty("javax.net.ssl.trustStorePassword"));
        }
        finally
        {
            // Cleared in any case so later tests in the same JVM see no store passwords.
            System.clearProperty("javax.net.ssl.keyStorePassword");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    public void edgeNodeReplicatesOverTls() throws Exception
    {
        resetDatabases();
        // A null value deletes the row and inserts none.
        setParam(MVSS, "sds_protocol", null);
        DataService service = new DataService();
        service.execute();
        try
        {
            addSubscriberToMaster();
            waitFor("the subscriber sent over TLS", () -> MVSS.queryForInt(
                    "SELECT count(*) FROM subscriber WHERE sid = 42") == 1, 20000);
        }
        finally
        {
            service.cleanup();
            stop(service._threads);
        }
    }
}
