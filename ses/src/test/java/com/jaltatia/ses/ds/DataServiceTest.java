/*
 * Runs DataService against the embedded broker and both databases of BrokerTestCase. threadSet
 * reads which threads a node type and system configuration produce; one test runs an edge node's
 * threads and follows a subscriber's insert, update and delete from mvss_admin down to mvss, and
 * one starts DataService's main in a child JVM. Each replicated change is made by writing rows in
 * mvss_admin and queuing an update_set entry, then polling mvss until the change shows.
 */
package com.jaltatia.ses.ds;

import static com.jaltatia.ses.ds.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Iterator;

import org.junit.Test;

/** The data service boots, builds its thread set and replicates downward. */
public class DataServiceTest extends BrokerTestCase
{

    /**
     * Each thread's class name shrinks to its capitals, so a class named QueryServer would give
     * QS, and the abbreviations join in the order of _threads.
     */
    private String threadSet(String aNodeType, String aConfiguration) throws Exception
    {
        // Both parameters are written before the constructor, whose thread set depends on them; a
        // new DataService per call keeps each set separate.
        setParam(MVSS, "node_type", aNodeType);
        setParam(MVSS, "system_configuration", aConfiguration);
        DataService service = new DataService();
        StringBuilder names = new StringBuilder();
        for (Iterator i = service._threads.iterator(); i.hasNext();)
        {
            names.append(i.next().getClass().getSimpleName().replaceAll("[a-z]", "")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void buildsTheThreadSetOfItsNodeType() throws Exception
    {
        // edge/home gives the edge standalone set followed by QS US, and georedundant lengthens
        // both the edge and the home set.
        assertEquals("US QS RC RC SC SC", threadSet("edge", "standalone"));
        assertEquals("US QS RC RC RC QS US SC RC SC SC", threadSet("edge", "georedundant"));
        assertEquals("US QS RC RC SC SC QS US", threadSet("edge/home", "standalone"));
        assertEquals("RC QS US SC SC", threadSet("home", "standalone"));
        assertEquals("RC QS US US QS RC SC SC SC", threadSet("home", "georedundant"));
    }

    @Test
    public void edgeNodeReplicatesInsertUpdateAndDeleteDownward() throws Exception
    {
        DataService service = new DataService();
        service.execute();
        try
        {
            addSubscriberToMaster();
            // Up to 20 seconds for subscriber 42 to reach mvss with its s_type.
            waitFor("the inserted subscriber", () -> MVSS.queryForList(
                    "SELECT s_type FROM subscriber WHERE sid = 42", String.class).contains("home"), 20000);

            ADMIN.update("UPDATE subscriber SET s_type = 'branch' WHERE sid = 42");
            // The row changes, its replica_version rises to 2 and an update_set entry with op
            // update and direction d is queued; mvss must then hold the new s_type, still one
            // subscriber row and version 2.
            ADMIN.update("UPDATE replica_version SET version = 2, version_timestamp = '2026-02-02 10:00:00' WHERE id = 42");
            ADMIN.update("INSERT INTO update_set (packet_type, packet_id, op, replica_id, direction) VALUES ('subscriber', 42, 'update', 0, 'd')");
            waitFor("the updated subscriber", () -> MVSS.queryForList(
                    "SELECT s_type FROM subscriber WHERE sid = 42", String.class).contains("branch"), 20000);
            assertEquals(1, MVSS.queryForInt("SELECT count(*) FROM subscriber"));
            assertEquals(2, MVSS.queryForInt("SELECT version FROM replica_version WHERE packet_type = 'subscriber'"));

            ADMIN.update("DELETE FROM subscriber WHERE sid = 42");
            ADMIN.update("INSERT INTO update_set (packet_type, packet_id, op, replica_id, direction) VALUES ('subscriber', 42, 'delete', 0, 'd')");
            // After the delete neither the subscriber nor its replica_version row may remain on
            // mvss, so the sum of both counts must be 0, and the empty update_set shows every
            // queued entry was consumed.
            waitFor("the deleted subscriber", () -> MVSS.queryForInt("SELECT count(*) FROM subscriber")
                    + MVSS.queryForInt("SELECT count(*) FROM replica_version WHERE packet_type = 'subscriber'") == 0, 20000);
            assertEquals(0, ADMIN.queryForInt("SELECT count(*) FROM update_set"));
        }
        finally
        {
            // Runs even when a wait times out, so no thread of this service keeps polling into the
            // next test.
            service.cleanup();
            stop(service._threads);
        }
    }

    @Test
    public void startsFromItsMainOnceBootRowsExistAndCleansUpOnInterrupt() throws Exception
    {
        // Without replica_id the child must not report its essential parameters within 4 seconds;
        // setting it lets the boot go on and start its threads within 30 seconds.
        setParam(MVSS, "replica_id", null);
        File output = new File("target/data-service.log");
        Process process = java(output, DataService.class.getName());
        try
        {
            Thread.sleep(4000);
            assertFalse(read(output).contains("Essential local parameters found"));
            setParam(MVSS, "replica_id", "1");
            waitFor("the started threads", () -> read(output).contains("Data Service execution started"), 30000);
            // destroy asks the child to end normally, and the log must then show cleanup starting
            // and completing; the destroyForcibly in finally only matters when an assertion fails
            // first.
            process.destroy();
            process.waitFor();
            String log = read(output);
            assertTrue(log, log.contains("cleanup: Shutdown requested"));
            assertTrue(log, log.contains("cleanup: Shutdown complete"));
        }
        finally
        {
            process.destroyForcibly();
        }
    }
}
