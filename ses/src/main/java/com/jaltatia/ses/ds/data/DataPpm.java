/*
 * Copies one subscriber's PPM rows from the database into a DataPacket, and writes them back with
 * fresh primary keys where needed. fillDataPacket looks up the numeric user ID and the buddy list
 * name, then appends the rows of thirteen tables. insertDataFromPacket walks the packet in order.
 * For tables in mKeyNames it drops key values at or above 1000000000, or ones already used
 * locally, inserts the row, reads the sequence's currval and records the old-to-new pair in
 * mKeyMap. Later rows of tables in mKeyReplace have their foreign key rewritten from that map,
 * while the remaining methods run version and replica queries for this packet type.
 */
package com.jaltatia.ses.ds.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Stores the PPM tables of a subscriber in a DataPacket and keeps track of
 * key associations between those tables when inserting them again.
 */
public class DataPpm extends DataBase implements Data {

    private static Logger sLogger = Logger.getLogger(DataPpm.class);

    // hash < table_name, primary_key_name >
    private HashMap mKeyNames = new HashMap();

    // hash < table_name, name_containing_forign_key >
    private HashMap mKeyReplace = new HashMap();

    /**
     * Old-to-new key pairs, matched only by column name and old value, so group_id entries from
     * buddy_list_group serve every table whose foreign key is group_id. getKeys rebuilds it at the
     * start of each insertDataFromPacket and eliminateKeyFromRow extends it, so overlapping
     * inserts on one instance would overwrite each other's pairs.
     */
    private List mKeyMap = new ArrayList();

    public DataPpm() {
        super("ppm", null, null);

        // Tables whose primary key is left out on insert so the database assigns a new one. The
        // table and column names also form the sequence name read by lastSequenceValue, e.g.
        // users_device with device_id gives users_device_device_id_seq.
        mKeyNames.put("buddy_list_group", "group_id");
        mKeyNames.put("users_device", "device_id");
        mKeyNames.put("users_device_data", "data_id");

        // Tables whose listed column holds a key from a table above, rewritten by replaceKeys.
        // users_device_data is in both maps, so its own data_id is renewed and its device_id
        // follows the renewed users_device key.
        mKeyReplace.put("buddy_list_detail", "group_id");
        mKeyReplace.put("buddy_list_manager", "group_id");
        mKeyReplace.put("buddy_phone", "group_id");
        mKeyReplace.put("users_device_data", "device_id");
    }

    /**
     * Linear scan for the first entry with this column name and old value. replaceKeys calls it
     * before mapKey because mapKey also returns 0 for a missing entry.
     */
    public boolean keyExistsInMap(String aKey, int aOldVal) {
        for (Iterator i = mKeyMap.iterator(); i.hasNext();) {
            KeyMap km = (KeyMap)i.next();
            if (km.mFieldName.equals(aKey) && (km.mOldValue == aOldVal))
                return true;
        }
        return false;
    }

    /**
     * Returns the new value of the first matching entry, or 0 when no entry matches.
     */
    public int mapKey(String aKey, int aOldVal) {
        for (Iterator i = mKeyMap.iterator(); i.hasNext();) {
            KeyMap km = (KeyMap)i.next();
            if (km.mFieldName.equals(aKey) && (km.mOldValue == aOldVal))
                return km.mNewValue;
        }
        return 0;
    }

    /**
     * Sets the new value on the first matching entry only. With no match nothing is recorded, so
     * updateKeyMap depends on getKeys or eliminateKeyFromRow having created the entry first.
     */
    public void updateKey(String aKey, int aOldVal, int aNewVal) {
        for (Iterator i = mKeyMap.iterator(); i.hasNext();) {
            KeyMap km = (KeyMap)i.next();
            if (km.mFieldName.equals(aKey) && (km.mOldValue == aOldVal)) {
                km.mNewValue = aNewVal;
                return;
            }
        }
    }

    /**
     * Buddy list tables are selected by buddy list name rather than user ID; fillDataPacket passes
     * the name it got from getBuddyListName.
     */
    private String append_buddy_list_group(String aID, DataPacket aDataPacket) {
        final String methodName = "append_buddy_list_group: ";

        String sql = "SELECT * FROM buddy_list_group WHERE buddy_list_name = ?";
        Object[] params = {aID};
        return
            appendRow("buddy_list_group", aID, sql, params, aDataPacket, null);
    }

