/*
 * Runs SyncClient on mvss against the master mvss_admin. The audit test starts a query server on
 * the master and a replica client on the edge before the sync client, and expects the edge's
 * subscribers and versions to end equal to the master's. The sequence test runs one sync client
 * per database and reads each sequence's last_value.
 */
package com.jaltatia.ses.ds;

import static com.jaltatia.ses.ds.TestSupport.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The sync audit of an edge node against the master, and the managed id sequences. */
public class SyncClientTest extends BrokerTestCase implements DataServiceConstants
{

    private static String sTypes()
    {
        // Renders the subscribers ordered by sid as one text, such as [43:home, 44:branch].
        return MVSS.queryForList("SELECT sid || ':' || s_type FROM subscriber ORDER BY sid", String.class).toString();
    }

    @Test
    public void auditDropsWhatTheMasterLacksAndFetchesWhatIsMissingOrStale() throws Exception
    {
        ADMIN.update("INSERT INTO subscriber VALUES (43, 'home'), (44, 'branch')");
        ADMIN.update("INSERT INTO subscriber_node VALUES (43, 1), (44, 1)");
        ADMIN.update("INSERT INTO replica_version VALUES ('subscriber', 43, 1, '2026-04-01 10:00:00', 1, '2026-04-01 10:00:00'),"
                + " ('subscriber', 44, 2, '2026-04-02 10:00:00', 2, '2026-04-02 10:00:00')");
        // Before the audit 43 is only on the master, 45 only on the edge, and 44 is on both but at
        // version 1 and type home here against version 2 and branch there.
        MVSS.update("INSERT INTO subscriber VALUES (44, 'home'), (45, 'home')");
        MVSS.update("INSERT INTO replica_version VALUES ('subscriber', 44, 1, '2026-04-01 10:00:00', 1, '2026-04-01 10:00:00'),"
                + " ('subscriber', 45, 1, '2026-04-01 10:00:00', 1, '2026-04-01 10:00:00')");

        mThreads = start(new QueryServer(null, "mvss_admin", "down", "lock"),
                new ReplicaClient(null, "mvss", "down", "lock"));
        Thread.sleep(2000);
        mThreads.addAll(start(new SyncClient(null, "mvss", "down", "this", SYNC_DOWN_PACKET_GROUP, 1000L, 1,
                SYNC_SEQUENCE_NONE)));

        // 45 must be dropped, 43 fetched and 44 replaced by the master's row.
        waitFor("the audited subscribers", () -> "[43:home, 44:branch]".equals(sTypes()), 30000);
        waitFor("the versions of the master", () -> MVSS.queryForList("SELECT id || ':' || version FROM replica_version"
                + " WHERE packet_type = 'subscriber' ORDER BY id", String.class).equals(Arrays.asList("43:1", "44:2")), 15000);
    }

    private static long lastValue(org.springframework.jdbc.core.JdbcTemplate aDb, String aSequence)
    {
        return aDb.queryForLong("SELECT last_value FROM " + aSequence);
    }

    @Test
    public void keepsEachManagedSequenceInsideTheRangeOfItsReplica() throws Exception
    {
        // User 200000005 sits on the edge already, and the wait below expects
        // ccs_users_user_id_seq to end one past it, at 200000006.
        MVSS.update("INSERT INTO ccs_users VALUES (200000005, 1, NULL)");
        ADMIN.queryForLong("SELECT setval('acp_acp_id_seq', 250000000)");
        mThreads = start(new SyncClient(null, "mvss", "down", "this", SYNC_NO_OP_PACKET_GROUP, 1000L, 2,
                        SYNC_SEQUENCE_REPLICA),
                new SyncClient(null, "mvss_admin", "up", "each-home", SYNC_UP_PACKET_GROUP, 1000L, 2,
                        SYNC_SEQUENCE_MASTER));
        waitFor("the replica's sequences", () -> lastValue(MVSS, "ccs_users_user_id_seq") == 200000006L
                && lastValue(MVSS, "contact_contact_id_seq") == 20000000L
                && lastValue(MVSS, "buddy_list_seq") == 200000000L, 10000);
        // The replica mode leaves this sequence at its start.
        assertEquals(1L, lastValue(MVSS, "users_device_device_id_seq"));

        // On the master, the contact and device sequences are moved to 200000000.
        waitFor("the master's sequences", () -> lastValue(ADMIN, "contact_contact_id_seq") == 200000000L
                && lastValue(ADMIN, "users_device_device_id_seq") == 200000000L, 10000);
        assertEquals("a value ahead inside the range stays", 250000000L, lastValue(ADMIN, "acp_acp_id_seq"));
    }
}
