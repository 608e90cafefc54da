package com.jaltatia.ses.ds.data;

import com.jaltatia.ses.ds.util.StampedVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * DataSubscriber Class: the data of a subscriber and of the tables
 * that hang off it.
 *
 */
@SuppressWarnings("unchecked")
public class DataSubscriber extends DataBase implements Data
{

    private static Logger sLogger = Logger.getLogger(DataSubscriber.class);

    /**
     * This stays null until saveRegisteredContacts runs.
     */
    private List mSavedRegisteredContacts = null;

    protected static final int UNKNOWN = 0;
    protected static final int MASTER = 1;
    protected static final int EDGE = 2;
    protected static final int HOME = 3;

    /**
     * It is set only by setJdbcTemplate, from the node_type replica parameter.
     */
    protected int mNodeType = UNKNOWN;

    // The set consists of ID's.
    protected Set _savedContactSetIds = new HashSet();    // 'List of ID's'
    /**
     * Both sets hold Integer IDs. They are rebuilt on each saveContactSetIdsAndPublicAddressIds
     * call and read by shouldRetain.
     */
    protected Set _savedPublicAddressIds = new HashSet(); // 'List of ID's'

    // Subscriber type name (s_type), e.g., 'home', 'subnode', etc.
    protected String _savedSubscriberTypename = "";
    
    //saved node type
    protected String _savedNodeType = "";
    
    /**
     * DataSubscriber constructor for the DataSubscriber class
     */
    public DataSubscriber() { super("subscriber","subscriber","sid"); }

    /**
     * append_subscriber
     *
     * @param sid
     * @param datapacket
     * @return The actual ID of the subscriber that was copied.
     */
    private String append_subscriber(String sid, DataPacket datapacket)
    {
        String methodName = "append_subscriber: ";
        String sql = "SELECT * FROM subscriber WHERE sid = ?";
        Object[] params = {sid};
        String actualId = appendRow("subscriber", sid, sql, params, datapacket, "sid" );

        return actualId;
    }

    /**
     * append_node
     *
     * @param node_id
     * @param datapacket
     * @return The actual ID of the node that was copied.
     */
    private String append_node(String node_id, DataPacket datapacket)
    {
        String methodName = "append_node: ";
        String sql = "SELECT * FROM node WHERE node_id = ?";
        Object[] params = {node_id};
        String actualId = appendRow("node", node_id, sql, params, datapacket, "node_id");
        return actualId;
    }

    /**
     * append_emergency_call_ids
     *
     * @param node_id
     * @param datapacket
     */
    private String append_emergency_call_ids(String node_id, DataPacket datapacket)
    {
        String methodName = "append_emergency_call_ids: ";

        String sql = "SELECT * FROM emergency_call_ids WHERE node_id = ?";
        Object[] params = {node_id};
        return appendRow("emergency_call_ids", node_id, sql, params, datapacket, "emergency_id");
    }

    /**
     * append_ccs_user
     *
     * @param sid
     * @param datapacket
     * @return The actual ID of the ccs_user that was copied.
     */
    private String append_ccs_user(String sid, DataPacket datapacket)
    {
        String methodName = "append_cs_user: ";

        String sql = "SELECT * FROM ccs_users WHERE sid = ?";
        Object[] params = {sid};
        String actualId = appendRow("ccs_users", sid, sql, params, datapacket, "user_id");
        return actualId;

    }

    /**
     * This returns an ArrayList of contact-set ID's
     *
     * @param sid
     * @param datapacket
     */
    private ArrayList append_contact_set(String sid, DataPacket datapacket)
    {
        String methodName = "append_contact_set: ";

        String sql = "SELECT * FROM contact_set WHERE sid = ?";
        Object[] params = {sid};
        ArrayList actualIdArray = appendRows("contact_set", sid, sql, params, datapacket, "csid");
        return actualIdArray;
    }

    /**
     * append_public_address
     *
     * @param csid
     * @param datapacket
     */
    private String append_public_address(String csid, DataPacket datapacket)
    {
        String methodName = "append_public_address: ";

        String sql = "SELECT * FROM public_address WHERE csid = ?";
        Object[] params = {csid};
        String actualId = appendRow("public_address", csid, sql, params, datapacket, "public_address_id");
        return actualId;
    }

    /**
     * append_contact
     *
     * @param csid
     * @param datapacket
     */
    private String append_contact(String csid, DataPacket datapacket)
    {
        String methodName = "append_contact: ";

        // Only permanent contacts are copied. replacePacketData keeps the non-permanent ones
        // itself.
        String sql = "SELECT * FROM contact WHERE csid = ? AND permanent = 't'";
        Object[] params = {csid};
        String actualId = appendRow("contact", csid, sql, params, datapacket, "contact_id");

        // In this case, the CSID is the ID that we copied. The actual contact_id
        // is returned not the actual CSID.
        return actualId;
    }

    /**
     * append_acp. Parse out the acp_id and return it. This will effect the
     * extension elements.
     *
     * @param sid
     * @param datapacket
     * @return The actual ID of the acp that was copied.
     */
    private String append_acp(String sid, DataPacket datapacket)
    {
        String methodName = "append_acp: ";

        String sql = "SELECT * FROM acp WHERE sid = ?";
        Object[] params = {sid};
        String actualId = appendRow("acp", sid, sql, params, datapacket, "acp_id");
        return actualId;
    }

    /**
     * append_trusted_host
     *
     * @param node_id
     * @param datapacket
     */
    private String append_trusted_host(String node_id, DataPacket datapacket)
    {
        String methodName = "append_trusted_host: ";

        String sql = "SELECT * FROM trusted_host WHERE node_id = ?";
        Object[] params = {node_id};
        String actualId = appendRow("trusted_host", node_id, sql, params, datapacket, "trusted_id");
        return actualId;
    }

    /**
     * append_access_control_list
     *
     * @param sid
     * @param datapacket
     */
    private String append_access_control_list(String sid, DataPacket datapacket)
    {
        String methodName = "append_access_control_list: ";

        String sql = "SELECT * FROM access_control_list WHERE sid = ?";
        Object[] params = {sid};
        String actualId = appendRow("access_control_list", sid, sql, params, datapacket, "id");
        return actualId;
    }

    private String append_location_info(String node_id, DataPacket datapacket)
    {
        String methodName = "append_location_info: ";

        String sql = "SELECT * FROM location_info WHERE node_id = ?";
        Object[] params = {node_id};
        String actualId = appendRow("location_info", node_id, sql, params, datapacket, "node_id");
        return actualId;
    }

    /**
     * append_ccs_user_memo
     *
     * @param user_id
     * @param datapacket
     */
    private String append_ccs_user_memo(String user_id, DataPacket datapacket)
    {
        String methodName = "append_ccs_user_memo: ";

        String sql = "SELECT * FROM ccs_user_memo WHERE user_id = ?";
        Object[] params = {user_id};
        String id = appendRow("ccs_user_memo", user_id, sql, params, datapacket, "memo_id");
        return id;
    }

