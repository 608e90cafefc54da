/*
 * Runs each server's main in a child JVM. Started one argument short, every server must exit with
 * status 1 and print a usage line naming its class. Started with full arguments, a replica client
 * and a query server come first, then an update server and a sync client, and the test passes once
 * mvss holds exactly subscribers 42 and 43.
 */
package com.jaltatia.ses.ds;

import static com.jaltatia.ses.ds.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Each server runs alone from its main with its arguments. */
public class StandaloneServersTest extends BrokerTestCase
{

    @Test
    public void missingArgumentLogsTheUsageAndExitsWithOne() throws Exception
    {
        // Each row is a main class and its arguments, always one fewer than the full run below
        // gives that class.
        String[][] runs = {
            {UpdateServer.class.getName(), "mvss_admin", "down", "down"},
            {QueryServer.class.getName(), "mvss_admin"},
            {ReplicaClient.class.getName(), "mvss"},
            {SyncClient.class.getName(), "mvss", "down", "1", "this", "down"}};
        for (String[] run : runs)
        {
            // All runs share one file; a file redirect truncates it at start, so each check reads
            // only the current run.
            File output = new File("target/usage.log");
            String[] args = new String[run.length - 1];
            System.arraycopy(run, 1, args, 0, args.length);
            Process process = java(output, run[0], args);
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            assertEquals(run[0], 1, process.exitValue());
            assertTrue(read(output), read(output).contains("USAGE: java " + run[0]));
        }
    }

    @Test
    public void serversStartedAloneReplicateAndAudit() throws Exception
    {
        // 42 reaches the edge through its update_set row; 43, a branch subscriber tied to node 1,
        // has no such row and is left to the sync client's audit.
        ADMIN.update("INSERT INTO subscriber VALUES (42, 'home'), (43, 'branch')");
        ADMIN.update("INSERT INTO subscriber_node VALUES (43, 1)");
        ADMIN.update("INSERT INTO replica_version VALUES ('subscriber', 42, 1, '2026-04-01 10:00:00', 1, '2026-04-01 10:00:00'),"
                + " ('subscriber', 43, 1, '2026-04-01 10:00:00', 1, '2026-04-01 10:00:00')");
        ADMIN.update("INSERT INTO update_set (packet_type, packet_id, op, replica_id, direction) VALUES ('subscriber', 42, 'insert', 0, 'd')");
        List processes = new ArrayList();
        try
        {
            File replicaOutput = new File("target/standalone-replica.log");
            processes.add(java(replicaOutput, ReplicaClient.class.getName(), "mvss", "down"));
            processes.add(java(new File("target/standalone-query.log"), QueryServer.class.getName(), "mvss_admin", "down"));
            waitFor("the replica client", () -> read(replicaOutput).contains("Replica Client Running"), 20000);
            Thread.sleep(3000);
            processes.add(java(new File("target/standalone-update.log"), UpdateServer.class.getName(),
                    "mvss_admin", "down", "down", "1000"));
            processes.add(java(new File("target/standalone-sync.log"), SyncClient.class.getName(),
                    "mvss", "down", "1", "this", "down", "replica"));
            // Compares the list's text, so an extra subscriber keeps the wait going just as a
            // missing one does.
            waitFor("the updated and the audited subscriber", () -> MVSS.queryForList(
                    "SELECT sid FROM subscriber ORDER BY sid", Integer.class).toString().equals("[42, 43]"), 40000);
        }
        finally
        {
            for (Iterator i = processes.iterator(); i.hasNext();)
            {
                ((Process) i.next()).destroyForcibly();
            }
        }
    }
}
