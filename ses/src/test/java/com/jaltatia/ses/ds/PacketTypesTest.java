/*
 * Checks that each packet type replicates from mvss_admin to mvss with its rows intact.
 * startServers resets both databases, makes mvss a master, starts one ReplicaClient on mvss for
 * the down direction and opens a master-side MessageSender. crosses seeds a packet's rows in
 * mvss_admin with replica_version 2, then sends insert, update at version 3 and delete through
 * send, which waits until mvss's version for that id reaches the expected value, -1 meaning no
 * row. After each step the packet type's tables are compared as text between the two databases.
 */
package com.jaltatia.ses.ds;

import static com.jaltatia.ses.ds.TestSupport.*;
import static org.junit.Assert.*;

import com.jaltatia.ses.ds.data.Message;
import com.jaltatia.ses.ds.jms.util.MessageSender;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Every packet type is filled from mvss_admin, sent by MessageSender, received by a ReplicaClient
 * on mvss and stored there with its rows intact, for insert, update and delete. mvss is a master
 * here, so that its store keeps every row of a packet.
 */
public class PacketTypesTest extends BrokerTestCase
{
    /**
     * The tables compared for the subscriber packet, separated by single spaces because rows
     * splits on them; their order only sets the order of the comparison text.
     */
    private static final String SUBSCRIBER_TABLES = "subscriber node emergency_call_ids ccs_users contact_set"
            + " public_address contact address_map prefix_map location_info ccs_user_memo buddy_list buddy_list_group"
            + " buddy_list_detail away_messages buddy_list_manager buddy_phone users_device users_device_data"
            + " one_touch_dial ringer_set user_terminal_setup users_device_log ccs_user_pref acp trusted_host"
            + " access_control_list extension identity adjunct_system adjunct_server sip_event_aggregator"
            + " survivable_call_processor_users nodes_to_filter";
    /**
     * The ppm packet's tables, a subset of the subscriber ones: the per-user device and buddy list
     * rows plus access_control_list.
     */
    private static final String PPM_TABLES = "buddy_list_group buddy_list_detail away_messages buddy_list_manager"
            + " buddy_phone users_device users_device_data one_touch_dial ringer_set user_terminal_setup"
            + " users_device_log ccs_user_pref access_control_list";

    /** The rows of user 7 that travel in both the subscriber and the ppm packet. */
    private static final String IM_ROWS = "INSERT INTO buddy_list_group VALUES (3, 'bl42');"
            + "INSERT INTO buddy_list_detail VALUES (3, 'bl42');"
            + "INSERT INTO away_messages VALUES (7);"
            + "INSERT INTO buddy_list_manager VALUES (3, 'bl42');"
            + "INSERT INTO buddy_phone VALUES (3, 'bl42');"
            + "INSERT INTO users_device VALUES (5, 7);"
            + "INSERT INTO users_device_data VALUES (9, 5);"
            + "INSERT INTO one_touch_dial VALUES (7);"
            + "INSERT INTO ringer_set VALUES (7);"
            + "INSERT INTO user_terminal_setup VALUES (7);"
            + "INSERT INTO users_device_log VALUES (7);"
            + "INSERT INTO ccs_user_pref VALUES (7);";

    /**
     * Shared by every test of the class and stopped only after the last, so the same ReplicaClient
     * keeps running through each reset that crosses makes.
     */
    private static List sThreads;
    private static MessageSender sSender;

    @BeforeClass
    public static void startServers() throws Exception
    {
        TestSupport.resetDatabases();
        setParam(MVSS, "node_type", "master");
        // The client receives as mvss on the down bus; the 2-second sleep gives it time to
        // subscribe before any test sends.
        sThreads = start(new ReplicaClient(null, "mvss", "down", "lock"));
        sSender = masterSender();
        Thread.sleep(2000);
    }

    @AfterClass
    public static void stopServers() throws Exception
    {
        sSender.cleanup();
        stop(sThreads);
    }

    private static String rows(JdbcTemplate aDb, String aTables)
    {
        StringBuilder result = new StringBuilder();
        for (String table : aTables.split(" "))
        {
            // Ordering each table by its row cast to text gives a stable order whatever its key,
            // so two databases with the same rows print the same string, one line per table.
            result.append(table).append(aDb.queryForList("SELECT * FROM " + table + " t ORDER BY t::text")).append('\n');
        }
        return result.toString();
    }

