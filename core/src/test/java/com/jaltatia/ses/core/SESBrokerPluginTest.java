/*
 * Runs the broker of conf/activemq.xml in a child JVM, with the SESBrokerPlugin bean rewritten to
 * carry a delay property, and judges its shutdown by its console log and exit. startBroker writes
 * the rewritten configuration, starts ActiveMQ's ShellCommand on it and polls target/broker.log
 * until the openwire connector is up; acknowledge then drives traffic over tcp on port 61616. Any
 * broker JVM a test leaves running is killed by tearDown. One test needs no broker and checks only
 * that SSLOptions keeps store passwords already set as system properties.
 */
package com.jaltatia.ses.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Test;

/**
 * The broker of conf/activemq.xml, started by ActiveMQ's console in a child JVM with a short
 * delay, stops and ends its JVM unless messages are acknowledged on request-down.
 */
public class SESBrokerPluginTest
{
    /**
     * Six seconds; each test waits the delay plus 15 seconds for the JVM to end, and the 3 seconds
     * of request-up traffic fit inside one delay.
     */
    private static final long DELAY = 6000;

    /**
     * The child's stdout and stderr both go here through redirectErrorStream, and every assertion
     * on the broker reads this file.
     */
    private final File mLog = new File("target/broker.log");
    private Process mBroker;

    @After
    public void tearDown()
    {
        if (mBroker != null)
        {
            // destroyForcibly also ends a broker still waiting out its delay, so the next test can
            // bind the same port.
            mBroker.destroyForcibly();
        }
    }

    private String log() throws Exception
    {
        return new String(Files.readAllBytes(mLog.toPath()), StandardCharsets.UTF_8);
    }

    private void startBroker() throws Exception
    {
        // The self-closing bean element as conf/activemq.xml writes it; the assertion below fails
        // if the file writes it differently, rather than letting a broker start without the delay.
        String plugin = "class=\"com.jaltatia.ses.core.SESBrokerPlugin\"/>";
        String conf = new String(Files.readAllBytes(new File("conf/activemq.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(conf.contains(plugin));
        File file = new File("target/activemq-delay.xml");
        // Turns the self-closing element into an open one with a delay property and its own
        // closing tag, e.g. value="6000" inside it, and writes the result under target so the
        // checked-in file stays untouched.
        Files.write(file.toPath(), conf.replace(plugin, "class=\"com.jaltatia.ses.core.SESBrokerPlugin\">"
                + "<property name=\"delay\" value=\"" + DELAY + "\"/></bean>").getBytes(StandardCharsets.UTF_8));
        // The test's own java binary and classpath give the child JVM the same ActiveMQ and plugin
        // classes; the xbean:file: URL points ShellCommand at the rewritten file.
        mBroker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "org.apache.activemq.console.command.ShellCommand",
                "start", "xbean:file:" + file.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(mLog).start();
        // Polls every 100 ms for up to 30 seconds; the assertion fails early, with the whole log
        // as its message, if the child dies before the connector line appears.
        long end = System.currentTimeMillis() + 30000;
        while (!log().contains("Connector openwire started"))
        {
            assertTrue(log(), System.currentTimeMillis() < end && mBroker.isAlive());
            Thread.sleep(100);
        }
        // Proves the plugin picked up the injected delay, so the timings the tests assert are the
        // ones set here.
        assertTrue(log().contains("Plugin SESBrokerPlugin installed with delay: " + DELAY + " msec"));
    }

    /** Sends and consumes one message on the queue every second for the given time. */
    private void acknowledge(String aQueue, long aMillis) throws Exception
    {
        acknowledge(aQueue, aMillis, 1000);
    }

    /** The same, with the given pause between messages. */
    private void acknowledge(String aQueue, long aMillis, long aPause) throws Exception
    {
        // A fresh connection for each call; producer and consumer share one non-transacted
        // auto-acknowledge session, so each successful receive acknowledges its message.
        Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616").createConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(aQueue);
        MessageConsumer consumer = session.createConsumer(queue);
        // Each round sends one text message and requires it back within 2 seconds; with the
        // 1-second pause a 3000 ms call makes about three rounds.
        long end = System.currentTimeMillis() + aMillis;
        while (System.currentTimeMillis() < end)
        {
            session.createProducer(queue).send(session.createTextMessage("ack"));
            assertNotNull(consumer.receive(2000));
            Thread.sleep(aPause);
        }
        connection.close();
    }

    @Test
    public void brokerEndsItsJvmAfterTheDelayWithoutRequestDownAcks() throws Exception
    {
        startBroker();
        // Acknowledgements go to request-up only, so the broker must still end by itself within
        // the delay plus 15 seconds, with exit code 0 and its shutdown line in the log.
        acknowledge("com.jaltatia.ses.ds.request-up", 3000);
        assertTrue("the broker JVM ends", mBroker.waitFor(DELAY + 15000, TimeUnit.MILLISECONDS));
        assertEquals(0, mBroker.exitValue());
        assertTrue(log().contains("Shutdown BrokerService"));
    }

    @Test
    public void requestDownAcknowledgementsReArmTheTimeBomb() throws Exception
    {
        startBroker();
        // Acknowledging on request-down for twice the delay, 12 seconds, must keep the broker
        // alive past the first 6; once the traffic stops it must still end within another delay
        // plus 15 seconds.
        acknowledge("com.jaltatia.ses.ds.request-down", 2 * DELAY);
        assertTrue("still running past the first delay", mBroker.isAlive());
        assertTrue("the broker JVM ends", mBroker.waitFor(DELAY + 15000, TimeUnit.MILLISECONDS));
    }

    @Test
    public void storePasswordsGivenToTheJvmAreKept()
    {
        // Setting both passwords first has the same effect as -D options on the command line;
        // setBrokerOptions must write them back unchanged.
        System.setProperty("javax.net.ssl.keyStorePassword", "given");
        System.setProperty("javax.net.ssl.trustStorePassword", "given");
        SSLOptions.setBrokerOptions();
        assertEquals("given", System.getProperty("javax.net.ssl.keyStorePassword"));
        assertEquals("given", System.getProperty("javax.net.ssl.trustStorePassword"));
    }

    @Test
    public void concurrentRequestDownAcknowledgementsLeaveNoOtherTimeBomb() throws Exception
    {
        startBroker();
        // Eight clients acknowledge on request-down at once with no pause, for 12 seconds each.
        Thread[] clients = new Thread[8];
        for (int i = 0; i < clients.length; i++)
        {
            clients[i] = new Thread(() -> {
                try
                {
                    acknowledge("com.jaltatia.ses.ds.request-down", 2 * DELAY, 0);
                }
                catch (Exception e)
                {
                    // the broker is gone; checked below
                }
            });
            clients[i].start();
        }
        for (Thread client : clients)
        {
            client.join();
        }
        // The last acknowledgements were just sent when the joins return, so any shutdown line in
        // the log means a timer fired despite the ongoing request-down traffic.
        assertFalse(log(), log().contains("Shutdown BrokerService"));
    }
}
