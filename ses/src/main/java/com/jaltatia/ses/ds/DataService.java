package com.jaltatia.ses.ds;

import com.jaltatia.ses.core.SESConstants;
import com.jaltatia.ses.core.SESUtils;
import com.jaltatia.ses.core.SSLOptions;
import com.jaltatia.ses.core.ShutdownEnabledObject;
import com.jaltatia.ses.core.ShutdownHook;
import com.jaltatia.ses.ds.jms.util.JMSUtil;
import com.jaltatia.ses.ds.util.PropertiesReader;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Reads boot parameters from local_parameters in the mvss database, builds the service threads for
 * this node type and starts them. All threads share the same _lock object.
 */
public class DataService
		implements ShutdownEnabledObject, SESConstants, DataServiceConstants {

	// default constants
	protected static String DEFAULT_JDBC_DRIVER_NAME = "org.postgresql.Driver";
	protected static String DEFAULT_DSN = "jdbc:postgresql://localhost/";
	/**
	 * 5 * 60 * 1000 = 300000, or five minutes; the SynchronizeInterval property overrides it.
	 */
	protected static long DEFAULT_SYNC_INTERVAL = 5 * 60 * 1000;

	// default admin ID and default password
	protected static String DEFAULT_USERNAME = "mvss";
	protected static String DEFAULT_PASSWORD = DEFAULT_USERNAME;

	// queries for the boot parameters
	protected static String REPLICA_ID_SQL =
			"SELECT value FROM local_parameters " +
			"WHERE application = 'boot' AND scope = 'system' AND name = 'replica_id'";

	protected static String NODE_TYPE_SQL =
			"SELECT value FROM local_parameters " +
			"WHERE application = 'boot' AND scope = 'system' AND name = 'node_type'";

	protected static String ROLE_SQL =
			"SELECT value FROM local_parameters " +
			"WHERE application = 'boot' AND scope = 'system' AND name = 'role'";

	protected static String MASTER_IP_ADDRESS_SQL =
			"SELECT value FROM local_parameters " +
			"WHERE application = 'boot' AND scope = 'system' AND name = 'master_ip_address'";

	protected static String SDS_PROTOCOL_SQL =
			"SELECT value FROM local_parameters " +
			"WHERE application = 'boot' AND scope = 'system' AND name = 'sds_protocol'";

	protected static String SYSTEM_CONFIGURATION_SQL =
			"SELECT value FROM local_parameters " +
			"WHERE application = 'boot' AND scope = 'system' AND name = 'system_configuration'";

	protected static String REPLICA_NUMBER_SQL =
			"SELECT value FROM local_parameters " +
			"WHERE application = 'boot' AND scope = 'system' AND name = 'replica_number'";

	// logger and database connection information
	protected static Logger _logger_ = Logger.getLogger(DataService.class);
	protected static String _dsn_;
	protected static String _username_;
	protected static String _password_;
	protected static String _jdbcDrivername_ = null;
	protected long _syncInterval;

	// process'es threads
	protected ArrayList _threads;

	// the execution lock
	protected String _lock = "ds_lock";

	// specific configuration information
	protected int _replicaId;
	protected String _nodeType;
	protected String _role;
	protected String _masterAdminIpAddress;
	protected String _sdsProtocol;
	protected String _systemConfiguration;
	protected int _replicaNumber;

	static Connection getConnection(String DBName_) {
		// make sure the properties are set
		initializeProperties();
		Connection result = null;
		try {
			// Loading the driver class lets it register with DriverManager before the lookup.
			Class.forName(_jdbcDrivername_);
			result = DriverManager.getConnection(
					(_dsn_ + DBName_), _username_, _password_);
		} catch (Exception x_) {
			_logger_.error(x_.getMessage(), x_);
		}
		return result;
	}

	static DriverManagerDataSource getDataSource(String DBName_) {
		// make sure the properties are set
		initializeProperties();
		// SingleConnectionDataSource hands out one underlying connection that is not closed after
		// use, so the polling queries share it.
		DriverManagerDataSource result = new SingleConnectionDataSource();
		result.setDriverClassName(_jdbcDrivername_);
		result.setUsername(_username_);
		result.setPassword(_password_);
		result.setUrl(_dsn_ + DBName_);
		return result;
	}

	/**
	 * This runs on every connection or data source request, so properties, credentials and SSL
	 * options are re-read each time. If reading credentials fails, the earlier static values are
	 * kept, and only null ones fall back to the defaults.
	 */
	static void initializeProperties() {
		_jdbcDrivername_ =
				PropertiesReader.getPropertyString (
						"DatabaseDriver", DEFAULT_JDBC_DRIVER_NAME);
		_dsn_ =
				PropertiesReader.getPropertyString (
						"DatabaseURL", DEFAULT_DSN);
		// retrieve the database credentials
		try {
			String[] credentials = SESUtils.getDBCredentials();
			_username_ = credentials[0];
			_password_ = credentials[1];
		} catch (GeneralSecurityException sx_) {
			_logger_.error(sx_.getMessage(), sx_);
		}
		// credentials are still null?
		if (_username_ == null) {
			_username_ = DEFAULT_USERNAME;
		}
		if (_password_ == null) {
			_password_ = DEFAULT_PASSWORD;
		}
		// set the ssl client options
		SSLOptions.setClientOptions();
	}

	public static void main (String[] args) {
		// The constructor blocks until the boot parameters exist, so no thread starts before then.
		try {
			// create an application object for the parameters specified, register the
			// shutdown hook for the application object, then execute it
			DataService object = new DataService();
			ShutdownHook shutdownHook = new ShutdownHook(object);
			object.execute();
			// clean up the DataService application object
			shutdownHook.execute();
			// objects had been cleaned up
		}
		catch (Exception x_) {
			_logger_.error("DataService::main() " + x_.getMessage(), x_);
		}
	}

	/**
	 * This is also logged while waiting for boot parameters, so fields not yet read show as null
	 * or 0.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(this.getClass().getName());
		result.append("[dsn=");
		result.append(_dsn_);
		result.append(",jdbcDrivername=");
		result.append(_jdbcDrivername_);
		result.append(",syncInterval=");
		result.append(_syncInterval);
		result.append(",replica-id=");
		result.append(_replicaId);
		result.append(",node-type=");
		result.append(_nodeType);
		result.append(",role=");
		result.append(_role);
		result.append(",master-admin-ip-address=");
		result.append(_masterAdminIpAddress);
		result.append(",sds-protocol=");
		result.append(_sdsProtocol);
		result.append(",system-configuration=");
		result.append(_systemConfiguration);
		result.append(",replica-number=");
		result.append(_replicaNumber);
		result.append("]");
		return result.toString();
	}

	public DataService () throws SQLException {

		// initialize the properties
		initializeProperties();

		// get a data source for mvss database
		DriverManagerDataSource runtimeDatasource = getDataSource("mvss");

		// now, get the boot parameters from the local_parameters table: blocking call
		JdbcTemplate jdbc = new JdbcTemplate (runtimeDatasource);

		// blocking for specific local parameter values
		boolean found = false;
		// Every catch resets this, so each wait depends only on the latest failure kind.
		int retryInterval = 1000;
		// Construction blocks here, with no upper bound, until every required boot parameter can
		// be read. A missing row or a non-numeric replica_id retries after 1 s; any other failure
		// is logged and retries after 10 s.
		while (!found) {
			_logger_.debug(
					"Waiting for essential local parameters:\n" + toString());
			try {
				// A missing row throws EmptyResultDataAccessException and takes the 1 s path. More
				// than one matching row takes the 10 s path.
				String replicaId = jdbc.queryForObject (
						REPLICA_ID_SQL, String.class);
				// A non-numeric or null value throws NumberFormatException, so the loop retries
				// after 1 s.
				_replicaId = Integer.parseInt (replicaId);
				_nodeType = jdbc.queryForObject (
						NODE_TYPE_SQL, String.class);
				_role = jdbc.queryForObject(
						ROLE_SQL, String.class);
				_masterAdminIpAddress = jdbc.queryForObject (
						MASTER_IP_ADDRESS_SQL, String.class);
				_systemConfiguration = jdbc.queryForObject (
						SYSTEM_CONFIGURATION_SQL, String.class);
				_replicaNumber = jdbc.queryForInt (REPLICA_NUMBER_SQL);

				// the protocol is optional: ignore any failure to read it
				try {
					// This value is optional. On any failure _sdsProtocol keeps the value from an
					// earlier pass, or stays null if it was never read.
					_sdsProtocol = jdbc.queryForObject(
							SDS_PROTOCOL_SQL, String.class);
				} catch (Exception y_) {}

				// set the master IP address and the protocol
				JMSUtil.setMasterAdminIpAddress (_masterAdminIpAddress);
				// This runs only after every required parameter has been read. When the protocol
				// row was never read, the protocol passed here is null.
				JMSUtil.setProtocol (_sdsProtocol);
				_logger_.info(
						"Essential local parameters found:\n " + toString());
				found = true;
			} catch (EmptyResultDataAccessException x_) {
				retryInterval = 1000;
			} catch (NumberFormatException x_) {
				retryInterval = 1000;
			} catch (Exception x_) {
				_logger_.info (x_.getMessage(),  x_);
				retryInterval = 10000;
			}
			if (!found) {
				try {
					// An interrupt is swallowed and the loop goes on, so interrupting the thread
					// does not end the wait.
					Thread.sleep(retryInterval);
				} catch (InterruptedException ie) {
				}
			}
		}

		// the boot queries are done: release their connection
		((SingleConnectionDataSource) runtimeDatasource).destroy();

		// so, we have all local parameters -> we can now initialize the rest
		// of the application's configuration values

		// first, get a data source for mvss_admin database
		getDataSource("mvss_admin");

		// get two JDBC connections
		Connection runtimeConnection = getConnection("mvss");
		// getConnection returns null on failure, so either connection may be null when handed to
		// UpdateServer.
		Connection adminConnection = getConnection("mvss_admin");

		// create an empty array list for the threads
		_threads = new ArrayList();

		// initialize the value of the synchronization interval
		_syncInterval = PropertiesReader.getPropertyLong(
				SYNCHRONIZE_INTERVAL, DEFAULT_SYNC_INTERVAL);

		// The thread set depends on _nodeType. Any value containing "edge" takes the first branch;
		// exactly "home" takes the second. "georedundant" is matched exactly and is
		// case-sensitive.
		_logger_.debug("Data Service server construction started:\n " +
				toString());

		// create threads for each combination of bus and direction
		if (_nodeType.indexOf("edge") > -1) {

			// bus = "down", direction = "down", codeName = "mvss_admin"
			_threads.add(
					new UpdateServer(adminConnection, "mvss_admin",
							DOWN_BUS, DOWN_DIRECTION, _lock));
			_threads.add(
					new QueryServer(null, "mvss_admin", DOWN_BUS, _lock));
			_threads.add(
					new ReplicaClient(null, "mvss_admin", UP_DIRECTION, _lock));

			// it this system is georedundant, synchronized data requires extra processing
			// ( nodes ) to query and sync to the replicas
			if ("georedundant".equals(_systemConfiguration)) {

				// direction = "down", codeName = "mvss_admin"
				_threads.add(
						new ReplicaClient(null, "mvss_admin", DOWN_DIRECTION, _lock));

				// bus = "home", direction = "home", codeName = "mvss"
				_threads.add(
						new ReplicaClient(null, "mvss", HOME_BUS, _lock));
				_threads.add(
						new QueryServer(null, "mvss", HOME_BUS, _lock));
				_threads.add(
						new UpdateServer(runtimeConnection, "mvss",
								HOME_BUS, HOME_DIRECTION, _lock));
				// we need this one SyncClient running on the edge node
				_threads.add(new SyncClient(
						null, "mvss_admin", DOWN_BUS, "global",
						SYNC_DOWN_PACKET_GROUP, _syncInterval, _replicaNumber, SYNC_SEQUENCE_NONE));
			}

			// direction = "down", codeName = "mvss"
			_threads.add(
					new ReplicaClient(null, "mvss", DOWN_DIRECTION, _lock));
			// bus = "up", codeName = "mvss_admin"
			_threads.add(
					new SyncClient(
							null, "mvss_admin", UP_BUS, "each-home",
							SYNC_UP_PACKET_GROUP, _syncInterval, _replicaNumber, SYNC_SEQUENCE_MASTER));
			// bus = "down", codeName = "mvss"
			_threads.add(
					new SyncClient(
							null, "mvss", DOWN_BUS, "this",
							SYNC_DOWN_PACKET_GROUP, _syncInterval, _replicaNumber, SYNC_SEQUENCE_REPLICA));

			// if this is a home, extra processing is needed to handle home packets as well
			if (_nodeType.indexOf("home") > -1) {

				// if this system is georedundant, have master home info pushed to the
				// replica homes
				if ("georedundant".equals(_systemConfiguration)) {

					// bus = "home", codeName = "mvss"
					_threads.add(new SyncClient(
							null, "mvss", HOME_BUS, "first-node",
							SYNC_SOFT_STATE_PACKET_GROUP, _syncInterval, _replicaNumber, SYNC_SEQUENCE_NONE));
				}

				// bus = "up", direction = "up", codeName = "mvss"
				_threads.add(
						new QueryServer(null, "mvss", UP_BUS, _lock));
				// Node types containing both "edge" and "home" get these threads on top of the
				// edge set. A type of exactly "home" takes the else-if branch instead.
				_threads.add(
						new UpdateServer(runtimeConnection, "mvss",
								UP_BUS, UP_DIRECTION, _lock));
			}

		} else if (_nodeType.equals("home")) {

			// replica client for the down direction, query and update servers on the up bus, codeName = "mvss"
			_threads.add(
					new ReplicaClient(null, "mvss", DOWN_DIRECTION, _lock));
			_threads.add(
					new QueryServer(null, "mvss", UP_BUS, _lock));
			_threads.add(
					new UpdateServer(runtimeConnection, "mvss",
							UP_BUS, UP_DIRECTION, _lock));

			// if this system is georedundant, synchronized data requires extra processing
			// to sync to the replicas
			if ("georedundant".equals(_systemConfiguration)) {

				// bus = "home", direction = "home", codeName = "mvss"
				_threads.add(
						new UpdateServer(runtimeConnection, "mvss",
								HOME_BUS, HOME_DIRECTION, _lock));
				_threads.add(
						new QueryServer(null, "mvss", HOME_BUS, _lock));
				_threads.add(
						new ReplicaClient(null, "mvss", HOME_DIRECTION, _lock));

				// we need this one SyncClient running on a home node to
				// send "soft" state data
				_threads.add(
						new SyncClient(
								null, "mvss", HOME_BUS, "first-node",
								SYNC_SOFT_STATE_PACKET_GROUP, _syncInterval, _replicaNumber, SYNC_SEQUENCE_NONE));
			}

			_threads.add(
					new SyncClient(
							null, "mvss", UP_BUS, "this",
							SYNC_UP_PACKET_GROUP, _syncInterval, _replicaNumber, SYNC_SEQUENCE_NONE));
			_threads.add(
					new SyncClient(
							null, "mvss", DOWN_BUS, "this",
							SYNC_DOWN_PACKET_GROUP, _syncInterval, _replicaNumber, SYNC_SEQUENCE_REPLICA));
		} else {
			// With assertions disabled, any other node type leaves _threads empty, so execute()
			// starts nothing.
			assert(false);
		}

		// the servers open their own connections and do not keep these two
		if (runtimeConnection != null) runtimeConnection.close();
		if (adminConnection != null) adminConnection.close();

		_logger_.debug("Data Service server construction complete:\n " +
				toString());
	}

	public void cleanup () {
		_logger_.debug("Data Service cleanup started:\n" + toString ());

		// go through the threads and have them stopped
		Iterator i = _threads.iterator();
		// Threads are stopped in the order they were added.
		while (i.hasNext()) {
			((ShutdownEnabledObject) i.next()).cleanup();
		}

		_logger_.debug("Data Service cleanup complete:\n" + toString ());
	}

	public void execute() {
		_logger_.info("Data Service execution started:\n" + toString ());

		// go through the threads and start them
		Iterator i = _threads.iterator();
		while (i.hasNext()) {
			// Every entry of _threads must be a Thread here and a ShutdownEnabledObject in
			// cleanup(), or these casts throw ClassCastException.
			Thread thread = (Thread) i.next();

			// give UpdateServer threads precedence by lowering the priority
			// of QueryServer and SyncClient threads
			if (thread instanceof QueryServer) {
				// Priority is lowered relative to the inherited value. setPriority throws
				// IllegalArgumentException if the result falls below Thread.MIN_PRIORITY.
				thread.setPriority(thread.getPriority() - 1);
			} else
			if (thread instanceof SyncClient) {
				thread.setPriority(thread.getPriority() - 1);
				// wait before launching each SyncClient
				try {
					// The 3 s pause comes before each SyncClient starts. A georedundant node of
					// type edge and home has four SyncClients, so it spends at least 12 s here.
					Thread.sleep(3000);
				} catch (InterruptedException xi_) {}
			}

			// start the thread
			thread.start();
		}
		_logger_.debug("Data Service execution complete:\n" + toString ());
	}
}