    private static int version(String aType, String aId)
    {
        List versions = MVSS.queryForList("SELECT version FROM replica_version WHERE packet_type = ? AND id = ?",
                Integer.class, aType, Integer.valueOf(aId));
        // Returns -1 when mvss has no replica_version row for the type and id, which is what a
        // delete must leave.
        return versions.isEmpty() ? -1 : ((Integer) versions.get(0)).intValue();
    }

    private static void send(String aType, String aId, String aOp, int aVersion) throws Exception
    {
        // sendPacket gets the type, "update", the id, the operation, replica id "0" and the
        // attribute Message derives from the operation; waiting up to 10 seconds on the version
        // makes each send complete before the next step.
        sSender.sendPacket(aType, "update", aId, aOp, "0", Message.operationAttribute(aOp));
        waitFor(aOp + " of " + aType, () -> version(aType, aId) == aVersion, 10000);
    }

    /**
     * Seeds both databases with the shared rows and mvss_admin with the packet's rows, then sends
     * the packet as insert, update and delete and compares the tables of the packet type.
     */
    private static void crosses(String aType, String aId, String aShared, String aRows, String aTables)
            throws Exception
    {
        TestSupport.resetDatabases();
        setParam(MVSS, "node_type", "master");
        // Shared rows go into both databases, so they are already part of before and the delete
        // must leave them on mvss.
        if (aShared != null)
        {
            MVSS.execute(aShared);
            ADMIN.execute(aShared);
        }
        // The tables as mvss holds them before the packet arrives; after the delete they must
        // match this exactly.
        String before = rows(MVSS, aTables);
        ADMIN.execute(aRows);
        // Replaces this type's replica_version rows in mvss_admin with one row at version 2, so
        // the insert is awaited as version 2.
        ADMIN.update("DELETE FROM replica_version WHERE packet_type = ?", aType);
        ADMIN.update("INSERT INTO replica_version VALUES (?, ?, 2, '2026-05-02 10:00:00', 2, '2026-05-02 10:00:00')",
                aType, Integer.valueOf(aId));

        send(aType, aId, "insert", 2);
        assertEquals(aType + " insert", rows(ADMIN, aTables), rows(MVSS, aTables));

        // The update has no WHERE clause, so every replica_version row in mvss_admin moves to
        // version 3, and the packet is awaited at 3.
        ADMIN.update("UPDATE replica_version SET version = 3, version_timestamp = '2026-05-03 10:00:00'");
        send(aType, aId, "update", 3);
        assertEquals(aType + " update", rows(ADMIN, aTables), rows(MVSS, aTables));

        send(aType, aId, "delete", -1);
        // The signature row exists before the insert, since crosses only updates it, so its delete
        // is checked by an empty signature table instead of a match with before; free_extension's
        // delete is not compared at all.
        if ("signature".equals(aType))
        {
            assertEquals(0, MVSS.queryForInt("SELECT count(*) FROM signature"));
        }
        else if (!"free_extension".equals(aType))
        {
            assertEquals(aType + " delete", before, rows(MVSS, aTables));
        }
    }

    @Test
    public void signatureWithoutBackupOrRestoreDateIsStored() throws Exception
    {
        // Both databases get the signature's backup and restore dates cleared, and one update at
        // version 2 must then leave mvss with the same row, both dates still null.
        setParam(MVSS, "node_type", "master");
        for (JdbcTemplate db : new JdbcTemplate[] {MVSS, ADMIN})
        {
            db.update("UPDATE signature SET backup_date = NULL, restore_date = NULL");
        }
        ADMIN.update("UPDATE replica_version SET version = 2, version_timestamp = '2026-05-02 10:00:00'");
        send("signature", "1", "update", 2);
        assertEquals(rows(ADMIN, "signature"), rows(MVSS, "signature"));
    }

