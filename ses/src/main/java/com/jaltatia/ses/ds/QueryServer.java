package com.jaltatia.ses.ds;

import com.jaltatia.ses.core.ShutdownHook;
import com.jaltatia.ses.ds.converter.CanonicalConsumer;
import com.jaltatia.ses.ds.converter.ConverterFactory;
import com.jaltatia.ses.ds.data.DataBase;
import com.jaltatia.ses.ds.data.DataFactory;
import com.jaltatia.ses.ds.data.DataPacket;
import com.jaltatia.ses.ds.data.Message;
import com.jaltatia.ses.ds.jms.util.JMSUtil;
import com.jaltatia.ses.ds.jms.util.MessageSender;
import com.jaltatia.ses.ds.util.PropertiesReader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Polls the node's redundancy state every second, subscribes to the request queue only while
 * authoritative, answers id, id-list and packet queries, and stores packet counts every 30
 * seconds.
 */
public class QueryServer extends ShutdownEnabledThread implements
		MessageListener, DataServiceConstants {

	private static Logger sLogger = Logger.getLogger(QueryServer.class);

	private DriverManagerDataSource mDataSource;

	protected JdbcTemplate mJdbcTemplate;

	protected String mDBName;
	private DataFactory mDataFactory;
	private ConverterFactory mConverterFactory;

	private MessageConsumer mConsumer = null;
	private String mClientID = null;
	private MessageSender mMessageSender;

	private JMSUtil mJMSUtil;

	private volatile boolean mStopRequested = false;

	private String mBus = null;

	private String mLock;
	
	protected String mSelector;
	protected int mReplicaId=-1;

	protected boolean mAuthoritative = false;

	// packet counts, written out and reset periodically; counted on the listener thread
	private final AtomicLong mTotalPacketsSentCount = new AtomicLong();
	private final AtomicLong mTotalPacketsReceivedCount = new AtomicLong();

	private static final long sQueryServerInterval = 1000; // milliseconds
	private static final long sSentPacketStoreInterval = 30000; // milliseconds

	private static int sMaximumLogMessageLength = 2000;
	

	public QueryServer(final String aClientID, final String aDBName, final String aBus, final String aMutex) throws SQLException {
		super();

		// Checked only when assertions are enabled; a null bus fails here with
		// NullPointerException either way.
		assert aBus.length() > 0;

		String methodName = "Constructor: ";

		mClientID = aClientID;
		mDBName = aDBName;
		mDataSource = DataService.getDataSource(mDBName);
		mBus = aBus;
		mLock = aMutex;

		mJdbcTemplate = new JdbcTemplate(mDataSource);

		mDataFactory = new DataFactory(mJdbcTemplate);
		mConverterFactory = new ConverterFactory(mJdbcTemplate);

		sLogger.debug(methodName + "Successfully connected to Database - "
				+ mDataSource.getUrl());

		mJMSUtil = new JMSUtil(mClientID, false);

		// Example: bus "up" publishes to "jms/topic/com/jaltatia/ses/ds/update-up".
		mMessageSender = new MessageSender("jms/topic/com/jaltatia/ses/ds/update-" + mBus, 
				false, null, mDataFactory, mConverterFactory);

		// Needs mDataFactory from above. It also sets mReplicaId, so it must run before
		// setThreadName() for the name to carry the replica id.
		mSelector = buildSelector();
		
		setThreadName();
		
		initializeProperties();

		sLogger.debug(methodName + "Successfully connected to JMS Broker");
	}
	
	private void initializeProperties(){
		// The limit is static, so the last constructed instance sets it for all instances.
		sMaximumLogMessageLength = PropertiesReader.getPropertyInt("MaximumLogMessageLength", sMaximumLogMessageLength);
	}

	private void setThreadName() {
		StringBuffer name = new StringBuffer();

		// Example: bus "down", database "ds", replica -1 gives "down-ds-que--1".
		name.append(mBus + "-" + mDBName + "-que-" + mReplicaId);

		// Renames the calling thread. From the constructor that is the creating thread, not this
		// one; run() and onMessage() rename their own threads.
		Thread.currentThread().setName(name.toString());
	}

	protected void logMessage(TextMessage aTextMsg) {

		try {

			if (sLogger.isDebugEnabled()) {

				// Log the entire message (header and body) in a single call to
				// the sLogger so
				// that the message will be kept together:

				String propStr = new String();
				String name, body;
				
				Enumeration props = aTextMsg.getPropertyNames();
				while (props.hasMoreElements()) {
					name = (String) props.nextElement();
					propStr = propStr + "  " + name + ": "
							+ aTextMsg.getStringProperty(name) + "\n";
				}

				body = aTextMsg.getText();

				String msgText = "HEADER:\n" + propStr + "BODY: " + body;

				// truncate overly long messages
				int msgLen = msgText.length();
				// Example: with the default 2000 and 2500 characters of text, 2000 characters plus
				// "..." are logged.
				if (msgLen > sMaximumLogMessageLength) {
					msgText = msgText
							.substring(0, sMaximumLogMessageLength) + "...";
				}
				sLogger.debug("Received Message: \n" + msgText);
			}

		} catch (Exception e) {
			sLogger.error(e.getMessage(), e);
		}
	}

	/*
	 * This method handles "id" queries by sending a reply message for the
	 * supplied id and packet type.
	 */
	private void processIDMessage(Message aMessage, String aPacketType, String aMessageType) {

		String methodName = "processIDMessage: ";

		sLogger.debug(methodName + " for Packet Type: " + aPacketType
						+ ",aMessageType=" + aMessageType);
		
		if (!"id".equals(aMessageType)) {
			sLogger.error(methodName
					+ "Unexpected MessageType in id query: " + aMessageType);
			return;
		}

		String id = aMessage.getID();

		if (id == null) {
			sLogger.error(methodName + "Missing ID in id query");
			return;
		}

		mMessageSender.sendIDMessage(aPacketType, "reply", id, Message.operationAttribute("update"));
	}

	/*
	 * This method handles "id-list" queries. A "replica-id" message type
	 * requests the ids belonging to the given replica; an "id-list" message
	 * type replies with the supplied list of ids.
	 * 
	 * Only authoritative query servers respond to id-list queries.
	 */
	private void processIDListMessage(final Message aMessage,
			final String aPacketType, final String aMessageType) {

		String methodName = "processIDListMessage: ";

		// Non-authoritative servers ignore id-list queries without logging.
		if (!mAuthoritative) {
			return;
		}

		sLogger.debug(methodName + " for Packet Type: " + aPacketType
						+ ",aMessageType=" + aMessageType);

		if ("replica-id".equals(aMessageType)) {

			int replicaID = aMessage.getReplicaID();

			// Any negative replica id counts as missing.
			if (replicaID < 0) {
				sLogger.error(methodName + "Missing ReplicaID in id-list query");
				return;
			}

			mMessageSender.sendIDListByReplicaIDMessage(aPacketType, replicaID, aMessage.getDestination());

		} else if ("id-list".equals(aMessageType)) {

			ArrayList<LinkedHashMap<String, Long>> contents = aMessage
					.getContents();
			List<String> idList = new ArrayList<String>();

			// Flattens the keys of every map in order; the Long values are ignored.
			for (int i = 0; i < contents.size(); i++) {
				LinkedHashMap<String, Long> idMap = contents.get(i);
				Iterator<String> iterator = idMap.keySet().iterator();
				while (iterator.hasNext())
					idList.add(iterator.next());
			}
			mMessageSender.sendIDListMessage(aPacketType, idList, mReplicaId);
		} else {
			sLogger.error(methodName
					+ "Unexpected MessageType in id query: " + aMessageType);
			return;
		}
	}

	/*
	 * This method handles "packet" queries. It takes the supplied id, or ids,
	 * and sends back the corresponding packets in a reply message.
	 */
	private void processPacketMessage(Message aMessage, String aPacketType,
			String aMessageType) {

		String methodName = "processPacketMessage: ";

		sLogger.debug(methodName + " for Packet Type: " + aPacketType
						+ ",aMessageType=" + aMessageType);

		String selector = "";
		
		LinkedHashMap<String, String> attrs = Message.operationAttribute("reply");

		if ("id".equals(aMessageType)) {

			String id = aMessage.getID();

			if (id == null) {
				sLogger.error(methodName + "Missing ID in packet query");
				return;
			}

			// count the number of packets which we ship out the door...
			mTotalPacketsSentCount.incrementAndGet();

			mMessageSender.sendPacket(aPacketType, "reply", id, "reply",
					selector, attrs);

		} else if ("id-list".equals(aMessageType)) {

			ArrayList<LinkedHashMap<String, Long>> contents = aMessage.getContents();
			List<String> idList = new ArrayList<String>();

			for (int i = 0; i < contents.size(); i++) {
				LinkedHashMap<String, Long> idMap = contents.get(i);
				Iterator<String> iterator = idMap.keySet().iterator();
				while (iterator.hasNext())
					idList.add(iterator.next());
			}

			// the packet list counts as a single sent packet, so this count
			// is approximate

			mTotalPacketsSentCount.addAndGet(1);

			mMessageSender.sendPacketList(aPacketType, "reply", "reply", idList,
					attrs);

		} else {

			sLogger.error(methodName
					+ "Unexpected MessageType in packet query: " + aMessageType);
			return;
		}

	}

	private void processMessage(Message aMessage) {
		String methodName = "processMessage: ";

		// Determine the packet type:

		String packetType = aMessage.getPacketType();

		// Retrieve the action (always "query" for this component):

		String action = aMessage.getAction();

		// Only logged; the query type still decides handling. The Action header was already
		// required to be "query".
		if (!"query".equals(action)) {
			sLogger.error(methodName + "Unexpected Action: " + action);
		}

		// Retrieve the message type:

		String messageType = aMessage.getMessageType();
		
		// Retrieve the query type:
		
		String queryType = aMessage.getQueryType();

		sLogger.debug(methodName + "packetType=" + packetType + " action=" + action
						+ " messageType=" + messageType + " queryType=" + queryType);

		sLogger.info(methodName + "Processing query of type " + queryType); 
		
		if ("id".equals(queryType)) {
			processIDMessage(aMessage, packetType, messageType);

		} else if ("id-list".equals(queryType)) {
			processIDListMessage(aMessage, packetType, messageType);

		} else if ("packet".equals(queryType)) {
			processPacketMessage(aMessage, packetType, messageType);

		} else {

			sLogger.error(methodName + "Unrecognized QueryType: " + queryType);
			return;
		}

	}

	private void processQueryMessage(final TextMessage aTextMsg) {

		String methodName = "processQueryMessage: ";
		sLogger.debug(methodName + "Processing query");

		try {

			// Parse the PacketType header:

			String packetType = "";
			String action = "";
			String messageType = "";

			// Headers are checked in order, and the first missing one drops the message after
			// logging.
			if ((packetType = aTextMsg.getStringProperty("PacketType")) == null) {
				sLogger.error(methodName
						+ "Message has a null PacketType header");
				return;
			}

			// Parse the Action header

			if ((action = aTextMsg.getStringProperty("Action")) == null) {
				sLogger.error(methodName + "Message has  a null Action header");
				return;
			}

			if (!"query".equals(action)) {
				sLogger.error(methodName + "Unknown action " + action);
				return;
			}

			// parse the MessageType header:

			if ((messageType = aTextMsg.getStringProperty("MessageType")) == null) {
				sLogger.error(methodName
						+ "Message has a null MessageType header");
				return;
			}

			sLogger.debug(methodName + "packetType=" + packetType + " action=" + action
					+ " messageType=" + messageType);

			// Read the rest of the message into the correct representation
			// depending on the MessageType...

			Message msg;

			if ("packet".equals(messageType)) {

				// Now construct an appropriate object for representing the
				// packet
				// and read the packet in, with conversion:

				final CanonicalConsumer consumer = mConverterFactory
						.createConsumer(packetType);

				// An unsupported packet type is dropped at debug level only.
				if (consumer == null) {
					sLogger.debug(methodName
							+ "null consumer for packetType=" + packetType);
					return;
				}

				// A missing Version header is warned about but the packet is still processed.
				if (aTextMsg.getStringProperty("Version") == null) {
					sLogger.warn(methodName
							+ "Message does not have a non-null Version header");
				}

				msg = DataPacket.create(aTextMsg);

				msg = consumer.convert((DataPacket) msg);

			} else {

				msg = Message.create(aTextMsg);
			}

			// Handle the query:

			synchronized (mLock) {
				processMessage(msg);
			}

			sLogger.info(methodName + messageType + " query processed");

		} catch (JMSException jmse) {
			sLogger.error(jmse.getMessage(), jmse);
		}
	}
	
	/*
	 * Builds the message selector used when subscribing for queries; can be
	 * overridden by subclasses.
	 */
	protected String buildSelector(){
		String result = "DestinationId = '0' OR DestinationId IS NULL";
		
		DataBase data = new DataBase(null, null, null);
		data.setJdbcTemplate(mDataFactory.getJDBCTemplate());
		String nodeType = data.getReplicaParam("node_type", true);
		if (!nodeType.equals("master") ) {
			// Non-master nodes subscribe with their replica id as the
			// destination id; the master keeps the default selector.
			try {
				String replicaId = data.getReplicaParam("replica_id", false);
				// Parsed before the selector is replaced, so a non-numeric replica_id keeps the
				// default selector and leaves mReplicaId unchanged (-1 if never set).
				mReplicaId = Integer.parseInt(replicaId);
				result = "DestinationId = '"+mReplicaId+"'";
			} catch (NumberFormatException nfe_)
			{
			}
		}
		
		sLogger.debug("Subscribe query Selector= "+result);
		return result;
	}	

	private void receiveMessages(String aJNDIDestinationName) {

		String methodName = "receiveMessages: ";

		// Rebuilt on each subscribe so a replica id changed since construction takes effect; the
		// thread name is refreshed afterwards for the same reason.
		mSelector = buildSelector();

		// Stays null if the subscription fails, so that run() tries again.
		mConsumer = null;
		try {

			mConsumer = mJMSUtil.createConsumer(aJNDIDestinationName, false, mSelector);
			mConsumer.setMessageListener(this);

			sLogger.debug(methodName
					+ "Ready to receive messages from " + aJNDIDestinationName);

		} catch (NamingException ne) {
			sLogger.error(ne.getMessage(), ne);
		} catch (JMSException jmse) {
			sLogger.error(jmse.getMessage(), jmse);
		}

		setThreadName();
	}

	public void onMessage(javax.jms.Message aMessage) {

		String methodName = "onMessage: ";

		setThreadName();

		// Messages can still arrive between losing authority and the consumer being closed in
		// run(); they are dropped here.
		if (!mAuthoritative) {
			sLogger.debug("Discarding backup message in QueryServer::onMessage");
			return;
		}

		boolean didTransact = false;
		try {

			if (aMessage instanceof TextMessage) {

				TextMessage textMsg = (TextMessage) aMessage;

				logMessage(textMsg);

				// begin a transaction.
				mJdbcTemplate.execute("BEGIN TRANSACTION");
				// Set only after BEGIN succeeds, so END is never sent without a matching BEGIN.
				// END still runs when processing throws.
				didTransact = true;

				processQueryMessage(textMsg);

				// processQueryMessage catches JMSException and returns early on bad headers, so
				// dropped messages are counted too. Only other exceptions skip this count.
				mTotalPacketsReceivedCount.incrementAndGet();

			} else {

				sLogger.error(methodName
						+ "Received unexpected message: " + aMessage);
			}
		} catch (Exception e) {
			sLogger.error(e.getMessage(), e);
		} finally {
			if (didTransact) {
				// commit the database changes...
				mJdbcTemplate.execute("END TRANSACTION");
			}
		}
	}

	public void run() {

		String methodName = "run: ";

		setThreadName();

		DataBase data = new DataBase(null, null, null);
		data.setJdbcTemplate(mJdbcTemplate);

		boolean wasAuthoritative = false;
		long timeSinceLastWrite = 0;

		try {
			// Clear packet counters:

			data.clearPacketCounters("total_packets_sent");
			data.clearPacketCounters("total_packets_received");

			while (!mStopRequested) {

				// Write out packet counts:

				if (timeSinceLastWrite >= sSentPacketStoreInterval) {

					// each value is taken and set back to zero in one step, so that each
					// write covers only the last interval

					data.writePacketCount("total_packets_sent",
							mTotalPacketsSentCount.getAndSet(0));

					data.writePacketCount("total_packets_received",
							mTotalPacketsReceivedCount.getAndSet(0));

					timeSinceLastWrite = 0;
				}

				// Read this node's redundancy state from the boot parameters;
				// the query server is authoritative only when the node is
				// "primary" or "simplex":

				String query = "SELECT value FROM local_parameters WHERE "
						+ "application = 'boot' AND scope = 'system' AND name = 'redundancy_state'";

				String rs = null;
				try {
					rs = mJdbcTemplate.queryForObject(query, String.class);
				} catch (EmptyResultDataAccessException erdae) {
					// if the item does not exist, that is ok case for QS
				}
				// A missing redundancy_state row leaves rs null, which counts as not
				// authoritative, the same as any value other than "primary" or "simplex".
				mAuthoritative = "primary".equals(rs) || "simplex".equals(rs);

				if (mAuthoritative && !wasAuthoritative) {

					// start receiving queries

					receiveMessages("jms/queue/com/jaltatia/ses/ds/request-"
							+ mBus);

				} else if (!mAuthoritative && wasAuthoritative) {
					
					// discontinue from receiving messages

					if (mConsumer != null) {
						try {
							// mConsumer keeps the closed consumer, so shutdown() closes it again,
							// and a later regain of authority replaces it.
							mConsumer.close();
							sLogger.debug(methodName
									+ "Unsubscribe query " + mSelector);
						} catch (JMSException x_) {
							sLogger.error(x_.getMessage(), x_);
						}
					}
				}
				else {
					// An authoritative server whose subscription failed tries again on each pass.
					if (mAuthoritative && mConsumer == null) {
						receiveMessages("jms/queue/com/jaltatia/ses/ds/request-"
								+ mBus);
					}
					// Sleep happens only on iterations without a state change, so a transition is
					// followed at once by another check. The write timer counts slept intervals
					// only, not time spent in queries or transitions, so real time between writes
					// runs past 30 seconds.
					try {
						timeSinceLastWrite += sQueryServerInterval;
						Thread.sleep(sQueryServerInterval);
					} catch (InterruptedException x_) {
					}
				}

				wasAuthoritative = mAuthoritative;
			}
			
		} catch (OutOfMemoryError oom) {
			// Logging may itself run out of memory, so that failure is swallowed before exiting
			// with status 2 without running shutdown().
			try {
				sLogger.debug(methodName + " Out Of Memory");
				sLogger.error(oom.getMessage(), oom);
			} catch (OutOfMemoryError oom2) {
			}

			System.exit(EXIT_RESTART);

		} catch (CannotGetJdbcConnectionException x_) {
			sLogger.error(x_.getMessage(), x_);
		}

		shutdown();
	}

	private void shutdown() {

		String methodName = "shutdown: ";

		sLogger.info(methodName + "Shutdown requested");

		try {
			if (mConsumer != null)
				mConsumer.close();
			if (mJMSUtil != null)
				mJMSUtil.cleanup();
		} catch (JMSException jmse) {
			sLogger.error(jmse.getMessage(), jmse);
		}

		mDataFactory.cleanup();
		mConverterFactory.cleanup();
		mMessageSender.cleanup();

		sLogger.info(methodName + "Shutdown complete");
	}

	public void cleanup() {
		// Only sets the flag; the loop notices it at its next check, up to one interval later.
		mStopRequested = true;
	}

	public static void main(String[] args) {

		String methodName = "main: ";

		if (args.length < 2) {
			sLogger.error("USAGE: java com.jaltatia.ses.ds.QueryServer <DBName> <busName - down/up>");
			System.exit(EXIT_ERROR);
		}

		String mutex = "mutex";

		final String dbName = args[0];
		final String busName = args[1];

		JMSUtil.setProtocol("tcp");

		try {

			// Runs with a null client id.
			QueryServer queryServer = new QueryServer(null, dbName, busName, mutex);
			ShutdownHook shutdownHook = new ShutdownHook(queryServer);

			queryServer.start();

			shutdownHook.execute();

		} catch (Exception x_) {
			sLogger.error(x_.getMessage(), x_);
		}

		sLogger.info(methodName + "Query Server shutdown complete");
	}

}
