/*
 * Starts a QueryServer on mvss, set up as a home node with ppm data, and a ReplicaClient on
 * mvss_admin, both on the up bus, and sends queries through a QueryRequester on the request-up
 * queue. Each test waits on mvss_admin's replica_version or ppm tables for the effect of the
 * reply: an id query sets master_version, a packet query copies the rows. The last two tests cover
 * a client id held by another connection and the redundancy states in which queries are answered.
 */
package com.jaltatia.ses.ds;

import static com.jaltatia.ses.ds.TestSupport.*;
import static org.junit.Assert.*;

import com.jaltatia.ses.ds.jms.util.JMSUtil;
import com.jaltatia.ses.ds.jms.util.QueryRequester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.jms.MessageConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A home node's QueryServer on the up bus answers the master's queries about ppm data
 * while it is authoritative, and the master's ReplicaClient applies the replies.
 */
public class QueryServerTest extends BrokerTestCase
{
    /**
     * setUp gives ppm 42 master_version 1 on mvss_admin, so reaching 2 shows that a reply was
     * applied.
     */
    private static final String VERSION_OF_42 =
            "SELECT master_version FROM replica_version WHERE packet_type = 'ppm' AND id = 42";

    private QueryRequester mRequester;

    @Before
    public void setUp() throws Exception
    {
        // Adds device data and buddy list rows on mvss beside those of makeHomeWithPpm, so a
        // packet reply has rows in several tables to copy.
        makeHomeWithPpm();
        MVSS.update("INSERT INTO users_device_data VALUES (9, 5)");
        MVSS.update("INSERT INTO buddy_list_group VALUES (3, 'bl42')");
        MVSS.update("INSERT INTO buddy_phone VALUES (3, 'bl42')");
        ADMIN.update("INSERT INTO replica_version VALUES ('ppm', 42, 1, '2026-03-01 10:00:00', 1, '2026-03-01 10:00:00')");
        mRequester = new QueryRequester("jms/queue/com/jaltatia/ses/ds/request-up", null, false);
    }

    @After
    public void tearDown() throws Exception
    {
        mRequester.cleanup();
    }

    private void startServers() throws Exception
    {
        // Assigning mThreads hands both threads to BrokerTestCase, which stops them after the
        // test; the 2-second sleep lets them subscribe before a query is sent.
        mThreads = start(new QueryServer(null, "mvss", "up", "lock"),
                new ReplicaClient(null, "mvss_admin", "up", "lock"));
        Thread.sleep(2000);
    }

    /**
     * Builds the id list the list requests take, one map per id with the single key id, e.g.
     * ids("42", "43") gives [{id=42}, {id=43}].
     */
    private static List ids(String... aIds)
    {
        List result = new ArrayList();
        for (String id : aIds)
        {
            LinkedHashMap row = new LinkedHashMap();
            row.put("id", id);
            result.add(row);
        }
        return result;
    }

    @Test
    public void idQueryUpdatesTheMasterVersion() throws Exception
    {
        startServers();
        // An id query moves only the version: master_version reaches 2 while no users_device row
        // is copied.
        mRequester.sendIDRequest("ppm", "42", 1);
        waitFor("the id reply", () -> ADMIN.queryForInt(VERSION_OF_42) == 2, 10000);
        assertEquals(0, ADMIN.queryForInt("SELECT count(*) FROM users_device"));
    }

    @Test
    public void idListQueryStoresEachMasterVersion() throws Exception
    {
        startServers();
        // Both ids must get their master version, 2 for 42 and 1 for 43.
        mRequester.sendIDListRequest("ppm", ids("42", "43"), 1);
        waitFor("the id-list reply", () -> ADMIN.queryForInt(VERSION_OF_42) == 2
                && ADMIN.queryForList("SELECT master_version FROM replica_version WHERE id = 43", Integer.class)
                        .contains(1), 10000);
    }