    private String append_buddy_list_detail(String aID, DataPacket aDataPacket) {
        final String methodName = "append_buddy_list_detail: ";

        String sql = "SELECT * FROM buddy_list_detail WHERE buddy_list_name = ?";
        Object[] params = {aID};
        return
            appendRow("buddy_list_detail", aID, sql, params, aDataPacket, null);
    }

    private String append_away_messages(String aID, DataPacket aDataPacket) {
        final String methodName = "append_away_messages: ";

        String sql = "SELECT * FROM away_messages WHERE user_id = ?";
        Object[] params = {aID};
        return
            appendRow("away_messages", aID, sql, params, aDataPacket, null);
    }

    private String append_buddy_list_manager(String aID, DataPacket aDataPacket) {
        final String methodName = "append_buddy_list_manager: ";

        String sql = "SELECT * FROM buddy_list_manager WHERE buddy_list_name = ?";
        Object[] params = {aID};
        return
            appendRow("buddy_list_manager", aID, sql, params, aDataPacket, null);
    }

    private String append_buddy_phone(String aID, DataPacket aDataPacket) {
        final String methodName = "append_buddy_phone: ";

        String sql = "SELECT * FROM buddy_phone WHERE buddy_list_name = ?";
        Object[] params = {aID};
        return
            appendRow("buddy_phone", aID, sql, params, aDataPacket, null);
    }

    /**
     * Only this table passes a column name, device_id, as the last argument of appendRow; all the
     * others pass null.
     */
    private String append_users_device(String aID, DataPacket aDataPacket) {
        final String methodName = "append_users_device: ";

        String sql = "SELECT * FROM users_device WHERE user_id = ?";
        Object[] params = {aID};
        return
            appendRow("users_device", aID, sql, params, aDataPacket, "device_id");
    }

    private String append_users_device_data(String aID, DataPacket aDataPacket) {
        final String methodName = "append_users_device_data: ";

        // Device data has no user column, so the subquery collects the user's device IDs from
        // users_device.
        String sql = "SELECT * FROM users_device_data WHERE device_id IN (SELECT device_id FROM users_device WHERE user_id= ?)";
        Object[] params = {aID};
        return
            appendRow("users_device_data", aID, sql, params, aDataPacket, null);
    }

    private String append_one_touch_dial(String aID, DataPacket aDataPacket) {
        final String methodName = "append_one_touch_dial: ";

        String sql = "SELECT * FROM one_touch_dial WHERE user_id = ?";
        Object[] params = {aID};
        return
            appendRow("one_touch_dial", aID, sql, params, aDataPacket, null);
    }

    private String append_ringer_set(String aID, DataPacket aDataPacket) {
        final String methodName = "append_ringer_set: ";

        String sql = "SELECT * FROM ringer_set WHERE user_id = ?";
        Object[] params = {aID};
        return
            appendRow("ringer_set", aID, sql, params, aDataPacket, null);
    }

    private String append_user_terminal_setup(String aID, DataPacket aDataPacket) {
        final String methodName = "append_user_terminal_setup: ";

        String sql = "SELECT * FROM user_terminal_setup WHERE user_id = ?";
        Object[] params = {aID};
        return
            appendRow("user_terminal_setup", aID, sql, params, aDataPacket, null);
    }

    private String append_users_device_log(String aID, DataPacket aDataPacket) {
        final String methodName = "append_users_device_log: ";

        String sql = "SELECT * FROM users_device_log WHERE user_id = ?";
        Object[] params = {aID};
        return
            appendRow("users_device_log", aID, sql, params, aDataPacket, null);
    }

    private String append_ccs_user_pref(String aID, DataPacket aDataPacket) {
        final String methodName = "append_ccs_user_pref: ";

        String sql = "SELECT * FROM ccs_user_pref WHERE user_id = ?";
        Object[] params = {aID};
        return
            appendRow("ccs_user_pref", aID, sql, params, aDataPacket, null);
    }

    private String append_access_control_list(String aID, DataPacket aDataPacket) {
        final String methodName = "append_access_control_list: ";

        // Selected by the subscriber ID itself, which fillDataPacket passes here instead of the
        // numeric user ID.
        String sql = "SELECT * FROM access_control_list WHERE sid = ?";
        Object[] params = {aID};
        return
            appendRow("access_control_list", aID, sql, params, aDataPacket, null);
    }

