/*
 * Runs a background thread that keeps a replica's database in step with others over a JMS bus, for
 * a single target group chosen at construction. Each pass first moves PostgreSQL ID sequences into
 * the value range owned by this replica number, then resolves which node IDs to cover and sends
 * one ID-list request per packet type and node. The constructor opens one shared JDBC connection
 * and a QueryRequester, and also renames the calling thread. run repeats passes until cleanup
 * raises the stop flag, then shutdown releases the requester and the connection.
 */
package com.jaltatia.ses.ds;

import com.jaltatia.ses.core.SESUtils;
import com.jaltatia.ses.ds.data.DataBase;
import com.jaltatia.ses.ds.jms.util.JMSUtil;
import com.jaltatia.ses.ds.jms.util.QueryRequester;
import com.jaltatia.ses.ds.util.PropertiesReader;

import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class SyncClient extends ShutdownEnabledThread implements DataServiceConstants
{	 
	/**
	 * One sequence to keep in range; startingValue is the range width, so replica N owns
	 * [N*startingValue, (N+1)*startingValue).
	 */
	private class SequenceInfo 
	{
		public String tableName;
		public String columnName;
		public String sequenceName;
		public int startingValue;

		public SequenceInfo(String tableName_, String columnName_, String sequenceName_, int startingValue_)
		{
			tableName = tableName_;
			columnName = columnName_;
			sequenceName = sequenceName_;
			startingValue = startingValue_;
		}

		/**
		 * Used only for readable output, e.g.
		 * "contact/contact_id/contact_contact_id_seq/10000000".
		 */
		public String toString()
		{
			StringBuffer strB = new StringBuffer();
			strB.append(tableName);
			strB.append("/");
			strB.append(columnName);
			strB.append("/");
			strB.append(sequenceName);
			strB.append("/");
			strB.append(startingValue);
			return strB.toString();	
		}
	}

	/**
	 * Packet types sent each pass, one array per target group; synchronizeAll picks the array that
	 * matches mSyncTarget.
	 */
	protected static String [] SYNC_DOWN_PACKET_NAMES = {"signature",
													"global","subscriber",
													"phoneparams",
													"survivablecallprocessor",
													"persistentfilter"};
	/**
	 * Added to the down group only when the replica parameter system_configuration is
	 * "georedundant".
	 */
	protected static String [] SYNC_DOWN_GEO_ONLY_PACKET_NAMES = {"free_extension", "physical_node"};
	protected static String [] SOFT_STATE_PACKET_NAMES = {"subscription_states", "event_watchers", "event_sources", "listsubscriptions", "watcherinfo","contact","replica_extra"};
	protected static String [] SYNC_UP_PACKET_NAMES = {"ppm"};
	protected static String [] NO_OP_PACKET_NAMES = {"noop"};
	

    private static Logger sLogger = Logger.getLogger(SyncClient.class);

	private static String sDBURL;
	private static String sDBUsername;
	private static String sDBPassword;
	private static String sDBDriver;
	/**
	 * Static, so it is shared by every instance; the second constructor and main both overwrite
	 * it, and run reads it at each wait.
	 */
	private static long sSynchronizeInterval = 5 * 60 * 1000;

    /**
     * Built over a single connection, which every query of this client reuses and which shutdown
     * closes.
     */
    private DriverManagerDataSource mDataSource;
    private JdbcTemplate mJdbcTemplate;

    private String mDBName;
    private DataBase mData;  

    private String mClientID = null;
    private String mBus = null;    
    /**
     * One of none, master or replica; none turns off both sequence setup and sequence sync.
     */
    private int mSyncSequence = SYNC_SEQUENCE_NONE;
    private String mSystemConfiguration = null;

    private QueryRequester mQueryRequester;
    /**
     * Volatile because cleanup sets it from another thread while run polls it.
     */
    private volatile boolean mStopRequested = false;

	protected int mSyncTarget = SYNC_DOWN_PACKET_GROUP;
	/**
	 * Selects the nodes to sync: "all", "this", "global", "first-node", "each-home" or a node
	 * name.
	 */
	protected String _replicaName = "this";

	/**
	 * Picks this replica's ID range; 0 turns sequence sync off.
	 */
	private int mReplicaNumber = 0;
	
	// ID sequences found in the database, kept within this replica's value range
	private ArrayList mSequences = new ArrayList();

    /**
     * The assertions require non-empty bus and replica names.
     */
    public SyncClient(String aClientID, String aDBName, String aBus, String replicaName_, int aSyncTarget, int replicaNumber, int syncSequence)
    {
		assert(aBus.length() > 0);
		assert(replicaName_.length() > 0);

        String methodName = "Constructor: ";

        mClientID = aClientID;
        mBus = aBus;	 
		mSyncSequence = syncSequence;
		_replicaName = replicaName_;

		// Any other target leaves the default, sync down.
		switch ( aSyncTarget ) {
			case SYNC_UP_PACKET_GROUP:
			case SYNC_SOFT_STATE_PACKET_GROUP:
			case SYNC_NO_OP_PACKET_GROUP:
				mSyncTarget = aSyncTarget;
				break;
			default:
				break;
		}

		mReplicaNumber = replicaNumber;

        mDBName = aDBName;

        // Must come before setThreadName, which reads the URL from mDataSource.
        mData = initialize();

        // The request queue is named by the bus, so clients on different buses use different
        // queues.
        mQueryRequester = new QueryRequester("jms/queue/com/jaltatia/ses/ds/request-" + mBus, mClientID, false);

		mSystemConfiguration = mData.getReplicaParam("system_configuration", false);

		setThreadName( new ArrayList(), -1);
		
        sLogger.debug(methodName + "Successfully connected to JMS Broker");
    }

    /**
     * Sets the static interval after construction, which changes it for all instances.
     */
    public SyncClient(String aClientID, String aDBName, String aBus, String replicaName_, int aSyncTarget, long aSynchronizeInterval, int replicaNumber, int syncSequence)
    {
		this(aClientID, aDBName, aBus, replicaName_, aSyncTarget, replicaNumber, syncSequence);
        sSynchronizeInterval = aSynchronizeInterval;    
    }

	/**
	 * Renames the calling thread. From the constructor that is the creating thread, and from run
	 * it is this thread. For bus "down", URL ".../ses", replicas [1] and target down, the name is
	 * "down-ses-syn-[1]-D".
	 */
	private void setThreadName(List replicas, int replicaID)
	{
		StringBuffer name = new StringBuffer();

		name.append(mBus);
		name.append('-');
		// Only the part after the last slash, the database name, goes into the thread name.
		String url = mDataSource.getUrl();
		int ix = url.lastIndexOf('/');
		if ( ix >= 0 )
			name.append(url.substring(ix + 1));
		else
			name.append(url);

		name.append("-syn-");
		// A non-empty list prints as "[1, 2]"; with no list, -1 gives "[U]".
		if ( replicas.size() > 0 )
			name.append(replicas.toString());
		else 
			if ( replicaID == -1 )
				name.append("[U]");
			else 
				name.append("[" + replicaID + "]");

		name.append('-');
		switch ( mSyncTarget ) {
			case SYNC_DOWN_PACKET_GROUP:
				name.append('D');
				break;
			case SYNC_UP_PACKET_GROUP:
				name.append('U');
				break;
			case SYNC_SOFT_STATE_PACKET_GROUP:
				name.append('S');
				break;
			case SYNC_NO_OP_PACKET_GROUP:
				name.append('N');
				break;
			default:
				break;			
		}
		Thread.currentThread().setName(name.toString());
	}

    /**
     * Wraps the JdbcTemplate in a DataBase, which answers the replica-parameter and replica-extra
     * lookups.
     */
    private DataBase initialize()
    {            
        String methodName = "initialize: ";	
	
		mDataSource = getDataSource(mDBName);
		mJdbcTemplate = new JdbcTemplate(mDataSource);
		DataBase data = new DataBase(null,null,null);
		data.setJdbcTemplate(mJdbcTemplate);

        sLogger.debug(methodName + "Successfully connected to DataBase - " + mDataSource.getUrl());

        return data;
    }
    
	/**
	 * Returns -1 when no node has that name, which synchronizeAll treats as an error.
	 */
	private int getNodeID(String aNodeName)
    {
        String methodName = "getNodeID: ";
        
        int nodeID = -1;

		String sql = "SELECT node_id FROM node WHERE node_name = ?";

        Object[] params = { aNodeName };

        if (sLogger.isDebugEnabled())
            sLogger.debug(methodName + "Executing SQL - " + sql + " - with params - " + Arrays.asList(params).toString());

        try
        {
            nodeID = mJdbcTemplate.queryForInt(sql,params);
        }
		catch (EmptyResultDataAccessException erdae)
		{
			nodeID = -1;
		}
        
		return nodeID;
    }

	/**
	 * selectSuffix is appended as raw SQL, e.g. an ORDER BY and LIMIT clause.
	 */
	private List getNodeIDList(String selectSuffix)
    {
        String methodName = "getNodeIDList: ";
        
		String sql = "SELECT node_id FROM node " + selectSuffix;

        if (sLogger.isDebugEnabled())
            sLogger.debug(methodName + "Executing SQL - " + sql);

        List list = mJdbcTemplate.queryForList(sql);
        List listOfNodeIDs = new ArrayList(list.size());

        for (Iterator i=list.iterator();i.hasNext();)
        {
            Map map = (Map) i.next();

			// IDs are kept as strings because synchronizeAll mixes them with other string IDs and
			// parses them back later.
			listOfNodeIDs.add(((Integer)map.get("node_id")).toString());
        }

		return listOfNodeIDs;
    }

    /**
     * Asks for each replica-extra row by its packet type and ID; synchronizeAll calls this once
     * per down pass, before and apart from the per-node loop.
     */
    private void synchronizeVisitingUser(int destination_)
    {        
        List replicaExtra = mData.getReplicaExtra();
        for (Iterator i=replicaExtra.iterator();i.hasNext();)
        {
            LinkedHashMap map = (LinkedHashMap) i.next();

            String packetType = (String) map.get("packet_type");
            String id = "" + map.get("id");   

            mQueryRequester.sendPacketRequest(packetType,id,0,destination_);
        }
    }

	// adds a sequence unless one is already registered for the same table and column
	private void addSequence(String tableName, String columnName, String sequenceName, int startValue)
	{
		Iterator i = mSequences.iterator();
		while ( i.hasNext() )
		{
			SequenceInfo seq = (SequenceInfo)i.next();
			if ( tableName.equals(seq.tableName) && columnName.equals(seq.columnName) )
				return;
		}
		mSequences.add(new SequenceInfo(tableName, columnName, sequenceName, startValue));
	}

	/**
	 * Builds mSequences once, before the first pass, from the sequences tied to columns of
	 * ordinary tables in the public schema.
	 */
	private void setupSequences()
	{
		String methodName = "setupSequences: ";

		// Mode none manages no sequences.
		if ( mSyncSequence == SYNC_SEQUENCE_NONE )
			return;

		// Range widths: 100000000 by default, and 10000000 for contacts in replica mode.
		int stdSequenceStart = 100000000;
		int registeredContactSequenceStart = 10000000;

		// Lists every user column of every ordinary table in the public schema, ordered by table
		// and column.
		String sql = "SELECT pg_class.relname, attname, typname FROM pg_attribute, pg_class, pg_namespace, pg_type WHERE attrelid = pg_class.oid AND relkind = 'r' AND relnamespace = pg_namespace.oid AND nspname = 'public' AND attnum > 0 AND atttypid = pg_type.oid ORDER BY relname, attname ";

		List list = mJdbcTemplate.queryForList(sql);
		for ( Iterator i = list.iterator(); i.hasNext(); )
		{
			Map map = (Map)i.next();
			String tableName = (String)map.get("relname");			
			String columnName = (String)map.get("attname");

			// Finds the sequence that pg_depend links to this exact column with dependency type
			// 'i'.
			sql = "SELECT DISTINCT pg_catalog.quote_ident(seq.relname) FROM pg_catalog.pg_class pc,   pg_catalog.pg_attribute pa,   pg_catalog.pg_depend pd,   pg_catalog.pg_class seq,   pg_catalog.pg_namespace pn_seq WHERE pg_catalog.pg_table_is_visible(pc.oid)  AND pc.oid=(SELECT oid FROM pg_class WHERE relname = ?)  AND pa.attname = ?  AND pc.oid=pa.attrelid  AND pd.objid=seq.oid  AND pd.classid=seq.tableoid  AND pd.refclassid=seq.tableoid  AND pd.refobjid=pc.oid  AND pd.refobjsubid=pa.attnum  AND pd.deptype='i'  AND seq.relkind='S'  AND seq.relnamespace=pn_seq.oid";
			Object [] params = new Object[] {tableName, columnName};
			try
			{
				int startValue = stdSequenceStart;
				// queryForObject throws EmptyResultDataAccessException when the column has no such
				// sequence, and the catch below skips that column.
				String sequenceName = mJdbcTemplate.queryForObject(sql,params,String.class);
				// In replica mode these four sequences are left out and keep their current values.
				if ( "buddy_list_group_group_id_seq".equals(sequenceName)
					|| "users_device_device_id_seq".equals(sequenceName)
					|| "write_seq".equals(sequenceName)
					|| "users_device_data_data_id_seq".equals(sequenceName) 					
					)
				{
					if ( mSyncSequence == SYNC_SEQUENCE_REPLICA )
						continue;
				}
				else if ( "contact_contact_id_seq".equals(sequenceName) )
				{
					if ( mSyncSequence == SYNC_SEQUENCE_REPLICA )
						startValue = registeredContactSequenceStart;
				}
				addSequence(tableName, columnName, sequenceName, startValue);
			}
			catch ( EmptyResultDataAccessException e )
			{
			}
		}
		// Fallback entries; addSequence ignores any whose table and column were already found
		// above.
		addSequence("buddy_list", "buddy_list_id", "buddy_list_seq", stdSequenceStart);
		addSequence("ccs_users", "user_id", "ccs_users_user_id_seq", stdSequenceStart);
		addSequence("acp", "acp_id", "acp_acp_id_seq", stdSequenceStart);
	}

	/**
	 * Runs on every pass, so a sequence that falls behind or leaves the range is pulled back into
	 * it.
	 */
	private void synchronizeSequences()
	{
		String methodName = "synchronizeSequences: ";

		if ( mReplicaNumber == 0 )
			return;

		if ( mSyncSequence == SYNC_SEQUENCE_NONE )
			return;

		Iterator i = mSequences.iterator();
		while ( i.hasNext() )
		{
			SequenceInfo seq = (SequenceInfo)i.next();
			// These products are int, so with the standard width the range fits only for replica
			// numbers up to 20. For replica 2: [200000000, 300000000).
			int starting = mReplicaNumber * seq.startingValue;
			int ending = (mReplicaNumber + 1) * seq.startingValue;

			String sql = "SELECT max(" + seq.columnName + ") FROM " +
					seq.tableName + " WHERE " + seq.columnName + " >= " +
					starting + " AND " + 
					seq.columnName + " < " + ending;

			// max() of no rows is NULL, which queryForInt gives back as 0, so an empty range
			// yields starting.
			int max = mJdbcTemplate.queryForInt(sql);
			
			int newSequenceValue = starting;
			// E.g. max 200000041 gives 200000042; no rows in range gives 200000000.
			if ( max >= starting )
				newSequenceValue = max + 1;

			sql = "SELECT last_value FROM " + seq.sequenceName;
	
			try {
				int currentValue = mJdbcTemplate.queryForInt(sql);
				// Moves the sequence only forward within the range, or back into the range when it
				// lies outside it; a value already ahead inside the range is left alone.
				if ( newSequenceValue > currentValue 
					|| currentValue < starting
					|| currentValue >= ending )
				{
					Object [] params = new Object[] {seq.sequenceName, new Integer(newSequenceValue)};
					sql = "SELECT setval(?, ?)";
					sLogger.debug(methodName + " setting " + seq.sequenceName + " to " + newSequenceValue + " currently " + currentValue);

					// PostgreSQL setval marks the value as used, so the next nextval returns one
					// more than newSequenceValue.
					mJdbcTemplate.queryForInt(sql, params);
				}
			}
			catch ( BadSqlGrammarException bsge )
			{
				sLogger.debug(methodName + " Sequence not found, skipping:  " + seq.sequenceName);
			}
		}
	}

    /**
     * The destination is -1 unless synchronizeAll fixed one for the node.
     */
    public void synchronize(String aPacketType, int aReplicaID, int destination_)
    {            
        String methodName = "synchronize: ";

        sLogger.debug(methodName + "Creating synchronization message for Packet Type: " + aPacketType + ",aReplicaID=" + aReplicaID);

		// The noop packet type sends nothing, so the no-op target only renames the thread on each
		// pass.
		if ( ! aPacketType.equals(NO_OP_PACKET_NAMES[0]) )
	        mQueryRequester.sendIDListRequestByReplica(aPacketType,aReplicaID,destination_);
    }

	/**
	 * One full pass: resolves the node list, renames the thread, chooses the packet group and
	 * sends every request.
	 */
	public void synchronizeAll()
    {            
        boolean setDestination = false;
        String methodName = "synchronizeAll: ";

        int replicaID = -1;
        List replicas = new ArrayList();
        
        if ("all".equals(_replicaName))
        {
            replicas = getNodeIDList("");
        }
        else if ("this".equals(_replicaName))
        {
            // A non-integer replica_id is only logged; the list stays empty, so no per-node
            // requests are sent.
            try
            {
                replicaID = Integer.parseInt(mData.getReplicaParam("replica_id",true));
                replicas.add("" + replicaID);
            }
            catch (NumberFormatException x_)
            {
                sLogger.error(methodName + "non-integer replica_id from local_parameters");
            }
        }
        else if ("global".equals(_replicaName))
        {
            replicas.add("0");
        }
        else if ("first-node".equals(_replicaName))
		{
            replicas = getNodeIDList("ORDER BY node_id ASC LIMIT 1");
			setDestination = true;
		}
        else if ("each-home".equals(_replicaName))
        {
            // "each-home" sends nothing and leaves the thread name as it is.
            return;
        }
        else
        {
            // Any other value is taken as a node name; requests are then sent to that node itself.
            replicaID = getNodeID(_replicaName);
            if ( replicaID == -1 )
			{
				sLogger.error(methodName + "Node " + _replicaName + " not found");
				return;
			}
            replicas.add(""+replicaID);
			setDestination = true;
        }

	setThreadName(replicas,replicaID);

	ArrayList packetNames = new ArrayList();

	// Still -1 here, so visiting-user requests go without a fixed destination.
	int destination = -1;

	if ( mSyncTarget == SYNC_DOWN_PACKET_GROUP ) {
        packetNames.addAll(Arrays.asList(SYNC_DOWN_PACKET_NAMES));

		if ( "georedundant".equals(mSystemConfiguration) )
        	packetNames.addAll(Arrays.asList(SYNC_DOWN_GEO_ONLY_PACKET_NAMES));

		synchronizeVisitingUser(destination);
	}
	else if ( mSyncTarget == SYNC_UP_PACKET_GROUP ) {
        packetNames.addAll(Arrays.asList(SYNC_UP_PACKET_NAMES));
		// Up packets always go to the node they concern.
		setDestination = true;
	}
	else if ( mSyncTarget == SYNC_SOFT_STATE_PACKET_GROUP )
        packetNames.addAll(Arrays.asList(SOFT_STATE_PACKET_NAMES));
	else if ( mSyncTarget == SYNC_NO_OP_PACKET_GROUP ) 
        packetNames.addAll(Arrays.asList(NO_OP_PACKET_NAMES));

	replicaID = -1;
	String [] pn = (String [])packetNames.toArray(new String[0]);
	// Every node gets every packet type, e.g. "all" with 3 nodes and the 6 down types makes 18
	// requests.
	for ( int i = 0 ; i < replicas.size() ; i++ )
	{
		for ( int j = 0; j < pn.length; j++)
		{
			replicaID = Integer.parseInt((String)replicas.get(i));
			if ( setDestination )
				destination = replicaID;
        	synchronize(pn[j],replicaID,destination);
            try
            {
                // One second between requests, so the example pass takes at least 18 seconds.
                Thread.sleep(1000);
            }
            catch (InterruptedException ie) {}
        }
    }
}
    		
    private static DriverManagerDataSource getDataSource(String aDBName)
	{
		DriverManagerDataSource dataSource = new SingleConnectionDataSource();

		initializeProperties();

		dataSource.setDriverClassName(sDBDriver);
		dataSource.setUsername(sDBUsername);
		dataSource.setPassword(sDBPassword);

		// initializeProperties has just reset sDBURL, so each call starts from the base URL.
		sDBURL = sDBURL + aDBName;

	    dataSource.setUrl(sDBURL);

	    return dataSource;
	}  

    /**
     * Driver and URL come from properties with built-in defaults; credentials come from SESUtils.
     */
    private static void initializeProperties()
    {
        sDBDriver = PropertiesReader.getPropertyString("DatabaseDriver","org.postgresql.Driver");
        sDBURL = PropertiesReader.getPropertyString("DatabaseURL","jdbc:postgresql://localhost/");

	    try 
		{
			// A null entry, or a GeneralSecurityException, falls back to the built-in credentials.
			String [] dbCredentials = SESUtils.getDBCredentials();
	    	sDBUsername = dbCredentials[0];
			if ( sDBUsername == null )
				sDBUsername = "mvss";
		
	    	sDBPassword = dbCredentials[1];
			if ( sDBPassword == null )
				sDBPassword = "<db-password>";
	    }
	    catch (GeneralSecurityException gse)
	    {
	        sLogger.error(gse.getMessage(),gse);

			sDBUsername = "mvss";
			sDBPassword = "<db-password>";
	    }
    }

    /**
     * Sequence setup runs once; each loop iteration is a sequence sync followed by a full pass.
     */
    public void run()
    {
		setThreadName(new ArrayList(), -1);
        try
        {
            setupSequences();
            while(!mStopRequested)
            {
                synchronizeSequences();
                synchronizeAll();
                try
                {
                    // Waits in one-second steps so a stop is seen within about a second; an
                    // interval under 1000 ms gives no wait at all.
                    long lSleepSec = sSynchronizeInterval / 1000;
                    for(int i=0;i<lSleepSec;i++)
                    {
                        if(mStopRequested) break;
                        Thread.sleep(1000);
                    }
                }
                catch(InterruptedException ie) {}
            }
        }
        finally
        {
            // Closing resources only after the loop ends means no request or query is still
            // running on the shared connection. A pass that throws ends the loop here too.
            shutdown();
        }
    }

    /**
     * Runs once, from run's finally block; a failed close is ignored.
     */
    private void shutdown()
	{
        String methodName = "shutdown: ";

		sLogger.info(methodName + "Shutdown requested");
		
	    mQueryRequester.cleanup();

	    try
        {
            mJdbcTemplate.getDataSource().getConnection().close();
        }
        catch (SQLException sqle) {}

	    sLogger.info(methodName + "Shutdown complete");
	}
	
    /**
     * Only raises the flag; a pass already running finishes before run exits.
     */
    public void cleanup()
    {
        mStopRequested = true;
    }
    
    /**
     * Arguments: database, bus, replica number, replica name, target, sequence mode.
     */
    public static void main(String[] args)
	{
		String methodName = "main: ";
	
		// Exits when fewer than six arguments are given.
		if (args.length < 6)
		{
			sLogger.error("USAGE: java com.jaltatia.ses.ds.SyncClient <DBName> <busName - down/up> replica_number this|all|node-name|global up|softstate|noop none|master|repica");
			System.exit(EXIT_ERROR);
		}

		sLogger.info(methodName + "Starting SyncClient");
		
		String dbName = args[0];
		String busName = args[1];
		int replicaNumber = Integer.parseInt(args[2]);
		String replicaName = args[3];
		int target = SYNC_DOWN_PACKET_GROUP;
		String targ = args[4];
		// An unrecognized target falls back to down.
		if ( targ.equals("up") )
			target = SYNC_UP_PACKET_GROUP;
		else if ( targ.equals("softstate") )
			target = SYNC_SOFT_STATE_PACKET_GROUP;
		else if ( targ.equals("noop") )
			target = SYNC_NO_OP_PACKET_GROUP;

		int syncSequence = SYNC_SEQUENCE_NONE;
		String seq = args[5];
		if ( seq.equals("master") )
			syncSequence = SYNC_SEQUENCE_MASTER;
		else if ( seq.equals("replica") )
			syncSequence = SYNC_SEQUENCE_REPLICA;

		// Set before the client, and with it its QueryRequester, is created.
		JMSUtil.setProtocol("tcp");	
		SyncClient syncClient = new SyncClient(null,dbName,busName,replicaName,target,replicaNumber,syncSequence);
		
        syncClient.start();
        
        // A system property overrides the properties file.
        String synchronize = System.getProperty("Synchronize");
        if (synchronize == null)
            synchronize = PropertiesReader.getPropertyString("Synchronize","false");
        
        if ("true".equalsIgnoreCase(synchronize))
        {
            sSynchronizeInterval = PropertiesReader.getPropertyLong("SynchronizeInterval",sSynchronizeInterval);
        
            if (sLogger.isDebugEnabled())
				sLogger.debug(methodName + "Synchronization will occur every " + sSynchronizeInterval + " milliSeconds");
        }
        else
        {
            // One-shot mode: the stop request ends the loop after the first pass, so exactly one
            // pass runs.
            try
            {
                Thread.sleep(5000);
            }
            catch (InterruptedException ie) {}
        
            syncClient.cleanup();
        }
    }
}
