/*
 * Tests the upward path: an UpdateServer on the home mvss sends ppm packets from its update_set,
 * and a ReplicaClient stores them in the master mvss_admin. Each test starts from makeHomeWithPpm
 * plus an away_messages row for user 7, so the master's away_messages count shows that user 7's
 * ppm data has arrived. The tests cover which update_set rows are sent, how child rows follow a
 * buddy list group that takes a new key, and the packet counters the servers write.
 */
package com.jaltatia.ses.ds;

import static com.jaltatia.ses.ds.TestSupport.*;
import static org.junit.Assert.*;

import com.jaltatia.ses.ds.jms.util.QueryRequester;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * A home node (mvss) sends its ppm changes up to the master (mvss_admin), and the servers
 * keep their packet counters in local_parameters.
 */
public class UpwardReplicationTest extends BrokerTestCase
{
    @Before
    public void setUp() throws Exception
    {
        makeHomeWithPpm();
        // The marker row the waits below look for on the master.
        MVSS.update("INSERT INTO away_messages VALUES (7)");
    }

    @Test
    public void ppmChangeOfTheHomeReachesTheMaster() throws Exception
    {
        // a change the home itself received while replicating is not sent back up
        MVSS.update("INSERT INTO update_set (packet_type, packet_id, op, replica_id, direction, replicating)"
                + " VALUES ('ppm', 43, 'insert', 1, 'u', 't'), ('ppm', 42, 'insert', 1, 'u', 'f')");
        mThreads = start(new ReplicaClient(null, "mvss_admin", "up", "lock"));
        // Lets the client start before the update server begins sending.
        Thread.sleep(2000);
        mThreads.addAll(start(new UpdateServer(null, "mvss", "up", "up", "lock")));
        waitFor("the ppm data on the master", () -> ADMIN.queryForInt("SELECT count(*) FROM away_messages") == 1, 15000);
        // Only user 7's device arrives: the row for subscriber 43, user 8, was marked replicating
        // and is skipped.
        assertEquals(Arrays.asList(7), ADMIN.queryForList("SELECT user_id FROM users_device", Integer.class));
        assertEquals(2, ADMIN.queryForInt("SELECT version FROM replica_version WHERE packet_type = 'ppm' AND id = 42"));
        // The skipped row is cleared along with the sent one.
        assertEquals(0, MVSS.queryForInt("SELECT count(*) FROM update_set"));
    }

    @Test
    public void childrenFollowTheirGroupWhenAnEarlierRowDrewItsKey() throws Exception
    {
        // Group 3 is taken on the master by another buddy list, so the home's group 3 cannot keep
        // its key there.
        ADMIN.update("INSERT INTO buddy_list_group VALUES (3, 'bl99')");
        MVSS.update("INSERT INTO buddy_list_group VALUES (3, 'bl42'), (1, 'bl42')");
        MVSS.update("INSERT INTO buddy_phone VALUES (3, 'bl42'), (1, 'bl42')");
        MVSS.update("INSERT INTO update_set (packet_type, packet_id, op, replica_id, direction) VALUES ('ppm', 42, 'insert', 1, 'u')");
        mThreads = start(new ReplicaClient(null, "mvss_admin", "up", "lock"));
        Thread.sleep(2000);
        mThreads.addAll(start(new UpdateServer(null, "mvss", "up", "up", "lock")));
        waitFor("the ppm data on the master", () -> ADMIN.queryForInt("SELECT count(*) FROM away_messages") == 1, 15000);
        String groups = "SELECT group_id FROM %s WHERE buddy_list_name = 'bl42' ORDER BY 1";
        // The home's groups end as 1 and 2 and the phones carry the same two ids, so the phone of
        // the re-keyed group followed it.
        assertEquals(Arrays.asList(1, 2), ADMIN.queryForList(String.format(groups, "buddy_list_group"), Integer.class));
        assertEquals(Arrays.asList(1, 2), ADMIN.queryForList(String.format(groups, "buddy_phone"), Integer.class));
    }

    private static String counter(org.springframework.jdbc.core.JdbcTemplate aDb, String aName)
    {
        List values = aDb.queryForList("SELECT value FROM local_parameters WHERE application = 'system'"
                + " AND scope = 'info' AND name = ?", String.class, aName);
        // Returns null when the counter row is absent.
        return values.isEmpty() ? null : (String) values.get(0);
    }

    @Test
    public void packetCountersAreClearedAtStartAndWrittenEveryThirtySeconds() throws Exception
    {
        for (org.springframework.jdbc.core.JdbcTemplate db : Arrays.asList(MVSS, ADMIN))
        {
            // Every counter starts at 99, so a 0 read later can only come from the servers
            // clearing it.
            db.update("INSERT INTO local_parameters VALUES ('system', 'info', 'total_packets_sent', '99'),"
                    + " ('system', 'info', 'total_packets_received', '99')");
        }
        mThreads = start(new UpdateServer(null, "mvss", "up", "up", "lock"),
                new QueryServer(null, "mvss", "up", "lock"),
                new ReplicaClient(null, "mvss_admin", "up", "lock"));
        waitFor("cleared counters", () -> "0".equals(counter(MVSS, "total_packets_sent"))
                && "0".equals(counter(MVSS, "total_packets_received"))
                && "0".equals(counter(ADMIN, "total_packets_received")), 5000);
        Thread.sleep(1000);

        MVSS.update("INSERT INTO update_set (packet_type, packet_id, op, replica_id, direction) VALUES ('ppm', 42, 'insert', 1, 'u')");
        QueryRequester requester = new QueryRequester("jms/queue/com/jaltatia/ses/ds/request-up", null, false);
        requester.sendPacketRequest("ppm", "43", 1, 1);
        requester.cleanup();
        // Two sent and one received on mvss, two received on mvss_admin; 45 seconds leaves room
        // for one thirty-second write.
        waitFor("the written counters", () -> "2".equals(counter(MVSS, "total_packets_sent"))
                && "1".equals(counter(MVSS, "total_packets_received"))
                && "2".equals(counter(ADMIN, "total_packets_received")), 45000);
    }
}