    public boolean okToStore(DataPacket packet_) {
        boolean result = false;
        // Storing is allowed only on a primary or simplex replica. Any other state, or none,
        // returns false without asking the base class.
        String redundancyState = getReplicaParam("redundancy_state", true);
        if ("primary".equals(redundancyState) || "simplex".equals(redundancyState)) 
            result = super.okToStore(packet_);
        return result;
    }

    public void fillDataPacket(String aSubscriberID, DataPacket aDataPacket) {

        // -1 means no user for this sid; then nothing is appended and the packet stays as it was.
        int userIDInt = super.getUserId(aSubscriberID);

        if (userIDInt != -1) {
            String userID = "" + userIDInt;
            String buddyListName = getBuddyListName(userID);

            // Order matters on insert: buddy_list_group comes before the three tables keyed by
            // group_id, and users_device before users_device_data. That way insertDataFromPacket
            // has recorded a parent's new key before the child rows are rewritten, provided the
            // packet keeps the order of these calls.
            append_buddy_list_group(buddyListName, aDataPacket);
            append_buddy_list_detail(buddyListName, aDataPacket);
            append_away_messages(userID, aDataPacket);
            append_buddy_list_manager(buddyListName, aDataPacket);
            append_buddy_phone(buddyListName, aDataPacket);
            append_users_device(userID, aDataPacket);
            append_users_device_data(userID, aDataPacket);
            append_one_touch_dial(userID, aDataPacket);
            append_ringer_set(userID, aDataPacket);
            append_user_terminal_setup(userID, aDataPacket);
            append_users_device_log(userID, aDataPacket);
            append_ccs_user_pref(userID, aDataPacket);
            append_access_control_list(aSubscriberID, aDataPacket);
        }
        return;
    }

    /**
     * Removes the data of the user identified by the argument.
     *
     * @param aSubscriberID The sid of the user whose data we want to erase.
     */
    public void removePacketData(String aSubscriberID) {
        final String methodName = "removePacketData: ";
        // Deletion is left to deleteImUser in the base class, which is given the sid as is.
        super.deleteImUser(aSubscriberID);
    }

    /**
     * Does nothing here.
     */
    public void deleteUnversionedItems() {
    }

    /**
     * Deletes the replica_version entries of this packet type that are marked as
     * removed and whose sid is not owned by the given replica.
     *
     * @param aReplicaID The ID of the replica whose owned sids are kept.
     */
    public void deleteRemovedVersions(int aReplicaID) {
        final String methodName = "deleteRemovedVersions: ";

        String sql = "DELETE FROM replica_version " +
            "WHERE master_version = -1 AND packet_type = ? AND id NOT IN " +
            "(SELECT sid FROM subscriber_node WHERE node_id = ?)";

        // The replica ID is bound as a string, as in the other node_id queries here.
        Object[] params = {mPacketType, "" + aReplicaID};

        update(methodName, sql, params);
    }

    private LinkedHashMap replaceKeys(String aTableName, LinkedHashMap aRow) {
        final String methodName = "replaceKeys: ";

        // Rows of other tables, and rows lacking the column, pass through untouched.
        if (!mKeyReplace.containsKey(aTableName)) return aRow;
        String keyName = (String)mKeyReplace.get(aTableName);
        if (!aRow.containsKey(keyName)) return aRow;

        // Goes through a string so the value may arrive as an Integer or a numeric string;
        // anything else throws NumberFormatException.
        int oldValue = (new Integer("" + (aRow.get(keyName)))).intValue();
        // Without a map entry the old value is kept. Only values above 1000000000 are logged,
        // because getKeys maps every such value whose parent row is in the packet, so an unmapped
        // one means the parent was absent.
        if (!keyExistsInMap(keyName, oldValue)) {
            if (oldValue > 1000000000)
                sLogger.error(methodName + "no replacement value " + aTableName + ": " + keyName);
            return aRow;
        }

        // Example: old group_id 1000000005 mapped to 42 puts "42" into the row. A new value of 0
        // or less leaves the old value. The row is changed in place and the same map is returned.
        int newValue = mapKey(keyName, oldValue);
        if (newValue > 0) {
            aRow.put(keyName, "" + newValue);
        }
        return aRow;
    }