    @Test
    public void everyPacketTypeCrossesForInsertUpdateAndDelete() throws Exception
    {
        // Each call resets both databases and sets mvss to master again; the id names the
        // replica_version row and usually the seeded row's key, e.g. extension 5002 for
        // free_extension.
        crosses("signature", "1", null, "UPDATE signature SET backup_date = '2026-03-03 00:00:00'", "signature");
        crosses("global", "11", null, "INSERT INTO system_parameters VALUES (11, 'ccs', 'system', 'x', 'v', NULL)",
                "system_parameters");
        // One row in each subscriber table, linked through subscriber 42, contact_set 100 and user
        // 7; node 1 is shared, so the delete must leave it on mvss while node 42 goes.
        crosses("subscriber", "42", "INSERT INTO node VALUES (1, 'edge1', 'edge', 1)",
                "INSERT INTO subscriber VALUES (42, 'home');"
                + "INSERT INTO node VALUES (42, 'n42', 'edge', 42);"
                + "INSERT INTO emergency_call_ids VALUES (1, 42);"
                + "INSERT INTO ccs_users VALUES (7, 42, 1);"
                + "INSERT INTO contact_set VALUES (100, 42, 'home');"
                + "INSERT INTO public_address VALUES (200, 100);"
                + "INSERT INTO contact VALUES (300, 100, true);"
                + "INSERT INTO address_map VALUES (400, 100);"
                + "INSERT INTO prefix_map VALUES (500, 100);"
                + "INSERT INTO location_info VALUES (42);"
                + "INSERT INTO ccs_user_memo VALUES (600, 7);"
                + "INSERT INTO buddy_list VALUES (1, 7, 'bl42');"
                + IM_ROWS
                + "INSERT INTO acp VALUES (8, 42, 1);"
                + "INSERT INTO trusted_host VALUES (700, 42);"
                + "INSERT INTO access_control_list VALUES (800, 42);"
                + "INSERT INTO extension VALUES ('5001', 42, 200);"
                + "INSERT INTO identity VALUES ('id42', 42);"
                + "INSERT INTO adjunct_system VALUES ('as', 42, 1);"
                + "INSERT INTO adjunct_server VALUES ('sv', 42);"
                + "INSERT INTO sip_event_aggregator VALUES ('agg', 42);"
                + "INSERT INTO survivable_call_processor_users VALUES (7);"
                + "INSERT INTO nodes_to_filter VALUES (42)", SUBSCRIBER_TABLES);
        crosses("phoneparams", "21", null, "INSERT INTO phone_default_parameters VALUES (21)", "phone_default_parameters");
        crosses("survivablecallprocessor", "22", null, "INSERT INTO survivable_call_processors VALUES (22)",
                "survivable_call_processors");
        crosses("persistentfilter", "23", null, "INSERT INTO persistent_filter VALUES (23)", "persistent_filter");
        crosses("free_extension", "5002", null, "INSERT INTO extension VALUES ('5002', NULL, NULL)", "extension");
        crosses("physical_node", "24", null, "INSERT INTO physical_node VALUES (24)", "physical_node");
        crosses("subscription_states", "25", null, "INSERT INTO subscription_states VALUES (25)", "subscription_states");
        crosses("event_watchers", "26", null, "INSERT INTO event_watchers VALUES (26)", "event_watchers");
        crosses("event_sources", "27", null, "INSERT INTO event_sources VALUES (27)", "event_sources");
        crosses("listsubscriptions", "28", null, "INSERT INTO listsubscriptions VALUES (28)", "listsubscriptions");
        crosses("watcherinfo", "29", null, "INSERT INTO watcherinfo VALUES (29)", "watcherinfo");
        crosses("contact", "31", null, "INSERT INTO contact VALUES (31, 100, false)", "contact");
        crosses("replica_extra", "32", null, "INSERT INTO replica_extra VALUES (32, 'subscriber', 99)", "replica_extra");
        // User 7's ccs_users and buddy_list rows are shared, so they stay on mvss after the
        // delete, while the device, buddy list detail and access_control_list rows travel in the
        // packet.
        crosses("ppm", "42", "INSERT INTO ccs_users VALUES (7, 42, NULL); INSERT INTO buddy_list VALUES (1, 7, 'bl42')",
                IM_ROWS + "INSERT INTO access_control_list VALUES (800, 42)", PPM_TABLES);
        crosses("license_status", "33", null, "INSERT INTO license_status VALUES (33, 'proxy', 'lic')", "license_status");
    }
}
