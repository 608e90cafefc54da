/*
 * Drives a ReplicaClient on the edge database mvss with packets from the master mvss_admin. A home
 * node's replica_extra row must make the client request subscriber 77 and then store 77 while
 * refusing 78. A signature packet with a later restore date and version must end a client run as a
 * child JVM with status 2, after its new version is stored.
 */
package com.jaltatia.ses.ds;

import static com.jaltatia.ses.ds.TestSupport.*;
import static org.junit.Assert.*;

import com.jaltatia.ses.ds.data.Message;
import com.jaltatia.ses.ds.jms.util.JMSUtil;
import com.jaltatia.ses.ds.jms.util.MessageSender;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageConsumer;

import org.junit.Test;

/** Extra items of a home node, and the restart a signature packet asks for. */
public class ReplicaClientTest extends BrokerTestCase
{

    @Test
    public void replicaExtraRowChangesTheSelectorAndRequestsTheItem() throws Exception
    {
        setParam(MVSS, "node_type", "home");
        // Both subscribers are home subscribers on the master with versions, so only the
        // replica_extra row below decides which one the edge takes.
        ADMIN.update("INSERT INTO subscriber VALUES (77, 'home'), (78, 'home')");
        ADMIN.update("INSERT INTO replica_version VALUES ('subscriber', 77, 1, '2026-04-01 10:00:00', 1, '2026-04-01 10:00:00'),"
                + " ('subscriber', 78, 1, '2026-04-01 10:00:00', 1, '2026-04-01 10:00:00')");
        MessageConsumer requests = new JMSUtil(null, false).createConsumer(
                "jms/queue/com/jaltatia/ses/ds/request-down", false, "QueryType = 'packet'");
        mThreads = start(new ReplicaClient(null, "mvss", "down", "lock"));
        // Lets the client start before the edge table changes.
        Thread.sleep(2000);
        MVSS.update("INSERT INTO replica_extra VALUES (1, 'subscriber', 77)");
        javax.jms.Message request = requests.receive(15000);
        assertNotNull("a request for the extra item", request);
        assertEquals("77", request.getStringProperty("Id"));

        MessageSender sender = masterSender();
        // 78 goes first, so by the time 77 is stored, 78 has already been handled and the check
        // below sees a refusal, not a packet still in flight.
        sender.sendPacket("subscriber", "update", "78", "insert", "9", Message.operationAttribute("insert"));
        sender.sendPacket("subscriber", "update", "77", "insert", "9", Message.operationAttribute("insert"));
        waitFor("the extra item", () -> MVSS.queryForInt("SELECT count(*) FROM subscriber WHERE sid = 77") == 1, 10000);
        assertEquals("another replica's item stays out", 0, MVSS.queryForInt("SELECT count(*) FROM subscriber WHERE sid = 78"));
        sender.cleanup();
    }

    @Test
    public void signatureAskingForARestartEndsTheProcessWithStatusTwo() throws Exception
    {
        File output = new File("target/replica-client.log");
        Process process = java(output, ReplicaClient.class.getName(), "mvss", "down");
        try
        {
            waitFor("the running client", () -> read(output).contains("Replica Client Running"), 20000);
            Thread.sleep(1000);
            // A later restore date and version 2 on the master make the signature packet sent
            // below differ from what the edge holds.
            ADMIN.update("UPDATE signature SET restore_date = '2026-06-01 00:00:00'");
            ADMIN.update("UPDATE replica_version SET version = 2, version_timestamp = '2026-06-01 00:00:00'"
                    + " WHERE packet_type = 'signature'");
            MessageSender sender = masterSender();
            sender.sendPacket("signature", "update", "1", "update", "0", Message.operationAttribute("update"));
            sender.cleanup();
            assertTrue("the process ends", process.waitFor(30, TimeUnit.SECONDS));
            assertEquals(read(output), 2, process.exitValue());
            assertEquals(2, MVSS.queryForInt("SELECT version FROM replica_version WHERE packet_type = 'signature'"));
        }
        finally
        {
            // Runs even when an assertion fails, so no client stays alive into later tests.
            process.destroyForcibly();
        }
    }
}
