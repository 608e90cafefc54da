package com.jaltatia.ses.ds;

/**
 * Interface fields are implicitly public static final, so these are constants even without final.
 * DataService implements this interface to use them unqualified.
 */
public interface DataServiceConstants {

	/**
	 * Names of JMS channels used to communicate
	 */
	public static String UPDATE_CHANNEL = "jms/topic/com/jaltatia/ses/ds/update-";
	/**
	 * These are channel name prefixes; the trailing hyphen expects a suffix to be appended.
	 */
	public static String REQUEST_CHANNEL = "jms/queue/com/jaltatia/ses/ds/request-";

	/**
	 * compound constants for common operations
	 */
	// higher level keys for MapMessage
	public static String DP_HKEY_PACKET_TYPE = "PacketType";
	public static String DP_HKEY_MESSAGE_TYPE = "MessageType";
	public static String DP_HKEY_ACTION = "Action";
	public static String DP_HKEY_OPERATION = "Operation";
	public static String DP_HKEY_ID = "Id";
	public static String DP_HKEY_VERSION = "Version";
	public static String DP_HKEY_TIMESTAMP = "VersionTimestamp";
	public static String DP_HKEY_SERVER_GROUP_ID = "ServerGroupId";
	public static String DP_HKEY_QUERY_TYPE = "QueryType";
	public static String DP_HKEY_REPLICA_ID = "ReplicaId";
	public static String DP_HKEY_DESTINATION = "DestinationId";
	// key used to code the creation-date/calendar of a DSPacket
	public static String DP_HKEY_CREATIONDATE = "CreationDate";

	// DataPacket can carry one of the following message types:
	// - packets in string format
	// - subscriber IDs only
	// - packet' models
	public static String MSG_TYPE_PACKET = "packet";
	/**
	 * These strings are carried in messages between data service instances, so changing one breaks
	 * exchange with peers that use the old value.
	 */
	public static String MSG_TYPE_ID = "id";
	public static String MSG_TYPE_ID_ALL = "id-all";
	public static String MSG_TYPE_SUBSCRIBER_ALL_IDS = "subscriber_all_id";
	public static String MSG_TYPE_REPLICA_ID = "replica-id";

    // the type below is a d-ds local capability, cannot be sent to
    // a different instance of d-ds
    public static String MSG_TYPE_ID_LIST = "id-list";

	// query message types
	public static String QUERY_TYPE_ID = MSG_TYPE_ID;
	/**
	 * Query types reuse the message type strings, so both must change together.
	 */
	public static String QUERY_TYPE_ID_LIST = MSG_TYPE_ID_LIST;
	public static String QUERY_TYPE_PACKET = MSG_TYPE_PACKET;

	// data service reply/update/data packets types
	public static String PACKET_TYPE_SUBSCRIBER = "subscriber";

	// DataPackets can carry one of the following actions:
	// - reply
	// - update
	// - query
	public static String ACTION_REPLY = "reply";
	public static String ACTION_UPDATE = "update";
	public static String ACTION_QUERY = "query";

	// operations performed on the data
	public static String OPERATION_INSERT = "insert";
	/**
	 * "update" and "reply" are also action values; only the map key, Action or Operation, tells
	 * them apart.
	 */
	public static String OPERATION_UPDATE = "update";
	public static String OPERATION_DELETE = "delete";
	public static String OPERATION_REPLY = "reply";
	public static String OPERATION_ALL = "all";
	public static String OPERATION_LIST = "list";

	/**
	 * local parameters names for configuration
	 */
	public static String SYNCHRONIZE_INTERVAL = "SynchronizeInterval";
	/**
	 * These are property names. DataService reads SynchronizeInterval with a default of 300000.
	 */
	public static String REPLICA_EXTRA_INTERVAL = "ReplicaExtraInterval";
	public static String UPDATE_SET_INTERVAL_DOWN = "UpdateSetIntervalDown";
	public static String UPDATE_SET_INTERVAL_UP = "UpdateSetIntervalUp";
	public static String SYNCHRONIZE = "Synchronize";
	public static String TOTAL_PACKETS_RECEIVED = "total_packets_received";
	public static String TOTAL_PACKETS_SENT = "total_packets_sent";
	public static String MAXIMUM_LOG_MESSAGE_LENGTH = "MaximumLogMessageLength";
	public static String UPDATE_LIMIT = "UpdateLimit";
	public static String SYNC_LIMIT = "SyncLimit";

	/**
	 * Synchronization packet groups
	 */
	public static int SYNC_DOWN_PACKET_GROUP = 0;
	/**
	 * Groups are numbered 0 to 4 without gaps.
	 */
	public static int SYNC_UP_PACKET_GROUP = 1;
	public static int SYNC_SIDE_PACKET_GROUP = 2;
	public static int SYNC_SOFT_STATE_PACKET_GROUP = 3;
	public static int SYNC_NO_OP_PACKET_GROUP = 4;

	/**
	 * directions & buses for the data services
	 */
	public static String UP_BUS = "up";
	/**
	 * Bus and direction names share the same strings; the one-letter direction codes are separate
	 * values.
	 */
	public static String DOWN_BUS = "down";
	public static String HOME_BUS = "home";
	public static String UP_DIRECTION = "up";
	public static String DOWN_DIRECTION = "down";
	public static String HOME_DIRECTION = "home";
	public static String UP_DIRECTION_CODE = "u";
	public static String DOWN_DIRECTION_CODE = "d";
	public static String HOME_DIRECTION_CODE = "h";

	/**
	 * global and illegal replica identifiers
	 */
	public static int GLOBAL_REPLICA_ID = 0;
	/**
	 * Several identifiers share values. GLOBAL_REPLICA_ID and ANYWHERE are both 0, and
	 * ILLEGAL_REPLICA_ID and NOWHERE are both -1, so a value alone does not tell which meaning
	 * applies.
	 */
	public static int ILLEGAL_REPLICA_ID = -1;
	public static int MASTER_REPLICA_ID = -2;
	public static int ANYWHERE = 0;
	public static int NOWHERE = -1;

	// data service availability
	public static int EXIT_OK = 0;
	public static int EXIT_ERROR = 1;
	public static int EXIT_RESTART = 2;

	// synchronization sequences
	public static int SYNC_SEQUENCE_NONE = 0;
	/**
	 * DataService uses MASTER for the edge up-bus SyncClient, REPLICA for the down-bus ones and
	 * NONE elsewhere.
	 */
	public static int SYNC_SEQUENCE_MASTER = 1;
	public static int SYNC_SEQUENCE_REPLICA = 2;

}