    private int lastSequenceValue(String aTableName, String aKeyName) {
        final String methodName = "lastSequenceValue: ";

        String sequenceName = aTableName + "_" + aKeyName + "_seq";
        // PostgreSQL currval returns the value nextval last gave in this session, so this has to
        // follow the insert on the same connection. The name is built only from the table and
        // column names in mKeyNames.
        String sql = "SELECT currval('" + sequenceName + "')";

        int key = queryForInt(methodName, sql);
        return key;
    }

    /**
     * aOldVal is the key the row carried in the packet, from findOriginalKeyValue; tables outside
     * mKeyNames record nothing.
     */
    private void updateKeyMap(String aTableName, int aOldVal) {
        if (mKeyNames.containsKey(aTableName)) {
            String keyName = (String)mKeyNames.get(aTableName);
            int key = lastSequenceValue(aTableName, keyName);
            updateKey(keyName, aOldVal, key);
        }
    }

    public void insertDataFromPacket(Message aMsg, String aID) {

        // The map is rebuilt for each packet, so pairs from an earlier packet never carry over
        // into this one.
        mKeyMap = getKeys((DataPacket)aMsg);

        ArrayList contents = ((DataPacket)aMsg).getContents();
        for (int i = 0; i < contents.size(); i++) {
            LinkedHashMap actualContent = (LinkedHashMap)contents.get(i);

            for (Iterator it = actualContent.keySet().iterator(); it.hasNext();) {
                String tableName = (String)it.next();
                @SuppressWarnings("unchecked")
                LinkedHashMap row = (LinkedHashMap)actualContent.get(tableName);
                // Read before eliminateKeyFromRow, whose copy may no longer hold the key.
                int oldVal = findOriginalKeyValue(tableName, row);
                LinkedHashMap r = eliminateKeyFromRow(tableName, row);
                // A non-null copy means the key was dropped, so the database assigns one and the
                // sequence value read right after the insert becomes the mapped new key. Example:
                // a group row with group_id 1000000005 is inserted, currval gives 42, and later
                // buddy_list_detail rows with group_id 1000000005 get 42.
                if (r != null) {
                    r = replaceKeys(tableName, r);
                    insertDataFromRow(tableName, r);
                    updateKeyMap(tableName, oldVal);
                }
                else {
                    row = replaceKeys(tableName, row);
                    insertDataFromRow(tableName, row);
                }
            }
        }
    }

    public List getIDVersionListByReplica(int aReplicaID) {
        final String methodName = "getIDVersionListByReplica: ";

        // Lists the local id, version and timestamp for this packet type, limited to sids assigned
        // to the given replica in subscriber_node.
        String sql = "SELECT local_version.id, local_version.version, local_version.version_timestamp FROM subscriber_node, local_version WHERE local_version.packet_type = ? AND subscriber_node.sid = local_version.id AND subscriber_node.node_id = ?";

        Object[] params = {mPacketType, "" + aReplicaID};

        return queryForList(methodName, sql, params);
    }


    /**
     * Does nothing here.
     */
    public void removeOrphanedVersions() {
    }


    /**
     * Does nothing here.
     */
    public void removeDeletedPacketData() {
    }

    /**
     * Empty, so calls have no effect for this packet type.
     */
    public void deleteRemovedItems() {
    }

    /**
     * For the given subscriber ID, get the corresponding replica ID out of the
     * subscriber_node table.
     *
     * @param aSubscriberID Identifies the subscriber owned (or maybe not) by the desired
     *  replica.
     * @return The replica ID (or -1) associated with the subscriber ID.
     */
    public int getReplicaID(String aSubscriberID) {
        final String methodName = "getReplicaID: ";

        int replicaID = -1;

        String sql = "SELECT node_id FROM subscriber_node WHERE sid = ?";

        Object[] params = {aSubscriberID};
        try {
            // A missing row raises EmptyResultDataAccessException, which becomes -1; any result of
            // 0 or below then falls back as well.
            replicaID = queryForInt(methodName, sql, params);
        }
        catch (EmptyResultDataAccessException erdae) {
            replicaID = -1;
        }

        if (replicaID <= 0) {
            // Attempt to recover from lost/no association between sid and replica.
            replicaID = getReplicaIDFromUpdateSet(aSubscriberID);
        }

        return replicaID;
    }