    /**
     * append_buddy_list
     *
     * @param id
     * @param datapacket
     */
    private String append_buddy_list(String id, DataPacket datapacket)
    {
        String methodName = "append_buddy_list: ";

        String sql = "SELECT * FROM buddy_list WHERE user_id = ?";
        Object[] params = {id};
        String index = "buddy_list_name";
        String actualId = appendRow("buddy_list", id, sql, params, datapacket, index);
        // buddy_list_name is being returned from appendRow( ...)
        return actualId;
    }

    /**
     * append_buddy_list_group
     *
     * @param id
     * @param datapacket
     */
    private String append_buddy_list_group(String id, DataPacket datapacket)
    {
        String methodName = "append_buddy_list_group: ";

        String sql = "SELECT * FROM buddy_list_group WHERE buddy_list_name = ?";
        Object[] params = {id};
        String actualId = appendRow("buddy_list_group", id, sql, params, datapacket, null);
        return actualId;
    }

    private String append_buddy_list_detail(String id, DataPacket datapacket)
    {
        String methodName = "append_buddy_list_detail: ";

        String sql = "SELECT * FROM buddy_list_detail WHERE buddy_list_name = ?";
        Object[] params = {id};
        String actualId = appendRow("buddy_list_detail", id, sql, params, datapacket, null);
        return actualId;
    }

    private String append_away_messages(String id, DataPacket datapacket)
    {
        String methodName = "append_away_messages: ";

        String sql = "SELECT * FROM away_messages WHERE user_id = ?";
        Object[] params = {id};
        String actualId = appendRow("away_messages", id, sql, params, datapacket, null);
        return actualId;
    }

    private String append_buddy_list_manager(String id, DataPacket datapacket)
    {
        String methodName = "append_buddy_list_manager: ";

        String sql = "SELECT * FROM buddy_list_manager WHERE buddy_list_name = ?";
        Object[] params = {id};
        String actualId = appendRow("buddy_list_manager", id, sql, params, datapacket, null);
        return actualId;
    }

    private String append_buddy_phone(String id, DataPacket datapacket)
    {
        String methodName = "append_buddy_phone: ";

        String sql = "SELECT * FROM buddy_phone WHERE buddy_list_name = ?";
        Object[] params = {id};
        String actualId = appendRow("buddy_phone", id, sql, params, datapacket, null);
        return actualId;
    }

    private String append_users_device(String id, DataPacket datapacket)
    {
        String methodName = "append_users_device: ";

        String sql = "SELECT * FROM users_device WHERE user_id = ?";
        Object[] params = {id};
        String actualId = appendRow("users_device", id, sql, params, datapacket, "device_id");
        return actualId;
    }

    private String append_users_device_data(String id, DataPacket datapacket)
    {
        String methodName = "append_users_device_data: ";

        // Device data is selected through users_device by user id and recorded under the user id.
        String sql = "SELECT * FROM users_device_data WHERE device_id IN (SELECT device_id FROM users_device WHERE user_id= ?)";
        Object[] params = {id};
        String actualId = appendRow("users_device_data", id, sql, params, datapacket, null);
        return actualId;
    }

    private String append_one_touch_dial(String id, DataPacket datapacket)
    {
        String methodName = "append_one_touch_dial: ";

        String sql = "SELECT * FROM one_touch_dial WHERE user_id = ?";
        Object[] params = {id};
        String actualId = appendRow("one_touch_dial", id, sql, params, datapacket, null);
        return actualId;
    }

    private String append_ringer_set(String id, DataPacket datapacket)
    {
        String methodName = "append_ringer_set: ";

        String sql = "SELECT * FROM ringer_set WHERE user_id = ?";
        Object[] params = {id};
        String actualId = appendRow("ringer_set", id, sql, params, datapacket, null);
        return actualId;
    }

    private String append_user_terminal_setup(String id, DataPacket datapacket)
    {
        String methodName = "append_user_terminal_setup: ";

        String sql = "SELECT * FROM user_terminal_setup WHERE user_id = ?";
        Object[] params = {id};
        String actualId = appendRow("user_terminal_setup", id, sql, params, datapacket, null);
        return actualId;
    }

    private String append_users_device_log(String id, DataPacket datapacket)
    {
        String methodName = "append_users_device_log: ";

        String sql = "SELECT * FROM users_device_log WHERE user_id = ?";
        Object[] params = {id};
        String actualId = appendRow("users_device_log", id, sql, params, datapacket, null);
        return actualId;
    }

    private String append_ccs_user_pref(String id, DataPacket datapacket)
    {
        String methodName = "append_ccs_user_pref: ";

        String sql = "SELECT * FROM ccs_user_pref WHERE user_id = ?";
        Object[] params = {id};
        String actualId = appendRow("ccs_user_pref", id, sql, params, datapacket, null);
        return actualId;
    }


    /**
     * @param id the 'sid'
     * @param datapacket
     * @param toDpId the ID the rows are recorded under in the datapacket
     */
    private String append_extension(String id,
                                    DataPacket datapacket,
                                    String toDpId)
    {
        String methodName = "append_extension: ";

        // The parameter 'id' is the 'sid'
        String sql = "SELECT * FROM extension WHERE sid = ?";
        Object[] params = {id};
        String actualId = appendRow("extension", toDpId, sql, params, datapacket, null);

        return actualId;
    }

    private String append_identity(String id, DataPacket datapacket)
    {
        String methodName = "append_identity: ";

        // The parameter 'id' is the 'sid'
        String sql = "SELECT * FROM identity WHERE sid = ?";
        Object[] params = {id};
        String actualId = appendRow("identity", id, sql, params, datapacket, "pidentity");
        return actualId;
    }

    private String append_adjunct_system(String id, DataPacket datapacket)
    {
        String methodName = "append_adjunct_system: ";

        String sql = "SELECT * FROM adjunct_system WHERE sid = ?";
        Object[] params = {id};
        String actualId = appendRow("adjunct_system", id, sql, params, datapacket, "name");
        return actualId;
    }

    private String append_adjunct_server(String id, DataPacket datapacket)
    {
        String methodName = "append_adjunct_server: ";

        String sql = "SELECT * FROM adjunct_server WHERE sid = ?";
        Object[] params = {id};
        String actualId = appendRow("adjunct_server", id, sql, params, datapacket, "name");
        return actualId;
    }

    private String append_address_map(String csid, DataPacket datapacket)
    {
        String methodName = "append_address_map: ";

        String sql = "SELECT * FROM address_map WHERE csid = ?";
        Object[] params = {csid};
        String actualId = appendRow("address_map", csid, sql, params, datapacket, "map_id");
        return actualId;
    }

    private String append_prefix_map(String id, DataPacket datapacket)
    {
        String methodName = "append_prefix_map: ";

        String sql = "SELECT * FROM prefix_map WHERE csid = ?";
        Object[] params = {id};
        String actualId = appendRow("prefix_map", id, sql, params, datapacket, "prefix_id" );
        return actualId;
    }

