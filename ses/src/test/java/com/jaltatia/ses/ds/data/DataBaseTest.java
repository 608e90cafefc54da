/*
 * Calls Data and DataBase directly on the two databases, with no broker or threads, each test
 * starting from resetDatabases. The tests cover the local and master versions in replica_version
 * and the out-of-date list they give, the removal of items the master no longer lists, the
 * matching of text extension ids to integer version ids, the reduction of several update_set rows
 * of one item, and which rows of a master subscriber packet an edge stores.
 */
package com.jaltatia.ses.ds.data;

import static com.jaltatia.ses.ds.TestSupport.*;
import static org.junit.Assert.*;

import com.jaltatia.ses.ds.util.StampedVersion;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The version bookkeeping, the update set rules and the edge store rules the jobs rest on. */
public class DataBaseTest
{
    private static final StampedVersion V2 = new StampedVersion(2, Timestamp.valueOf("2026-05-02 10:00:00"));
    private static final StampedVersion V3 = new StampedVersion(3, Timestamp.valueOf("2026-05-03 10:00:00"));

    @Before
    public void reset() throws Exception
    {
        resetDatabases();
    }

    private static Data data(String aType)
    {
        return new DataFactory(MVSS).createData(aType);
    }

    @Test
    public void versionsOfStoredAndMasterDataDriveWhatIsOutOfDate() throws Exception
    {
        Data global = data("global");
        MVSS.update("INSERT INTO system_parameters VALUES (11, 'ccs', 'system', 'a', '1', 1),"
                + " (12, 'ccs', 'system', 'b', '2', 1)");
        global.insertOrUpdateVersion("11", V2);
        global.insertOrUpdateVersion("12", V2);
        assertEquals(V2, global.getLocalVersion(11));
        // The set lookup checks that a read version also hashes like the constant, not only equals
        // it.
        assertTrue(new java.util.HashSet(Arrays.asList(V2)).contains(global.getLocalVersion(11)));
        assertEquals(V2, global.getVersionMaster("11"));

        // Only the master copy moves to V3; the local version stays V2, which makes 11 the one
        // item out of date.
        global.updateMasterVersion("11", V3);
        assertEquals(V2, global.getVersion("11"));
        assertEquals(V3, global.getMasterVersion("11"));
        assertEquals(Arrays.asList("11"), global.getItemsOutOfDate(0));

        DataPacket same = new DataPacket("global", "packet", "12", V2);
        DataPacket newer = new DataPacket("global", "packet", "12", V3);
        // A packet at the stored version is refused and a newer one is accepted.
        assertFalse(global.okToStore(same));
        assertTrue(global.okToStore(newer));

        // the master lists 11 and 13 only: 12 is gone there and 13 is missing here
        ArrayList masterList = new ArrayList();
        for (String id : new String[] {"11", "13"})
        {
            LinkedHashMap row = new LinkedHashMap();
            row.put("id", Integer.valueOf(id));
            row.put("version", Integer.valueOf(3));
            row.put("version_timestamp", V3.getStamp().toString());
            LinkedHashMap entry = new LinkedHashMap();
            entry.put(id, row);
            masterList.add(entry);
        }
        // 12 is absent from the list and gets master version -1; all three are then out of date:
        // 11 is behind, 12 is gone and 13 has no local copy.
        global.updateMasterVersionAll(masterList, 1);
        assertEquals(-1, global.getMasterVersion("12").getVersion());
        assertEquals(Arrays.asList("11", "12", "13"), sorted(global.getItemsOutOfDate(0)));

        // 12 loses its data and version rows; 13 keeps the version row the master list gave it
        // although no data row exists.
        global.removeDeletedPacketData(1);
        assertEquals(Arrays.asList(11), MVSS.queryForList("SELECT id FROM system_parameters", Integer.class));
        assertEquals(Arrays.asList(11, 13), MVSS.queryForList(
                "SELECT id FROM replica_version WHERE packet_type = 'global' ORDER BY id", Integer.class));

        global.deleteVersion("11");
        assertTrue(global.getVersion("11").isNonVersion());
    }

    private static List sorted(List aList)
    {
        List result = new ArrayList(aList);
        java.util.Collections.sort(result);
        return result;
    }

    @Test
    public void freeExtensionTextIdsMeetIntegerVersionIds() throws Exception
    {
        Data extensions = data("free_extension");
        MVSS.update("INSERT INTO extension VALUES ('5001', NULL, NULL), ('5002', NULL, NULL), ('5003', NULL, NULL)");
        extensions.insertOrUpdateVersion("5001", V2);
        extensions.insertOrUpdateVersion("5002", V2);
        extensions.insertOrUpdateVersion("5009", V2);
        // 5009 has a version but no extension row, and only two entries are listed for replica 0.
        assertEquals(2, extensions.getIDVersionListByReplica(0).size());

        // Drops the version of 5009, which has no extension row, and keeps those of stored
        // extensions.
        extensions.removeOrphanedVersions();
        assertFalse(extensions.getVersion("5001").isNonVersion());
        assertTrue(extensions.getVersion("5009").isNonVersion());
    }

