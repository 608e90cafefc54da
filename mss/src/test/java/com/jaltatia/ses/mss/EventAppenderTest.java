/*
 * Configures log4j in-process with EventAppender as the root logger's only appender, listens on
 * UDP port 10000 and checks that each event at INFO or above arrives as one datagram. A second
 * test checks that an EventWriter for a host that does not resolve takes a write and a close
 * without throwing and ends invalid.
 */
package com.jaltatia.ses.mss;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;

/** A log4j configuration naming EventAppender sends each line as one UDP datagram. */
public class EventAppenderTest
{
    private static String receive(DatagramSocket aSocket) throws Exception
    {
        // 1024 bytes hold the short lines sent here; a longer datagram would be cut to the buffer
        // size.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        aSocket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), Charset.defaultCharset());
    }

    @Test
    public void eachLogLineArrivesAsOneDatagramOnPort10000() throws Exception
    {
        Properties config = new Properties();
        config.setProperty("log4j.rootLogger", "INFO, events");
        config.setProperty("log4j.appender.events", EventAppender.class.getName());
        config.setProperty("log4j.appender.events.layout", "org.apache.log4j.PatternLayout");
        // The socket is bound before any line is logged, and the 5-second timeout turns a missing
        // datagram into a failure instead of a hang.
        try (DatagramSocket socket = new DatagramSocket(10000))
        {
            socket.setSoTimeout(5000);
            PropertyConfigurator.configure(config);
            Logger logger = Logger.getLogger(EventAppenderTest.class);
            logger.info("first line");
            logger.debug("below the level");
            logger.warn("second line");
            // The PatternLayout has no pattern set, so its default makes each payload the message
            // plus the platform line separator, followed by the ':-1:-1' suffix; the DEBUG line is
            // below the root level, so the next datagram is the WARN one.
            assertEquals("first line" + System.lineSeparator() + ":-1:-1", receive(socket));
            assertEquals("second line" + System.lineSeparator() + ":-1:-1", receive(socket));
        }
    }

    @Test
    public void writerForAHostThatDoesNotResolveSendsNothingAndCloses()
    {
        EventWriter writer = new EventWriter("no-such-host.invalid", 10000);
        writer.write("line");
        writer.close();
        // The .invalid top-level domain is reserved and never resolves, so the writer must absorb
        // the failure and report itself invalid.
        assertFalse(writer.isValid());
    }
}