    private String append_sip_event_aggregator(String id, DataPacket datapacket)
    {
        String methodName = "append_sip_event_aggregator: ";

        String sql = "SELECT * FROM sip_event_aggregator WHERE sid = ?";
        Object[] params = {id};
        String actualId = appendRow("sip_event_aggregator", id, sql, params, datapacket, "name");
        return actualId;
    }


    private String append_survivable_call_processor_users(String user_id, DataPacket datapacket)
    {
        String methodName = "append_survivable_call_processor_users: ";

        String sql = "SELECT * FROM survivable_call_processor_users WHERE user_id = ?";
        Object[] params = {user_id};
        String actualId = appendRow("survivable_call_processor_users", user_id, sql, params, datapacket, "user_id");
        return actualId;
    }

    private String append_nodes_to_filter(String node_id, DataPacket datapacket)
    {
        String methodName = "append_nodes_to_filter: ";

        String sql = "SELECT * FROM nodes_to_filter WHERE node_id = ?";
        Object[] params = {node_id};
        String actualId = appendRow("nodes_to_filter", node_id, sql, params, datapacket, "node_id");
        return actualId;
    }

    /**
     * @param node_id
     * @return true if the node table has a row for node_id
     */
    private boolean nodeIDExists(String node_id)
    {
        String methodName = "nodeIDExists: ";
        
        String sql = "SELECT COUNT(*) FROM node WHERE node_id = ?";
        Object[] params = {node_id};

        int count = 0;

        try {
            count = queryForInt(methodName, sql, params, false);
        } catch( EmptyResultDataAccessException erdae ) {
            count = 0;
        }

        // An empty result counts as zero, meaning the node does not exist.
        if( count != 0)
            return true;
        return false;
    }

    /**
     * Saves the non-permanent (registered) contacts of the subscriber.
     *
     * @param sid
     */
    public void saveRegisteredContacts(String sid)
    {
        String methodName = "saveRegisteredContacts: ";

        String sql = "SELECT contact.* "
                   + "from contact_set, contact "
                   + "WHERE contact_set.sid = ? "
                   + "AND contact_set.csid = contact.csid "
                   + "AND contact.permanent = 'f'";

        Object[] params = {sid};
        mSavedRegisteredContacts = queryForList(methodName, sql, params);
    }

    /**
     * Inserts the contacts saved by saveRegisteredContacts() again.
     */
    public void restoreRegisteredContacts()
    {
        for (Iterator i = mSavedRegisteredContacts.iterator(); i.hasNext();) {
            LinkedHashMap r = (LinkedHashMap) i.next();

            insertDataFromRow("contact", r);
        } // for
    }


    /*
     * If the node exists, sets node_id on the rows of the listed tables
     * whose node_id is NULL.
     */

    private void restoreNulledNodeIDs(String node_id)
    {
        String methodName = "restoreNulledNodeIDs: ";

        String sql = "SELECT node_id FROM node WHERE node_id = ?";
        Object[] params = {node_id};
        int nodeID = -1;

        try {
            nodeID = queryForInt(methodName, sql, params);
        } catch( EmptyResultDataAccessException erdae ) {
            nodeID = -1;
        }

        // -1 means no node row. The query returns node_id itself, so when the node exists the
        // value is that id. The UPDATEs are not limited to one subscriber: every row of each table
        // whose node_id is NULL receives this node_id.
        if( nodeID != -1) {

            // Hardcoded list of tables.

            String[] tables = {
                "ccs_users",
                "acp",
                "trusted_host",
                "adjunct_system"
            };

            for( int i = 0; i < tables.length; i++) {
                sql = "UPDATE " + tables[i]
                      + " SET node_id = ? WHERE node_id IS NULL";
                params = new Object[]{node_id};
                update(methodName, sql, params);
            } // for

        } // if
    }

    /*
     * Fixes up a 'ccs_users' row: a node_id that is not in the node
     * table is removed from the row; otherwise the replica_extra row
     * for the sid is deleted. Rows of other tables are returned as they are.
     *
     * @param tablename
     * @param row
     */

    private LinkedHashMap fixupRow(String tablename, LinkedHashMap row )
    {
        String methodName = "fixupRow: ";
        
        // Only ccs_users rows are ever changed. Every other row comes back as the same object.
        if( !"ccs_users".equals(tablename) ) {
            // Nothing to be done, let the caller insert
            // the row.
            return row;
        }

        // Deal with the node_id field

        String node_id = new StringBuffer("").append(row.get("node_id")).toString();

        // node_id was turned into a string with StringBuffer.append, so a missing key or a null
        // value reads as "null". For example, {sid=7, node_id=null} skips the lookup and takes the
        // else branch. {sid=7, node_id=12} with no node 12 loses its node_id key. The row map is
        // changed in place.
        if( !"null".equals(node_id)
                    && !nodeIDExists(node_id) ) {

            // The node does not exist. Remove the
            // node_id from the row to insert into
            // the database.

            row.remove("node_id");
        }
        else {

            // The node_id is null or exists in the node table,
            // so delete the row for the id in the replica_extra table.

            String sql = "DELETE FROM replica_extra WHERE packet_type = ? AND id = ?";
            String sid = new StringBuffer("").append(row.get("sid")).toString();
            Object[] params = {mPacketType, sid};
            // This deletes only the replica_extra row of this packet type whose id equals the
            // row's sid, again read as a string.
            update(methodName, sql, params);
        }
        return row;
    }

    /**
     * fixupVisitingUser( DataPacket )
     *
     *... Parse the datapacket data and create a new one.
     *
     * @param aDataPacket
     * @return the fixed-up datapacket
     */

    private DataPacket
            fixupVisitingUser(DataPacket aDataPacket )
    {

        // Data-Packet that can be inserted into the database using
        // the superclass.

        DataPacket fixedupDataPacket = new DataPacket( aDataPacket.getPacketType(),
                                                aDataPacket.getMessageType());

        // Add any attributes to the new datapacket.
        fixedupDataPacket.addAttributes(aDataPacket.getProps());


        ArrayList contents = aDataPacket.getContents();

        for (int i = 0; i < contents.size(); i++) {

            LinkedHashMap tableNameAndRow = (LinkedHashMap) contents.get(i);
            // Each content entry is a map holding one table name and its row. Only its first key
            // is read.
            String tableName = (String) tableNameAndRow.keySet().iterator().next();
            LinkedHashMap row = (LinkedHashMap) tableNameAndRow.get(tableName);

            /*--------------------------------------------------------------------
             * Fix up the row in place; rows needing no change come back as they are.
             */

            row = fixupRow( tableName, row);

            /*--------------------------------------------------------------------*/
            fixedupDataPacket.addRow(tableName, row);

        } // for
        // The new packet keeps the packet type, message type and attributes of the original.
        return fixedupDataPacket;
    } // fixupVisitingUser

    /**
     * Given the contact-set DataPacket, saves in a Set a list of contact-set ID's.
     * This saved list of ID's is used to determine if other tables should
     * be inserted into the database.
     *
     * From datapacket, we save two lists. A set of contact-set ID's and a set
     * of public-address ID's.
     *
     * @param packet
     */