    @Test
    public void packetQueryStoresThePacket() throws Exception
    {
        startServers();
        // A packet query copies ppm 42's rows, one users_device_data row, users_device for user 7
        // and the bl42 buddy phone, and raises its version to 2.
        mRequester.sendPacketRequest("ppm", "42", 1, 1);
        waitFor("the packet reply", () -> ADMIN.queryForInt("SELECT count(*) FROM users_device_data") == 1, 10000);
        assertEquals(Arrays.asList(7), ADMIN.queryForList("SELECT user_id FROM users_device", Integer.class));
        assertEquals(1, ADMIN.queryForInt("SELECT count(*) FROM buddy_phone WHERE buddy_list_name = 'bl42'"));
        assertEquals(2, ADMIN.queryForInt("SELECT version FROM replica_version WHERE id = 42"));
    }

    @Test
    public void packetListQueryStoresEachPacket() throws Exception
    {
        startServers();
        mRequester.sendPacketListRequest("ppm", ids("42", "43"), 1);
        // Both packets must be stored, giving users_device rows for users 7 and 8.
        waitFor("both packet replies", () -> ADMIN.queryForList("SELECT user_id FROM users_device ORDER BY 1",
                Integer.class).equals(Arrays.asList(7, 8)), 10000);
    }

    @Test
    public void unknownTypeAndMissingIdAreDroppedAndTheServerGoesOn() throws Exception
    {
        startServers();
        // An unknown type and an unknown id, each as an id and a packet query, come first; the
        // valid query after them must still be answered, and no replica_version row for 999 may
        // appear.
        mRequester.sendIDRequest("no_such_type", "42", 1);
        mRequester.sendPacketRequest("no_such_type", "42", 1, 1);
        mRequester.sendIDRequest("ppm", "999", 1);
        mRequester.sendPacketRequest("ppm", "999", 1, 1);
        mRequester.sendIDRequest("ppm", "42", 1);
        waitFor("the reply after the bad queries", () -> ADMIN.queryForInt(VERSION_OF_42) == 2, 10000);
        assertEquals(0, ADMIN.queryForInt("SELECT count(*) FROM replica_version WHERE id = 999"));
    }

    @Test
    public void subscriptionThatFailedIsTriedAgain() throws Exception
    {
        // A session held under the client id query-server keeps the QueryServer from subscribing
        // with it; after the holder's cleanup the server must subscribe on its own and answer the
        // query.
        JMSUtil holder = new JMSUtil("query-server", false);
        holder.getSession();
        mThreads = start(new QueryServer("query-server", "mvss", "up", "lock"),
                new ReplicaClient(null, "mvss_admin", "up", "lock"));
        Thread.sleep(2000);
        holder.cleanup();
        mRequester.sendIDRequest("ppm", "42", 1);
        waitFor("the reply once the client id is free", () -> ADMIN.queryForInt(VERSION_OF_42) == 2, 10000);
    }

    @Test
    public void consumesQueriesOnlyWhilePrimaryOrSimplex() throws Exception
    {
        // In standby the query gets no reply within 3 seconds but stays waiting, and switching to
        // simplex answers it within 5 seconds.
        setParam(MVSS, "redundancy_state", "standby");
        startServers();
        // The consumer on the update-up topic sees replies directly, without going through the
        // ReplicaClient.
        MessageConsumer replies = new JMSUtil(null, false).createConsumer(
                "jms/topic/com/jaltatia/ses/ds/update-up", false);
        mRequester.sendIDRequest("ppm", "42", 1);
        assertNull(replies.receive(3000));

        setParam(MVSS, "redundancy_state", "simplex");
        assertNotNull("the waiting query is answered", replies.receive(5000));

        setParam(MVSS, "redundancy_state", "backup");
        // The 2 seconds let the server see backup before the next query is sent, which must then
        // stay unanswered until the state becomes primary.
        Thread.sleep(2000);
        mRequester.sendIDRequest("ppm", "42", 1);
        assertNull(replies.receive(3000));

        setParam(MVSS, "redundancy_state", "primary");
        assertNotNull(replies.receive(5000));
    }
}