    /**
     * Inserts the rows, reads up to 1000 update_set rows of the direction, filters them, then
     * clears what it read, so each call starts from an empty update_set and returns packet_id:op
     * strings.
     */
    private static List reduce(boolean aUpward, String... aRows)
    {
        for (String row : aRows)
        {
            MVSS.update("INSERT INTO update_set (packet_type, packet_id, op, replica_id, direction, replicating)"
                    + " VALUES " + row);
        }
        DataBase data = new DataBase(null, null, null);
        data.setJdbcTemplate(MVSS);
        String direction = aUpward ? "up" : "down";
        List updates = data.filterUpdates(data.getUpdates(direction, 1000), aUpward);
        data.clearUpdates(data.getUpdates(direction, 1000));
        List result = new ArrayList();
        for (Iterator i = updates.iterator(); i.hasNext();)
        {
            LinkedHashMap row = (LinkedHashMap) i.next();
            result.add(row.get("packet_id") + ":" + row.get("op"));
        }
        return result;
    }

    @Test
    public void updatesOfOneItemAreReducedToTheOperationThatCounts() throws Exception
    {
        // Worked cases: insert then update stays an insert, insert then delete cancels out, two
        // updates become one while updates for replicas 1 and 2 both stay, delete then insert
        // stays a delete, and two inserts become one.
        assertEquals(Arrays.asList("1:insert"), reduce(false,
                "('global', 1, 'insert', 0, 'd', 'f')", "('global', 1, 'update', 0, 'd', 'f')"));
        assertEquals(Arrays.asList(), reduce(false,
                "('global', 2, 'insert', 0, 'd', 'f')", "('global', 2, 'delete', 0, 'd', 'f')"));
        assertEquals(Arrays.asList("3:update"), reduce(false,
                "('global', 3, 'update', 0, 'd', 'f')", "('global', 3, 'update', 0, 'd', 'f')"));
        assertEquals(Arrays.asList("4:update", "4:update"), reduce(false,
                "('global', 4, 'update', 1, 'd', 'f')", "('global', 4, 'update', 2, 'd', 'f')"));
        assertEquals(Arrays.asList("5:delete"), reduce(false,
                "('global', 5, 'delete', 0, 'd', 'f')", "('global', 5, 'insert', 0, 'd', 'f')"));
        assertEquals(Arrays.asList("6:insert"), reduce(false,
                "('global', 6, 'insert', 0, 'd', 'f')", "('global', 6, 'insert', 0, 'd', 'f')"));
        // A row with a NULL packet_id is dropped and only item 8's update is left.
        assertEquals(Arrays.asList("8:update"), reduce(false,
                "('global', NULL, 'insert', 0, 'd', 'f')", "('global', 8, 'update', 0, 'd', 'f')"));
        // Upward, the row marked replicating is dropped.
        assertEquals(Arrays.asList("9:update"), reduce(true,
                "('ppm', 9, 'update', 1, 'u', 'f')", "('ppm', 10, 'update', 1, 'u', 't')"));
    }

    @Test
    public void edgeStoresOnlyTheRowsOfASubscriberThatItServes() throws Exception
    {
        // On the master, 42 is a home and 43 a subnode subscriber, with contact sets, addresses,
        // prefix maps, an extension and access control rows.
        ADMIN.update("INSERT INTO subscriber VALUES (42, 'home'), (43, 'subnode')");
        ADMIN.update("INSERT INTO ccs_users VALUES (7, 42, NULL)");
        ADMIN.update("INSERT INTO contact_set VALUES (100, 42, 'routing'), (101, 42, 'home'), (102, 43, 'home')");
        ADMIN.update("INSERT INTO public_address VALUES (200, 100), (201, 101)");
        ADMIN.update("INSERT INTO prefix_map VALUES (500, 101), (501, 102)");
        ADMIN.update("INSERT INTO extension VALUES ('5001', 42, 200)");
        ADMIN.update("INSERT INTO access_control_list VALUES (800, 42), (801, 43)");
        DataFactory master = new DataFactory(ADMIN);
        for (String sid : new String[] {"42", "43"})
        {
            // Each subscriber is read from the master into a packet and stored on the edge as an
            // edge would receive it.
            DataPacket packet = new DataPacket("subscriber", "packet", sid, V2);
            master.createData("subscriber").fillDataPacket(sid, packet);
            data("subscriber").insertDataFromPacket(packet, sid);
        }
        assertEquals(Arrays.asList(42, 43), MVSS.queryForList("SELECT sid FROM subscriber ORDER BY 1", Integer.class));
        assertEquals("routing sets, and the sets a subnode's prefix maps name", Arrays.asList(100, 102),
                MVSS.queryForList("SELECT csid FROM contact_set ORDER BY 1", Integer.class));
        // Only the address of routing set 100 is kept.
        assertEquals(Arrays.asList(200), MVSS.queryForList("SELECT public_address_id FROM public_address", Integer.class));
        assertEquals(Arrays.asList(500, 501), MVSS.queryForList("SELECT prefix_id FROM prefix_map ORDER BY 1", Integer.class));
        // Only the subnode's access control row is kept.
        assertEquals(Arrays.asList(801), MVSS.queryForList("SELECT id FROM access_control_list", Integer.class));
        // Neither the extension nor user 7 of subscriber 42 is stored.
        assertEquals(0, MVSS.queryForInt("SELECT count(*) FROM extension") + MVSS.queryForInt("SELECT count(*) FROM ccs_users"));
    }
}