    protected void saveContactSetIdsAndPublicAddressIds(DataPacket packet )
    {
        // The set consists of ID's
        _savedContactSetIds.clear();

        // The set consists of ID's
        _savedPublicAddressIds.clear();

        List namedRows = packet.getContents();

        for (int i = 0; i < namedRows.size(); i++) {
            Map namedRow = (Map) namedRows.get(i);
            if( namedRow.keySet().contains("contact_set")) {
                Map contactset = (Map) namedRow.get("contact_set");
                String type = (String) contactset.get("cs_type");
                Integer csid = (Integer) contactset.get("csid");

                // Home contact sets are saved only on a HOME node, and routing ones only on an
                // EDGE node. Any other set is dropped unless a prefix_map or address_map row adds
                // the same csid.
                if( "home".equals(type) && mNodeType == HOME) {
                    _savedContactSetIds.add(csid);
                }
                else if( "routing".equals(type) && mNodeType == EDGE ) {

                    // Save the routing contact set ID, so the prefix map
                    // rows that reference it are kept too.
                    
                    _savedContactSetIds.add(csid);
                }
                else {
                    sLogger.warn( mNodeType
                                    + " NOT SAVING contact-set, type=" + type
                                    + ",csid=" + csid
                                    + ", unless it turns out to have a prefix map." );
                }
            } // contact_set
            else if (namedRow.keySet().contains("prefix_map") &&
                      mNodeType == EDGE && 
                      _savedSubscriberTypename.equals("subnode")) { // prefix map

                // On an edge node, for a subnode subscriber, the csid of each prefix_map row is
                // saved. This keeps the contact set it points to whatever its type. Row order does
                // not matter, because shouldRetain is asked only after this scan ends.
                Map prefixMap = (Map) namedRow.get("prefix_map");
                Integer csid = (Integer) prefixMap.get("csid");

                _savedContactSetIds.add(csid);
                
            } // prefix_map
            else if (namedRow.keySet().contains("address_map") &&
                      mNodeType == EDGE && 
                      _savedNodeType.equals("edge")) {
                
                // On an edge node whose packet node row has type 'edge', each address_map row's
                // csid is saved in the same way.
                Map addressMap = (Map) namedRow.get("address_map");
                Integer csid = (Integer) addressMap.get("csid");
                
                _savedContactSetIds.add(csid);
            } // address map

        } // for


        // Rescan the packet looking for public addresses. Grab their ID's for later use.

        for (int i = 0; i < namedRows.size(); i++) {
            // This needs a second pass. A public_address row that comes before its contact_set row
            // in the packet would be missed if its csid were checked during the first pass.
            Map namedRow = (Map) namedRows.get(i);
            if( namedRow.keySet().contains("public_address")) {
                Map publicaddress = (Map) namedRow.get("public_address");
                Integer csid = (Integer) publicaddress.get("csid");
                Integer paid = (Integer) publicaddress.get("public_address_id");

                if( _savedContactSetIds.contains(csid)) {
                    
                    // IDs are compared as Integer values, so the packet must hold csid and
                    // public_address_id as Integer, or the casts above fail.
                    _savedPublicAddressIds.add(paid);
                }
            }
        }
    }
    
    protected void saveNodeType(DataPacket datapacket) {

        _savedNodeType = "";
        
        ArrayList contents = datapacket.getContents();

        for (int i = 0; i < contents.size(); i++) {

            LinkedHashMap tablenameAndRow = (LinkedHashMap) contents.get(i);

            String tablename = (String) tablenameAndRow.keySet().iterator().next();

            if ("node".equals(tablename)) {

                LinkedHashMap row = (LinkedHashMap) tablenameAndRow.get(tablename);
                
                // Only the first node row counts. With none, _savedNodeType stays empty and the
                // address_map rule never applies.
                _savedNodeType = (String)row.get("node_type");
                                
                break;

            }
        }
    } 

    /**
     * Saves the subscriber type from the subscriber table.
     * @param packet_
     */
    protected void saveSubscriberType( DataPacket packet_ ) {

        _savedSubscriberTypename = "";

        ArrayList contents = packet_.getContents();

        for (int i = 0; i < contents.size(); i++) {

            LinkedHashMap tablenameAndRow = (LinkedHashMap) contents.get(i);

            String tablename = (String) tablenameAndRow.keySet().iterator().next();

            // Take the s_type of the subscriber row

            if ("subscriber".equals(tablename)) {

                LinkedHashMap row = (LinkedHashMap) tablenameAndRow.get(tablename);

                // Only the first subscriber row counts. With none, the type stays empty and
                // fixupContactSet returns the packet unfiltered.
                _savedSubscriberTypename = (String)row.get("s_type");

                break;

            } // subscriber
        }

    } // saveSubscriberType


    public void setJdbcTemplate( JdbcTemplate template_ ) {
        String methodName = "setJdbcTemplate: ";

        super.setJdbcTemplate(template_);

        // Set the node-type-name.

        JdbcTemplate template = getJdbcTemplate();
        
        // This resets first, so a null template or a missing parameter leaves UNKNOWN instead of
        // the previous value.
        mNodeType = UNKNOWN;
        
        if( template != null ) {
            String nodeTypeName = getReplicaParam("node_type", true);

            // A null node_type lands in the catch and leaves UNKNOWN, with no warning logged.
            try {

                if( nodeTypeName.equals("edge") ) {
                    mNodeType = EDGE;
                    
                }
                else if( nodeTypeName.equals("home") || nodeTypeName.equals("home/edge") ) {
                    // 'home/edge' is treated as HOME.
                    mNodeType = HOME;
                    
                }
                else if( nodeTypeName.equals("master") ) {
                    mNodeType = MASTER;
                    
                }
                else {
                    sLogger.warn( methodName + "Unknown node-type-name=[" + nodeTypeName + "]" );
                }

            } catch( NullPointerException x_ ) {}
        }
        
        // This logs the numeric type, from 0 (UNKNOWN) to 3 (HOME).
        sLogger.debug(methodName + "node-nodeTypeName=[" + mNodeType + "]" );
        
    }

    /**
     * Gets a count from the 'extension' table. Extension's with
     * a null sid and having a particular extension all get deleted.
     *
     * @param extension_
     */
    protected void deleteUnassignedExtension( String extension_ ) {

        String methodName = "deleteUnassignedExtension: ";

        String sql =  "SELECT count(*) FROM extension WHERE sid IS NULL AND extension = ?";
        Object[] params = {extension_ };
        int count = queryForInt(methodName, sql, params);

        if( count > 0 ) {
            sql = "DELETE FROM extension WHERE sid IS NULL AND extension = ?";
            update(methodName, sql, params);
        }

    } // deleteUnassignedExtension