    public List getItemsOutOfDate(int replicaId_) {
        final String methodName = "getItemsOutOfDate: ";

        // An id is out of date when the replica's master version or its timestamp differs from the
        // local one. Only rows of this packet type and sids on the given replica count.
        String sql = "SELECT replica_version.id FROM " +
            "replica_version, local_version  WHERE " +
            "replica_version.packet_type = ? AND " +
            "   replica_version.packet_type = local_version.packet_type AND  " +
            " replica_version.id = local_version.id AND  (" +
            "replica_version.master_version <> local_version.version OR " +
            "replica_version.master_version_timestamp <> local_version.version_timestamp) AND " +
            "replica_version.id IN (SELECT sid FROM subscriber_node WHERE node_id = ?)";

        Object[] params = {mPacketType, "" + replicaId_};

        List list = queryForList(methodName, sql, params);

        List listOfIDs = new ArrayList(list.size());
        Map map;

        for (Iterator i = list.iterator(); i.hasNext();) {
            map = (Map)i.next();
            // The id column is cast to Integer and returned as a string, matching the String
            // subscriber IDs taken elsewhere.
            listOfIDs.add(((Integer)map.get("id")).toString());
        }

        return listOfIDs;
    }

    private ArrayList getKeys(DataPacket aDataPacket) {
        ArrayList result = new ArrayList();

        ArrayList contents = aDataPacket.getContents();
        for (int i = 0; i < contents.size(); i++) {
            LinkedHashMap actualContent = (LinkedHashMap)contents.get(i);

            for (Iterator it1 = actualContent.keySet().iterator(); it1.hasNext();) {
                String tableName = (String)it1.next();
                @SuppressWarnings("unchecked")
                LinkedHashMap row = (LinkedHashMap)actualContent.get(tableName);

                for (Iterator it2 = row.keySet().iterator(); it2.hasNext();) {
                    String key = (String)it2.next();

                    // Only the key column of tables in mKeyNames is considered. Duplicate values
                    // in the packet add duplicate entries, and the lookups use the first.
                    if (mKeyNames.containsKey(tableName) &&
                        ((String)mKeyNames.get(tableName)).equals(key)) {
                        // The key must arrive as an Integer; a string here throws
                        // ClassCastException.
                        int value = ((Integer)row.get(key)).intValue();

                        // Only new key values or ones already present locally are mapped.
                        if (value >= 1000000000) {
                            result.add(new KeyMap(key, value));
                        }
                        else if (tableHasRowWithFieldValue(tableName, key, value)) {
                            result.add(new KeyMap(key, value));
                        }
                    }
                }
            }
        }
        return result;
    }

    private LinkedHashMap eliminateKeyFromRow(String aTableName, LinkedHashMap aRow) {
        // Returns null for tables without a renewed key, and also when the key was kept, which
        // tells the caller to insert the original row.
        if (!mKeyNames.containsKey(aTableName)) return null;
        int elim = 0;

        String keyName = (String)mKeyNames.get(aTableName);
        LinkedHashMap result = new LinkedHashMap();

        // Copies every other column unchanged and in order into a new map, so the packet row
        // itself is not altered.
        for (Iterator it = aRow.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            int value = -1;

            Object valueObj = aRow.get(key);

            if (keyName.equals(key)) {
                value = ((Integer)valueObj).intValue();

                // Uses the same test as getKeys. A key that an earlier row of this packet has just
                // drawn gets its map entry here, so every dropped key has one for updateKeyMap to
                // fill.
                if (value >= 1000000000) {
                    elim++;
                    continue;
                }
                else if (tableHasRowWithFieldValue(aTableName, key, value)) {
                    if (!keyExistsInMap(key, value)) mKeyMap.add(new KeyMap(key, value));
                    elim++;
                    continue;
                }
                else
                  valueObj = "" + value;
            }

            result.put(key, valueObj);
        }

        // elim is at most 1, because only the single key column can be dropped.
        if (elim > 0) return result;
        return null;
    }

    private int findOriginalKeyValue(String aTableName, LinkedHashMap aRow) {
        // Returns 0 for tables without a renewed key or rows without the key column. Otherwise it
        // returns the packet's key value, which updateKeyMap uses as the old side of the pair.
        if (!mKeyNames.containsKey(aTableName)) return 0;
        String keyName = (String)mKeyNames.get(aTableName);
        for (Iterator it = aRow.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            int value = -1;

            Object valueObj = aRow.get(key);

            if (keyName.equals(key)) {
                value = ((Integer)valueObj).intValue();
                return value;
            }
        }
        return 0;
    }
}