    /**
     * Tests to see if the row should be inserted, from the node type and
     * the saved contact-set and public-address ID's.
     *
     * @param tablename_
     * @param row_
     * @return boolean
     */
    protected boolean shouldRetain( String tablename_, Map row_ ) {

        // The result depends on the ID sets filled by saveContactSetIdsAndPublicAddressIds, so
        // that method must run on the same packet first, as fixupContactSet does. contact_set,
        // public_address, address_map and contact rows are kept only when their csid is a saved
        // contact-set ID.
        boolean result = false;

        // A master keeps every row, so this test comes first. For an extension row it
        // also deletes any unassigned extension (sid NULL) with the same value before the row is
        // inserted.
        if ( mNodeType == MASTER ) {
            if( "extension".equals(tablename_)) {
                // Delete any unassigned extension with the same value
                
                deleteUnassignedExtension( (String) row_.get("extension") );
            }
            
            result = true;
            
        } else if ("subscriber".equals(tablename_) ||
                    "node".equals(tablename_) ||
                    "prefix_map".equals(tablename_)  ||
                    "trusted_host".equals(tablename_) ) {

            // subscriber, node, prefix_map and trusted_host rows are kept on every node type.
            result = true;
            
        } else if ( "contact_set".equals(tablename_) ||
                      "public_address".equals(tablename_) ||
                      "address_map".equals(tablename_) ||
                      "contact".equals(tablename_) ) {

            /* Kept only if the csid is one of the saved contact-sets. */
            
            result = _savedContactSetIds.contains((Integer) row_.get("csid"));
            
        }
        else if ("extension".equals(tablename_)) {

            switch (mNodeType) {
                
            	case HOME:
                    
                    /*
                     * It must have a paid in the _savedPublicAddressIds list.
                     * If the paid is not in that list reject the extension.
                     */
                	
                    Integer paid = (Integer) row_.get("paid");
                    
                    // A home node keeps an extension only if its paid is a saved public-address
                    // ID, which needs that address's csid to be saved. Example: csid 10 is saved
                    // and public address 55 belongs to csid 10, so an extension with paid 55 is
                    // kept and one with paid 56 is dropped.
                    result = _savedPublicAddressIds.contains(paid);

                    break;

                case EDGE:
                     
            		/*
            		 * Extensions are not kept on an edge node.
                     */
            
            		result = false;
                    
                    break;
                    
                default :
                    
                    // MASTER returned above, so this case covers UNKNOWN only.
                    result  = true;
                    
            }
        } else if ("access_control_list".equals(tablename_) && "subnode".equals(_savedSubscriberTypename)) {
            // A subnode keeps its access_control_list rows even on an edge node, where the branch
            // below would drop them.
            result = true;
            
        } else {
            // Any other table is dropped on an edge node and kept on home and unknown nodes.
            result = (mNodeType != EDGE);
            
        } // if

        return result;
        
    } // shouldRetain

    
    /**
     * fixupPrefixMap
     *
     * For a 'subnode' subscriber on a home node, returns a copy of the
     * packet without its prefix_map rows; otherwise the packet is
     * returned unchanged.
     *
     * @param packet_
     * @return the fixed-up datapacket
     */

    private DataPacket fixupPrefixMap(DataPacket packet_) {

        if( "subnode".equals(_savedSubscriberTypename) && mNodeType == HOME ) {
            DataPacket fixedupPacket = new DataPacket( packet_.getPacketType(), packet_.getMessageType());

            // Add any attributes to the replacement datapacket.
            fixedupPacket.addAttributes(packet_.getProps());

            ArrayList contents = packet_.getContents();

            for (int i = 0; i < contents.size(); i++) {

                LinkedHashMap tablenameAndRow = (LinkedHashMap) contents.get(i);

                String tablename = (String) tablenameAndRow.keySet().iterator().next();

                LinkedHashMap row = (LinkedHashMap) tablenameAndRow.get(tablename);

                // Every row except prefix_map is copied over in its original order.
                if( !"prefix_map".equals(tablename)) {
                    fixedupPacket.addRow(tablename, row);
                }
            } // for

            return fixedupPacket;

        } else {
            // No change to the datapacket.
            return packet_;
        }

    } // fixupPrefixMap

    /**
     * fixupContactSet
     *
     * For the subscriber types 'home', 'home-adjunct', 'branch', 'siptrunk'
     * and 'subnode', returns a new datapacket holding only the rows that
     * shouldRetain() accepts. For any other type the packet is returned
     * unchanged.
     */

    private DataPacket fixupContactSet(DataPacket packet_) {

        if( !"home".equals(_savedSubscriberTypename)
                    && !"home-adjunct".equals(_savedSubscriberTypename)
                    && !"branch".equals(_savedSubscriberTypename)
                    && !"siptrunk".equals(_savedSubscriberTypename)
                    && !"subnode".equals(_savedSubscriberTypename) ) {

            // Unknown subscriber type, don't know what to make of it.

            sLogger.warn( "Unknown subscriber type=[" + _savedSubscriberTypename + "]" );
            // With an unknown or empty subscriber type, no row is filtered and the saved ID sets
            // are not rebuilt.
            return packet_;
        }

        // Extract the contact-set ID's and save them.

        saveContactSetIdsAndPublicAddressIds(packet_);

        /*------------------------------------------------------------*/

        DataPacket fixedupContactSet = new DataPacket( packet_.getPacketType(), packet_.getMessageType());

        // Add any attributes to the new datapacket.
        fixedupContactSet.addAttributes(packet_.getProps());

        ArrayList contents = packet_.getContents();

        for (int i = 0; i < contents.size(); i++) {

            LinkedHashMap tablenameAndRow = (LinkedHashMap) contents.get(i);

            String tablename = (String) tablenameAndRow.keySet().iterator().next();

            LinkedHashMap row = (LinkedHashMap) tablenameAndRow.get(tablename);

            // On a master, shouldRetain may delete unassigned extensions while filtering.
            if (shouldRetain(tablename, row)) {

                fixedupContactSet.addRow(tablename, row);
            }
        } // for

        return fixedupContactSet;

    } // fixupContactSet
    
    /**
     * @param subscriberId
     * @param dp
     */

    public void fillDataPacket(String subscriberId, DataPacket dp)
    {

        String sid = append_subscriber(subscriberId, dp);
        // The node row is looked up with the subscriber id as node_id. The id returned here feeds
        // emergency_call_ids, location_info, trusted_host and nodes_to_filter.
        String node_id = append_node(subscriberId, dp);
        append_emergency_call_ids(node_id, dp);
        String user_id = append_ccs_user(sid, dp);
        ArrayList csidArray = append_contact_set(sid, dp);

        for( int i = 0; i < csidArray.size(); i++ ) {
            // Each contact-set ID drives its own public_address, contact, address_map and
            // prefix_map rows.
            String csid = (String)csidArray.get(i);
            append_public_address(csid, dp);
            append_contact(csid,dp);
            append_address_map(csid, dp);
            append_prefix_map(csid, dp);
        }

        append_location_info(node_id, dp);
        append_ccs_user_memo(user_id, dp);
        // buddy_list returns buddy_list_name, which is the key for the group, detail, manager and
        // phone rows below.
        String bl_name = append_buddy_list(user_id, dp);
        append_buddy_list_group(bl_name, dp);
        append_buddy_list_detail(bl_name, dp);
        append_away_messages(user_id, dp);
        append_buddy_list_manager(bl_name, dp);
        append_buddy_phone(bl_name, dp);
        append_users_device(user_id, dp);
        append_users_device_data(user_id, dp);
        append_one_touch_dial(user_id, dp);
        append_ringer_set(user_id, dp);
        append_user_terminal_setup(user_id, dp);
        append_users_device_log(user_id, dp);
        append_ccs_user_pref(user_id, dp);
        String acpId = append_acp(sid, dp);
        append_trusted_host(node_id, dp);
        append_access_control_list(sid, dp);
        // Extension rows are selected by sid but recorded in the packet under the acp id returned
        // above, so append_acp must run first.
        append_extension(sid, dp, acpId);
        append_identity(sid, dp);
        append_adjunct_system(sid, dp);
        append_adjunct_server(sid, dp);

        append_sip_event_aggregator(sid, dp);
        append_survivable_call_processor_users(user_id, dp);
        append_nodes_to_filter(node_id, dp);
        return;

    }

    // ====================================================================================
    
    /**
     * deleteUnversionedItems
     *
     * Deletes the data of every subscriber that has no local_version entry.
     */
    protected void deleteUnversionedItems()
    {
        String methodName = "deleteUnversionedItems: ";

        String sql = "SELECT id FROM local_version WHERE packet_type = ?";
        Object[] params = {mPacketType};
        List idList = queryForList(methodName, sql, params);

        /* Build a Set of the 'id's of all of the items in the version table. */

        HashSet verIdList = new HashSet();

        for (Iterator i = idList.iterator(); i.hasNext();) {

            LinkedHashMap hashMap = (LinkedHashMap) i.next();
            // Both id sets are compared as strings, so an Integer 42 from one query matches "42"
            // from the other.
            String sid = new StringBuffer("").append(
                    hashMap.get("id")).toString();
            verIdList.add(sid);
        }

        // Get the 'sid's from the 'subscriber' table.

        sql = "SELECT sid FROM subscriber";
        List subsIdList = queryForList(methodName, sql);

        int deletedCount = 0;

        for (Iterator i = subsIdList.iterator(); i.hasNext();) {
            LinkedHashMap r = (LinkedHashMap) i.next();
            String sid = new StringBuffer("").append(r.get("sid")).toString();

            if (!verIdList.contains(sid)) {

                /* The version table doesn't know anything about 'sid',
                 * so delete the information for the 'sid'.
                 */

                deleteSubscriberPacketData(sid);

                deletedCount++;
            }

        }

        if( sLogger.isDebugEnabled() ) {
            sLogger.debug(methodName + "deleted-count=" + deletedCount );
        }
    }

    /**
     * deleteRemovedItems
     *
     */
    public void deleteRemovedItems()
    {
        String methodName = "deleteRemovedItems: ";

        /* Get the id's whose master_version is -2 and delete their data. */

        String sql = "SELECT id FROM replica_version WHERE packet_type = ? AND master_version = -2";
        // Ids at -2 in replica_version and at -1 in master_version are the removal markers
        // clearMasterVersionById sets. deleteRemovedVersions deletes those markers, so it must run
        // after this method. An id in both lists is deleted and counted twice.
        Object[] params = {mPacketType};
        List idList = queryForList(methodName, sql, params);

        int deletedCount = 0;

        for (Iterator i = idList.iterator(); i.hasNext();) {

            LinkedHashMap hashMap = (LinkedHashMap) i.next();

            String sid = new StringBuffer("").append(hashMap.get("id")).toString();

            deleteSubscriberPacketData(sid);

            deletedCount++;
        }

        // Get the Removed 'id's from the master_version that have a value
        // of -1 and delete them from the local database.

        sql = "SELECT id FROM master_version WHERE packet_type = ? AND version = -1";
        params = new Object[]{mPacketType};
        idList = queryForList(methodName, sql, params);

        for (Iterator i = idList.iterator(); i.hasNext();) {

            LinkedHashMap hashMap = (LinkedHashMap) i.next();

            String sid = new StringBuffer("").append(hashMap.get("id")).toString();

            deleteSubscriberPacketData(sid);

            deletedCount++;
        }

        if( sLogger.isDebugEnabled() ) {
            sLogger.debug(methodName + "deleted-count=" + deletedCount );
        }
    }

    /**
     * @param replicaId
     */
    public void deleteRemovedVersions(int replicaId)
    {
        String methodName = "deleteRemovedVersions: ";

        String sql = "DELETE FROM replica_version WHERE master_version = -2 AND packet_type = ?";
        Object[] params = {mPacketType};
        update(methodName, sql, params);

        // This reuses the single packet_type parameter of the previous statement.
        sql = "DELETE FROM master_version WHERE version = -1 AND packet_type = ?";
        update(methodName, sql, params);

    }

    /**
     * clearMasterVersion
     */
    public void clearMasterVersion()
    {
        String methodName = "clearMasterVersion: ";
        // Set master_version to -1 for every replica version of this
        // packet_type that is not in the replica_extra table.

        String sql = "UPDATE replica_version SET master_version = -1 "
                   + "WHERE packet_type = ? "
                   + "AND id "
                   + "NOT IN (SELECT id FROM replica_extra WHERE packet_type = ?)";

        // packet_type appears twice, once for replica_version and once for the replica_extra
        // subquery.
        Object[] params = {mPacketType, mPacketType};
        update(methodName, sql, params);
    }

    /**
     * clearMasterVersionById
     *
     * @param id
     */
    public void clearMasterVersionById(String id)
    {

        /* Set the value to '-2' if it has a '-1' already, unless the id
         * is in the 'replica_extra' table.
         */

        String methodName = "clearMasterVersionById: ";

        // This statement must run before the next one. Here a row at -1 moves to -2, and the next
        // statement then skips it. In the other order, a row at 5 would go to -1 and then straight
        // to -2 in one call. In this order, 5 becomes -1 on the first call and -2 on the second.
        String sql = "UPDATE replica_version SET master_version = -2 "
                   + "WHERE packet_type = ? AND id = ? AND master_version = -1 "
                   + "AND id NOT IN (SELECT id FROM replica_extra WHERE packet_type = ?)";

        Object[] params = {mPacketType, id, mPacketType};
        update(methodName, sql, params);

        /*--------------------------------------------------------------*/

        /* Set any other value than '-2' to '-1' if its not in the replica_extra.
         */

        sql =
            "UPDATE replica_version SET master_version = -1 "
            + "WHERE packet_type = ? AND id = ? AND master_version <> -2 "
            + "AND id NOT IN (SELECT id FROM replica_extra WHERE packet_type = ?)";

        // The master_version <> -2 test skips rows the previous statement just set to -2, so each
        // call moves a row one step at most. Rows whose id is listed in replica_extra for this
        // packet type are never changed.
        params = new Object[]{mPacketType, id, mPacketType};
        update(methodName, sql, params);

        /*--------------------------------------------------------------*/

        /* Mark the master_version entry as removed (-1),
         * if it is not in the 'replica_extra' table.
         */

        sql = "UPDATE master_version SET version = -1 "
            + "WHERE packet_type = ? AND id = ? "
            + "AND id NOT IN (SELECT id FROM replica_extra WHERE packet_type = ?)";
        // This reuses the params of the previous statement, since the placeholders come in the
        // same order: packet_type, id, packet_type. The version becomes -1 whatever its current
        // value, unless the id is in replica_extra.
        update(methodName, sql, params);
    }

    /**
     * delete contact for all contact sets for sid
     *
     * @param sid
     */
    private void deleteContact(String sid)
    {
        String methodName = "deleteContact: ";

        String sql =
            "DELETE FROM contact WHERE contact.csid IN "
            + "(SELECT csid FROM contact_set WHERE sid = ?)";

        Object[] params = {sid};
        update(methodName, sql, params);
    }

    /**
     * delete all the public_address for all contact sets for sid
     *
     * @param sid
     */
    private void deletePublicAddress(String sid)
    {
        String methodName = "deletePublicAddress: ";

        String sql = "DELETE FROM public_address WHERE "
                   + "public_address.csid IN "
                   + "(SELECT csid FROM contact_set WHERE sid = ?)";

        Object[] params = {sid};
        update(methodName, sql, params);
    }

    /**
     * delete the address map entries for the sid
     *
     * @param sid
     */
    private void deleteAddressMap(String sid)
    {
        String methodName = "deleteAddressMap: ";

        String sql = "DELETE FROM address_map WHERE "
                   + "address_map.csid IN (SELECT csid FROM contact_set WHERE sid = ?)";

        Object[] params = {sid};

        update(methodName, sql, params);
    }

    /**
     * delete the buddy list info
     *
     * @param sid
     */
    private void deleteBuddyList(String sid)
    {
        String methodName = "deleteBuddyList: ";

        String sql =
            "DELETE FROM buddy_list "
            + "WHERE buddy_list.user_id IN "
            + "(SELECT user_id FROM ccs_users WHERE sid = ?)";

        Object[] params = {sid};

        update(methodName, sql, params);
    }

    /**
     * @param sid
     * @return the acp_id of the subscriber, or -1 if there is none
     */
    private int getAcpId(String sid)
    {
        String methodName = "getAcpId: ";

        String sql = "SELECT acp_id FROM acp WHERE sid = ?";

        // -1 is returned when the subscriber has no acp row.
        int id_int = -1;
        Object[] params = {sid};

        try {
            id_int = queryForInt(methodName, sql, params);
        } catch(EmptyResultDataAccessException emde) {
            id_int = -1;
        }

        return id_int;
    }
    
    /**
     * @param sid
     */
    private void deleteAcp(String sid)
    {

        String acpId = "";

        /*
         * Get the ACP of the sid; -1 means there is none.
         */

        int id_int = getAcpId(sid);

        if (id_int != -1) {

            acpId = "" + id_int;

            super.deleteFromTable("acp", "acp_id", acpId);
        }
    }

    /**
     * delete the subscriber data:
     * the extension table entries for the subscriber
     * the identity table entries
     * all contact sets along with public addresses, contacts and address maps
     * the buddy lists
     * the ccs_user for the subscriber
     * the access control list
     * the trusted hosts
     * the node
     * the subscriber
     *
     * @param sid
     */
    public void deleteSubscriber(String sid)
    {
        deleteFromTable("extension", "sid", sid);
        deleteFromTable("identity", "sid", sid);
        deleteFromTable("adjunct_system", "sid", sid);
        deleteFromTable("adjunct_server", "sid", sid);
        deleteFromTable("sip_event_aggregator", "sid", sid);

        // contact, public_address, address_map and prefix_map are found through contact_set by
        // subquery, so they must be deleted before contact_set below. Otherwise the subquery
        // matches nothing and these rows stay.
        deleteContact(sid);
        deletePublicAddress(sid);
        deleteAddressMap(sid);
        update("deleteSubscriber: ", "DELETE FROM prefix_map WHERE csid IN (SELECT csid FROM contact_set WHERE sid = ?)",
               new Object[]{sid});
        deleteFromTable("contact_set", "sid", sid);

        // deleteBuddyList, ccs_user_memo and survivable_call_processor_users are found through
        // ccs_users, so they must go before the ccs_users rows are deleted.
        deleteBuddyList(sid);
        update("deleteSubscriber: ", "DELETE FROM ccs_user_memo WHERE user_id IN (SELECT user_id FROM ccs_users WHERE sid = ?)",
               new Object[]{sid});
        update("deleteSubscriber: ", "DELETE FROM survivable_call_processor_users WHERE user_id IN "
               + "(SELECT user_id FROM ccs_users WHERE sid = ?)", new Object[]{sid});

        deleteFromTable("ccs_users", "sid", sid);
        deleteFromTable("access_control_list", "sid", sid);

        // trusted_host, emergency_call_ids, location_info and nodes_to_filter are matched on node_id
        // using the sid value, and node is matched on its sid column.
        deleteFromTable("trusted_host", "node_id", sid);
        deleteFromTable("emergency_call_ids", "node_id", sid);
        deleteFromTable("location_info", "node_id", sid);
        deleteFromTable("nodes_to_filter", "node_id", sid);

        // finally delete the node entry itself
        deleteFromTable("node", "sid", sid);

        // The subscriber row goes last, after every table that is selected by its sid.
        deleteFromTable("subscriber", "sid", sid);
    }

    /**
     * delete all items for subscriber in the replica
     *
     * @param sid
     */
    public void deleteSubscriberPacketData(String sid)
    {
        deleteImUser(sid);

        // deleteAcp looks up the acp by sid and deletes it by acp_id. It does nothing when
        // getAcpId returns -1.
        deleteAcp(sid);

        deleteSubscriber(sid);

    }

    /**
     * @param sid
     */
    public void removePacketData(String sid)
    {
        deleteSubscriberPacketData(sid);
    }

    /**
     * @param aMsg
     * @param sid
     */
    public void insertDataFromPacket(Message aMsg, String sid)
    {

        // fixupVisitingUser runs on every packet. For a ccs_users row whose node is null or
        // present, it deletes that sid's replica_extra row, even if fixupContactSet later drops
        // the row.
        DataPacket datapacket = (DataPacket)aMsg;
        
        // Parse the datapacket data and create a fixed-up one.
        //-----------------------------------------------------
        
        datapacket = fixupVisitingUser(datapacket);

        // saveSubscriberType and saveNodeType must run before fixupPrefixMap and fixupContactSet,
        // because both read _savedSubscriberTypename and _savedNodeType. They read the packet
        // after fixupVisitingUser, which changes only ccs_users rows.
        saveSubscriberType(datapacket);
        saveNodeType(datapacket);

        datapacket = fixupPrefixMap(datapacket);
        // fixupContactSet runs last. For a subnode on a home node, its filtering and ID saving
        // therefore see the packet without the prefix_map rows that fixupPrefixMap removed.
        datapacket = fixupContactSet(datapacket);

        super.insertDataFromPacket(datapacket, sid);
    }

    public void replacePacketData(String subscriberId,
                                                          StampedVersion stampedVersion,
            DataPacket dataPacket)
    {
        // save the registered contacts of the subscriber
        saveRegisteredContacts(subscriberId);

        // fillDataPacket copies only permanent contacts, so the non-permanent ones are read before
        // the replace and inserted again after it. saveRegisteredContacts must come first, because
        // restoreRegisteredContacts iterates a list that is null until then.
        super.replacePacketData(subscriberId, stampedVersion, dataPacket);

        // Get them back into the database
        restoreRegisteredContacts();

        // This runs after the replace and the contact restore. If a node row with this subscriber
        // id exists, every NULL node_id in the listed tables takes that id.
        restoreNulledNodeIDs(subscriberId);
    }

    
    /**
     * @param id
     * @return true if the id is in the update_set
     */
    public boolean isIdInUpdateSet(String id)
    {
        String methodName = "isIdInUpdateSet: ";

        // Only 'ppm' rows of update_set are counted, whatever mPacketType is.
        String sql =
            "SELECT count(*) FROM update_set "
            + "WHERE packet_type = 'ppm' AND packet_id = ? ";

        Object[] params = {id};

        int count = 0;

        try {
            count = queryForInt(methodName, sql, params);
        }catch(EmptyResultDataAccessException emde) {
            count = 0;
        }
        
        return count > 0;
    }

    /**
     * @param replicaId
     * @return the id/version rows for the replica
     */
    public List getIDVersionListByReplica(int replicaId)
    {
        String methodName = "getIDVersionListByReplica: ";
        // A replicaId of 0 or less drops every node_id filter, so versions for all subscribers,
        // conferences and adjuncts are returned.
        boolean legalId = replicaId > 0;
        String rid = new StringBuffer("").append(replicaId).toString();
        StringBuffer sql = new StringBuffer(
                " SELECT local_version.id, local_version.version, local_version.version_timestamp "
                + "FROM subscriber_node, local_version "
                + "WHERE local_version.packet_type = ? AND subscriber_node.sid = local_version.id ");
        if( legalId) {
            sql.append("AND subscriber_node.node_id = ? ");
        }

        sql.append(
                  "UNION SELECT local_version.id, local_version.version, local_version.version_timestamp "
                + "FROM conference_node, local_version "
                + "WHERE local_version.packet_type = ? AND conference_node.sid = local_version.id ");
        if( legalId) {
            sql.append("AND conference_node.node_id = ? ");
        }
        
        sql.append(
                  "UNION SELECT local_version.id, local_version.version, local_version.version_timestamp "
                + "FROM adjunct_node, local_version "
                + "WHERE local_version.packet_type = ? AND adjunct_node.sid = local_version.id ");

        if( legalId ) {
            sql.append("AND adjunct_node.node_id = ?");
        }

        Object[] params = {
            mPacketType,
            mPacketType,
            mPacketType
        };

        if (legalId) {
            // Placeholders alternate packet type and node id across the three UNION branches. rid
            // is the replica id as a string, for example 12 becomes "12".
            params = new Object[]{
                mPacketType,
                rid,
                mPacketType,
                rid,
                mPacketType,
                rid
            };
        }

        List result = queryForList(methodName, sql.toString(), params);

        // add the subscriber owning the 'parent_contact' contact set
        
        sql = new StringBuffer("SELECT local_version.id, local_version.version, "
                + "local_version.version_timestamp "
                + "FROM local_version, contact_set, system_parameters "
                + "WHERE system_parameters.application = 'ccs' "
                + "AND system_parameters.scope = 'system' "
                + "AND system_parameters.name = 'parent_contact' "
                + "AND contact_set.csid = system_parameters.value "
                + "AND local_version.id = contact_set.sid "
                + "AND local_version.packet_type = ?");

        if (legalId) {
            // System-wide parent_contact entries with a NULL node_id match any replica.
            sql.append(" AND (system_parameters.node_id = ? OR system_parameters.node_id IS NULL)");
            params = new Object[]{
                mPacketType,
                rid
            };
        } else {
            params = new Object[]{mPacketType};
        }

        // Rows from this query and the ones below are appended without removing duplicates, so an
        // id can appear more than once.
        result.addAll(queryForList(methodName, sql.toString(), params));

        /*-------------------------------------------------------------------------------*/

        if( legalId ) {
            // if the node is an 'edge' then add the subscribers
            sql = new StringBuffer(
                "SELECT count(*) FROM node WHERE node_type = 'edge' AND sid = ?");

            params = new Object[]{rid};

            int count = 0;

            try {
                count = queryForInt(methodName, sql.toString(), params );
            }catch( EmptyResultDataAccessException emde) {
                count = 0;
            }

            // When the replica id is the sid of an edge node, every subscriber version is added.
            if( count > 0 ) {
                // Get them all.
                sql = new StringBuffer("SELECT local_version.id, local_version.version, "
                                + "local_version.version_timestamp "
                                + " FROM subscriber, local_version "
                                + "WHERE local_version.packet_type = ? "
                                + "AND subscriber.sid = local_version.id");
                params = new Object[]{mPacketType};
                result.addAll(queryForList(methodName, sql.toString(), params));
            }
        }

        if (sLogger.isDebugEnabled()) {
            sLogger.debug(
                        "returning from getIDVersionListByReplica: with result size: " + result.size());
        }

        return result;
    }

    /**
     * @param subscriberId
     */
    public int getReplicaID(String subscriberId)
    {
        String methodName = "getReplicaID: ";
        int result = -1;

        String sql = "SELECT node_id FROM subscriber_node where sid = ?";
        Object[] params = {subscriberId};

        // The lookup tries subscriber_node, then conference_node, then adjunct_node. Each empty
        // result moves on to the next table.
        try {
            result = queryForInt(methodName, sql, params, false );
        }
        catch(EmptyResultDataAccessException emde) {
            sql = "SELECT node_id FROM conference_node WHERE sid = ?";

            try  {
                result = queryForInt(methodName, sql, params, false );
            }catch(EmptyResultDataAccessException emde1) {

                sql = "SELECT node_id FROM adjunct_node WHERE sid = ?";
                
                try {
                    result = queryForInt(methodName, sql, params, false );
                } catch( EmptyResultDataAccessException emde2) {
                    
                    // For a 'branchnode' or 'branch-monitor' subscriber,
                    // use the node that is an 'edge'.
                    
                    sql = "SELECT count(*) FROM subscriber WHERE sid = ? "
                       + "AND (s_type = 'branchnode' OR s_type = 'branch-monitor')";
                    // result holds a count here. If the count is non-zero, it then becomes the
                    // edge node's id.
                    result = queryForInt(methodName, sql, params, false );
                    
                    if( result > 0 ) {
                        sql = "SELECT node_id FROM node WHERE node_type = 'edge'";
                        try {
                            result = queryForInt(methodName, sql, null, false );
                        } catch(EmptyResultDataAccessException emde3) {
                            result = -1;
                        }
                    }
                    else {
                        result = -1;
                    }
                }
            }
        }

        // Zero and negative values, including -1 from a failed lookup, fall back to the update
        // set.
        if( result <= 0 ) {
            // Get it from the Update Set Data Table.

            result = getReplicaIDFromUpdateSet(subscriberId);
        }

        return result;
    }

}
