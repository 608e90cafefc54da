package com.jaltatia.ses.ds;

import com.jaltatia.ses.core.SESUtils;
import com.jaltatia.ses.core.ShutdownHook;
import com.jaltatia.ses.ds.converter.CanonicalConsumer;
import com.jaltatia.ses.ds.converter.ConverterFactory;
import com.jaltatia.ses.ds.data.Data;
import com.jaltatia.ses.ds.data.DataBase;
import com.jaltatia.ses.ds.data.DataFactory;
import com.jaltatia.ses.ds.data.DataPacket;
import com.jaltatia.ses.ds.data.Message;
import com.jaltatia.ses.ds.jms.util.JMSUtil;
import com.jaltatia.ses.ds.jms.util.MessageSender;
import com.jaltatia.ses.ds.util.PropertiesReader;
import com.jaltatia.ses.ds.util.StampedVersion;

import java.security.GeneralSecurityException;
import java.sql.Timestamp;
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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * ReplicaClient receives updates from the Dataservices Update Channel and
 * processes the packets.
 */
public class ReplicaClient
        extends ShutdownEnabledThread
        implements MessageListener, DataServiceConstants
{
    private static Logger sLogger = Logger.getLogger(ReplicaClient.class);

    /**
     * The interval for checking if the replica_extra table has been
     * updated. The default is five seconds.
     *
     * This is set by the property ReplicaExtraInterval
     */
    private static long sReplicaExtraInterval = 5000;

    /**
     * Every 30 seconds the number of packets received is written to the
     * database.
     *
     * This value is given in milliseconds and cannot be set via properties
     */
    private static final long sReceivedPacketStoreInterval = 30000;

    /**
     * This is used to make sure that the size of log-generated entries does
     * not grow too large.
     */
    private static int sMaximumLogMessageLength = 2000;

    /**
     * The run method checks this boolean to determine if it should stop.
     * This is set to true by cleanup.
     */
    private volatile boolean mStopRequested = false;

    /**
     * This boolean requests the dataservices to be restarted
     */
    private volatile boolean mRestartRequested = false;

    /**
     * Database connection parameters
     */
    private String mDBURL;
    private String mDBUsername;
    private String mDBPassword;
    private String mDBDriver;

    private DataFactory mDataFactory;
    private ConverterFactory mConverterFactory;

    /**
     * The object responsible for interactions with the database
     */
    private DataBase mData;

    /**
     * MessageConsumer is used to initialize the subscription for dataservice
     * updates on the update channel.
     *
     * This is set when the connection to the JMS is established.
     */
    private int mReplicaID = -1;
    private MessageConsumer mConsumer    = null;
    private MessageSender mMessageSender = null;
    private String mClientID             = null;
    private DriverManagerDataSource mDataSource = null;
    private List mExtra;
    private JMSUtil mJMSUtil;
    private String mDBName = null;
    private String mBus = null;
    private String mNodeType;
    private String mLock;

    private boolean mRestartFlag = false;

    /**
     * This is a count of the number of subscriber packets being processed.
     * This count is incremented by processPacketMessage and reset in
     * processIDListByReplicaID. The value is sent in a fetch request so the
     * receiver knows how many packet-reply messages to expect.
     */
    private int mProcessedPacketCount = 0;

    private final AtomicLong mTotalPacketsReceivedCount = new AtomicLong();

    /**
     * Create a new instance of a ReplicaClient
     * @param aClientID the JMS client id
     * @param aDBName the name of the database appended to the database URL
     * @param aBus the bus name used for the JMS destinations
     * @param aMutex the lock shared with code that must hold up the replica
     */
    public ReplicaClient(String aClientID, String aDBName,
                         String aBus, String aMutex)
    {
        String methodName = "Constructor: ";

        mClientID = aClientID;
        mDBName = aDBName;
        mBus = aBus;
        mLock = aMutex;

        //Establish the Database
        mData = initialize();

        try
        {
            // Integer.parseInt throws NumberFormatException on null or non-numeric text. Either
            // way mReplicaID stays -1, which buildSelector treats like a master.
            mReplicaID =
                    Integer.parseInt(
                            mData.getReplicaParam("replica_id", false));
        }
        catch (NumberFormatException nfe)
        {
        }

        mNodeType = mData.getReplicaParam("node_type", false);

        //Establish the JMS Connection
        mJMSUtil = new JMSUtil(mClientID, false);

        //Setup Request sender
        mMessageSender = new MessageSender(
                "jms/queue/com/jaltatia/ses/ds/request-" + mBus,
                false, mClientID, mDataFactory, mConverterFactory);

        // Must follow reading mReplicaID. Bus "down", database "ses" and replica 3 give
        // "down-ses-rep-3".
        setThreadName();

        sLogger.debug(methodName + "Successfully connected to JMS Broker");
    }

    /**
     * Names the calling thread, so the constructor, run and onMessage each name whichever thread
     * executes them.
     */
    private void setThreadName()
    {
        StringBuffer name = new StringBuffer();

        name.append(mBus + "-" + mDBName + "-rep-" + mReplicaID);

        Thread.currentThread().setName(name.toString());
    }

    /**
     * logMessage writes a message to the log file each time a
     * message is received from the JMS queue.
     * @param textMsg A JMS Text Message
     */
    protected void logMessage(TextMessage textMsg)
    {
        try
        {
            // Building the header and body text is skipped unless debug logging is on.
            if(sLogger.isDebugEnabled())
            {
                String propStr = new String();
                for(Enumeration props = textMsg.getPropertyNames();
                    props.hasMoreElements();)
                {
                    String name = (String) props.nextElement();
                    propStr += "  " + name +
                            ": " + textMsg.getStringProperty(name) + "\n";
                }
                String body = textMsg.getText();
                String msgText =
                        "HEADER:\n" + propStr + "BODY: " + body;

                int msgLen = msgText.length();
                // With the default 2000, a 2500-character text is logged as its first 2000
                // characters plus "...", 2003 in all.
                if(msgLen > sMaximumLogMessageLength)
                {
                    msgText =
                            msgText.substring(0, sMaximumLogMessageLength) +
                                    "...";

                }

                sLogger.debug("Received Message: \n" + msgText);
            }
        }
        catch (Exception e)
        {
            // Any failure here is logged, so a logging problem never stops the message from being
            // processed.
            sLogger.error(e.getMessage(), e);
        }
    }

    /**
     * This method is used to initialize this replica client upon startup.
     * It sets up the data source and factories and returns a new
     * Dataservices DB object.
     */
    protected DataBase initialize()
    {
        String methodName    = "initialize: ";
        JdbcTemplate aJdbcTemplate = null;
        DataBase aData = null;

        //First, establish the DataSource variables
        mDataSource = getDataSource(mDBName);

        // DataBase, DataFactory and ConverterFactory all get this one template over a
        // SingleConnectionDataSource, so statements run through it share one connection. The
        // BEGIN/END TRANSACTION pair in onMessage relies on that to group its statements.
        aJdbcTemplate = new JdbcTemplate(mDataSource);

        mDataFactory =     new DataFactory(aJdbcTemplate);

        aData = new DataBase(null, null, null);
        aData.setJdbcTemplate(aJdbcTemplate);

        mConverterFactory = new ConverterFactory(aJdbcTemplate);

        sLogger.debug(methodName + "Successfully connected to DataBase - "
                      + mDataSource.getUrl());

        return(aData);
    }

    /**
     * Creates a single-connection data source for the given database name
     * using the configured driver, URL and credentials.
     */
    DriverManagerDataSource getDataSource(String aDBName)
    {
        // A SingleConnectionDataSource hands out the same connection on every request.
        DriverManagerDataSource dataSource = new SingleConnectionDataSource();

        //Get the db connection parameters
        initializeProperties();

        //Get and set the DriverClassName
        dataSource.setDriverClassName(mDBDriver);

        dataSource.setUsername(mDBUsername);
        dataSource.setPassword(mDBPassword);

        mDBURL = mDBURL + aDBName;
        dataSource.setUrl(mDBURL);

        return(dataSource);
    }

    /**
     * This sets some properties that are used in this class
     */
    private void initializeProperties()
    {
        String methodName = "initializeProperties: ";

        //Get the DBDriver and DBURL
        mDBDriver =
                PropertiesReader.getPropertyString("DatabaseDriver",
                        "org.postgresql.Driver");
        mDBURL =
                PropertiesReader.getPropertyString("DatabaseURL",
                        "jdbc:postgresql://localhost/");

        //get and set username and password if we can
        //otherwise use the defaults.
        try {
            // Each null credential is replaced by its default. A GeneralSecurityException replaces
            // both.
            String[] dbCredentials = SESUtils.getDBCredentials();
            mDBUsername = dbCredentials[0];
            if(mDBUsername == null)
                mDBUsername = "mvss";
            mDBPassword = dbCredentials[1];
            if(mDBPassword == null)
                mDBPassword = "<db-password>";
        } catch (GeneralSecurityException gse) {
            sLogger.error(gse.getMessage(), gse);
            mDBUsername = "mvss";
            mDBPassword = "<db-password>";
        }

        //get the replica extra interval
        sReplicaExtraInterval =
                PropertiesReader.getPropertyLong("ReplicaExtraInterval",
                        sReplicaExtraInterval);

        //This is used to truncate the text message logged when receiving
        //a message from the JMS server.
        sMaximumLogMessageLength =
                PropertiesReader.getPropertyInt("MaximumLogMessageLength",
                        sMaximumLogMessageLength);
    }

    /**
     * synchronizeExtra requests a subscriber id-list for this replica and
     * the packets listed in aExtra.
     *
     * @param aExtra The list of things which this replica needs to get
     * packets for.
     */
    public void synchronizeExtra(List aExtra)
    {
        String methodName = "synchronizeExtra: ";

        sLogger.debug(methodName + "Creating synchronization message for Packet " +
                      "Type: subscriber");

        //Force a full mark-sweep delete and synchronization
        mMessageSender.sendIDListRequestByReplica("subscriber", mReplicaID, 0);

        // Each element must be a LinkedHashMap with packet_type and id keys; anything else throws
        // ClassCastException.
        for(Iterator i = aExtra.iterator(); i.hasNext();)
        {
            LinkedHashMap map = (LinkedHashMap) i.next();
            String packetType = (String) map.get("packet_type");
            // Concatenation turns any id type into text; a missing id becomes "null".
            String id        = "" + map.get("id");
            mMessageSender.sendPacketRequest(packetType, id, 0, 0);
        }
    }

    /**
     * resubscribeUpdateChannel is responsible for managing the subscription to
     * the update channel. If a new id is added to replica_extra or if an
     * existing one is removed, then a new selector needs to be created and
     * added to the subscription.
     */
    private void resubscribeUpdateChannel(List aExtra)
    {
        String methodName = "resubscribeUpdateChannel: ";
        String messageSelector = buildSelector(mReplicaID, mNodeType, aExtra);

        try
        {
            /* Set up the consumer to listen to the update channel */
            if (mConsumer != null)
            {
                // A JMS consumer's selector is fixed at creation, so a changed selector needs the
                // old consumer closed and a new one made.
                mConsumer.close(); /* Close old subscription */
                mConsumer = null;
            }
            mConsumer = mJMSUtil.createConsumer(
                    "jms/topic/com/jaltatia/ses/ds/update-" + mBus, false,
                    messageSelector);
            mConsumer.setMessageListener(this);
            if (sLogger.isDebugEnabled()) {
                sLogger.debug(methodName + "Ready to receive messages from " +
                              "jms/topic/com/jaltatia/ses/ds/update-" + mBus + " with Message Selector = " +
                              messageSelector);
            }
        }
        catch (NamingException ne)
        {
            sLogger.error(ne.getMessage(), ne);
        }
        catch (JMSException jmse)
        {
            sLogger.error(jmse.getMessage(), jmse);
        }
    }

    /**
     * Builds the message selector for the update channel subscription.
     * A master or a replica without an id gets an empty selector.
     */
    private String buildSelector(int aReplicaID, String aNodeType, List aExtra)
    {
        StringBuffer selector = new StringBuffer();

        // If this is not a master make a request for all items
        // destined for this replica
        if (aReplicaID < 0 || "master".equals(aNodeType))
        {
            // Nothing
        }
        else
        {
            // For replica 3 on a non-edge node, with one extra row {packet_type=ppm, id=7}, this
            // builds: ReplicaId = '3' OR ReplicaId = '0' OR (PacketType = 'ppm' AND Id = '7').
            // ReplicaId is compared as a string, so senders must set it as a string property.
            selector.append("ReplicaId = '" + aReplicaID + "' OR " +
                            "ReplicaId = '" +
                            GLOBAL_REPLICA_ID + "'");

            // Edge nodes ignore replica_extra and take every subscriber message that is not an
            // id-list.
            if (aNodeType.startsWith("edge"))
            {
                selector.append(" OR (" +
                                "PacketType = '" +
                                "subscriber' AND " +
                                "MessageType <> '" +
                                "id-list')");
            }
            else
            {
                for (Iterator i = aExtra.iterator(); i.hasNext();)
                {
                    LinkedHashMap map = (LinkedHashMap)i.next();
                    selector.append(" OR (" +
                                    "PacketType = '" +
                                    map.get("packet_type") +
                                    "' AND " + "Id = '" +
                                    map.get("id") + "')");
                }
            }
            sLogger.debug("Subscribe replica Selector= " + selector);
            return selector.toString();
        }

        sLogger.debug("Subscribe replica Selector= ");

        return "";
    }

    private void processIDListByReplicaID(String        aPacketType,
                                          Data          aData,
                                          Message       aMsg)
    {
        //remove orphaned versions
        aData.removeOrphanedVersions();

        //remove deleted packet data for this replica
        aData.removeDeletedPacketData(aMsg.getReplicaID());

        // copy the siglist into the master_versions table
        aData.updateMasterVersionAll(aMsg.getContents(), aMsg.getReplicaID());

        // now request all out-of-date packets
        mMessageSender.sendFetchRequestOutOfDate(
                aPacketType, aMsg.getDestination(),
                aMsg.getReplicaID(), mProcessedPacketCount);

        //the count has been sent, so reset it
        if("subscriber".equals(aPacketType))
        {
            // Only a subscriber id-list resets the count. Id-lists for other types send the
            // running subscriber count unchanged.
            mProcessedPacketCount = 0;
        }
    }

    /**
     * Handles id-list messages with the "list" operation: stores the master
     * versions they carry.
     */
    private void processIDList(String        aPacketType,
                               Data          aData,
                               Message       aMsg)
    {
        aData.updateMasterVersionList(aMsg.getContents(), aMsg.getReplicaID());
    }

    /**
     * This is the master controller for when an id-list message is received.
     */
    private void processIDListMessage(String packetType, Data data,
                                      Message msg)
    {
        String methodName = "processIDListMessage: ";
        sLogger.debug(methodName + "Processing id-list message");

        int replicaId = msg.getReplicaID();
        sLogger.debug(methodName + "replicaId=" + replicaId
                      + " mNodeType=" + mNodeType
                      + " mReplicaID=" + mReplicaID);

        // A master handles only id-lists for replica 0, except ppm id-lists, which it takes for
        // any replica. Any other node handles only id-lists carrying its own replica id.
        if("master".equals(mNodeType))
        {
            if((replicaId != 0) && !("ppm".equals(packetType)))
                return;
        }
        else if(replicaId != mReplicaID)
        {
            sLogger.debug(methodName + "returning early because it is not for this replica");

            return;
        }

        //message operation indicates what kind of processing it implies.
        String operation = msg.getOperation();

        // handle sync for all
        if("all".equals(operation))
        {
            processIDListByReplicaID(packetType, data, msg);
        }
        else if("list".equals(operation))
        {
            processIDList(packetType, data, msg);
        }
        else
        {
            sLogger.error(methodName + "Unexpected operation");
        }
    }

    /**
     * If we receive a message that contains a version stamp, we compare it
     * to the master version stamp that we have currently. If there is no
     * version or the two stamps differ, the version is deleted or updated
     * according to the operation.
     */
    private void processIDMessage(String        aPacketType,
                                  Data          aData,
                                  Message       aMsg)
    {
        String methodName = "processIDMessage: ";

        sLogger.debug(methodName + "Processing id message");

        String id = aMsg.getID();
        StampedVersion version = aMsg.getVersionTimestamp();

        //get the version for this packet if we have one
        StampedVersion masterVersion = aData.getMasterVersion(id);

        //if the master versions are the same, just ignore the message, otherwise
        //need to take some action
        if(masterVersion.isNonVersion() || !masterVersion.equals(version))
        {
            String operation = aMsg.getOperation();

            if("delete".equals(operation))
            {
                aData.deleteVersion(id);
            }
            else if("insert".equals(operation) ||
                    "update".equals(operation))
            {
                aData.updateMasterVersion(id, version);
            }
            else
            {
                sLogger.error(methodName +
                              "Unexpected operation in ReplicaClient");
            }
        }
    }

    private void processPacketMessage(String        aPacketType,
                                      Data          aData,
                                      DataPacket    aDataPacket)
    {
        String methodName = "processPacketMessage: ";

        String id = aDataPacket.getID();
        StampedVersion version = aDataPacket.getVersionTimestamp();

        //get the version for this packet if we have one
        StampedVersion masterVersion = aData.getMasterVersion(id);

        //message operation indicates what kind of processing it implies.
        String operation = aDataPacket.getOperation();

        sLogger.debug(methodName + "Processing packet message with operation=" +
                      operation + " id=" + id);

        //Increment to count subscriber packets received for the purposes of
        //creating a subscriber id-list
        if("subscriber".equals(aPacketType))
        {
            // The count goes up before the operation is checked. Inserts, updates, replies,
            // deletes, skipped packets and unknown operations all count.
            mProcessedPacketCount++;
        }

        if("insert".equals(operation))
        {
            //is this packet newer than what's in the db?
            if(aData.okToStore(aDataPacket))
            {
                //insert the packet data and the version
                aData.insertDataFromPacket(aDataPacket, id);
                aData.insertOrUpdateVersion(id, version);
            }
            else
            {
                sLogger.info(methodName +
                             "Versions match -- skip insert for type/id = " +
                             aPacketType + "/" + id);
                // When the stored data is kept, master_versions is still brought in line with the
                // packet's version.
                if(!masterVersion.equals(version))
                {
                    aData.updateMasterVersion(id, version);
                }
            }
        }
        //treat reply pkts as an update
        else if ("update".equals(operation) ||
                 "reply".equals(operation))
        {
            //is this packet newer than what's in the db?
            if(aData.okToStore(aDataPacket))
            {
                //Does it supercede the data in the update_set?
                if(!aData.isIdInUpdateSet(id))
                {
                    //update the packet data and the version
                    aData.replacePacketData(id, version, aDataPacket);
                    aData.insertOrUpdateVersion(id, version);
                }
                else
                {
                    sLogger.info(methodName + " Found entry in update_set for " +
                                 "type/id " + aPacketType + "/" + id +
                                 " SKIPPING");
                }
            }
            else
            {
                sLogger.info(methodName + "Versions match -- skip update for " +
                             "type/id = " + aPacketType + "/" + id);
                if(!masterVersion.equals(version))
                {
                    aData.updateMasterVersion(id, version);
                }
            }
        }

        else if ("delete".equals(operation))
        {
            // Deletes are applied with no version check.
            aData.removePacketData(id);
            // delete version
            aData.deleteVersion(id);
        }
        else
        {
            sLogger.error(methodName + "Unexpected operation");
        }

        if (sLogger.isInfoEnabled())
        {
            StringBuffer infoMessage = new StringBuffer();
            infoMessage.append(methodName);
            infoMessage.append("Processed Packet with operation = ");
            infoMessage.append(operation);
            infoMessage.append(", PacketType = ");
            infoMessage.append(aPacketType);
            infoMessage.append(" and id = ");
            infoMessage.append(id);
            sLogger.info(infoMessage);
        }
    }

    /**
     * processMessage is responsible for processing the contents of the
     * messages. The processing depends on the type of packet, the
     * message type, and the action.
     * @param aMessage is the message that was just received
     */
    private void processMessage(Message aMessage)
    {
        String methodName = "processMessage: ";

        //extract the primary hooks
        String packetType = aMessage.getPacketType();
        String messageType = aMessage.getMessageType();
        String action = aMessage.getAction();

        sLogger.debug(methodName);

        // Data is used for all reads and writes of the database
        Data data = mDataFactory.createData(packetType);

        //reply is treated like an update
        if(("update".equals(action)) ||
           ("reply".equals(action)))
        {
            Timestamp databaseCreationDate = data.getCreationDate();
            Timestamp messageCreationDate = aMessage.getCreationDate();
            //Messages carrying NON_STAMP skip the creation date check
            if(messageCreationDate.compareTo(StampedVersion.NON_STAMP) != 0)
            {
                //A different creation date means the message belongs to a
                //different database and is ignored
                if(messageCreationDate.compareTo(databaseCreationDate) != 0)
                {
                    //signature packets are exempt from this check
                    if(!"signature".equals(packetType))
                    {
                        sLogger.info("Non-matching creationDate, Msg: " +
                                     messageCreationDate + " DB: " +
                                     databaseCreationDate);

                        // This return, and the ones below for unknown types or actions, also skip
                        // the restart-flag update at the end.
                        return;
                    }
                }
            }

            //id only messages
            if ("id".equals(messageType))
            {
                processIDMessage(packetType, data, aMessage);
            }
            else if("id-list".equals(messageType))
            {
                processIDListMessage(packetType, data, aMessage);
            }
            //packets include payload
            else if("packet".equals(messageType))
            {
                processPacketMessage(packetType, data,
                                     (DataPacket) aMessage);
            }

            //If we didn't recognize the message type, error
            else
            {
                sLogger.error(methodName + "Unknown Message Type: " +
                              messageType);
                return;
            }
        }
        else
        {
            sLogger.error(methodName + "Unexpected Action: " + action);
            return;
        }

        if (sLogger.isInfoEnabled())
        {
            StringBuffer infoMessage = new StringBuffer();
            infoMessage.append(methodName);
            infoMessage.append("Message Processed with MessageType = ");
            infoMessage.append(messageType);
            infoMessage.append(", PacketType = ");
            infoMessage.append(packetType);
            infoMessage.append(" and Action = ");
            infoMessage.append(action);
            sLogger.info(infoMessage);
        }

        //if we need to restart, keep that fact known to the replica client
        mRestartRequested |= data.isRestartRequested();
    }

    /**
     * This method is responsible for handling messages from the JMS update
     * channel. It uses the methods above to process the messages.
     */
    @Override
    public void onMessage(javax.jms.Message aMessage)
    {
        String methodName = "onMessage: ";

        setThreadName();

        String packetType = "";
        String messageType = "";

        // Counted before any validation, so non-text and rejected messages are included.
        mTotalPacketsReceivedCount.incrementAndGet();

        try
        {
            // Process TextMessages only - other formats are invalid
            if(aMessage instanceof TextMessage)
            {
                TextMessage textMsg = (TextMessage) aMessage;

                logMessage(textMsg);

                // MessageType is required for every message; PacketType is checked here only for
                // packet messages.
                messageType = textMsg.getStringProperty("MessageType");
                if (messageType == null)
                {
                    sLogger.error(methodName +
                                  "Message has a null MessageType header");
                    return;
                }

                Message msg = null;

                // Packet messages need a packetType
                if("packet".equals(messageType))
                {
                    packetType = textMsg.getStringProperty("PacketType");
                    if (packetType == null)
                    {
                        sLogger.error(methodName +
                                      "Message has a null PacketType header");
                        return;
                    }

                    CanonicalConsumer consumer =
                            mConverterFactory.createConsumer(packetType);
                    if(consumer == null)
                    {
                        // With no converter for the packet type the message is dropped without a
                        // log entry.
                        return;
                    }

                    // Translate the text to a DataPacket
                    msg = DataPacket.create(textMsg);

                    // Convert the contents of the message
                    msg = consumer.convert((DataPacket) msg);
                }

                // just parse the header of the object
                else
                {
                    msg = Message.create(textMsg);
                }

                try
                {
                    // synchronize this so that the cleanout code can hold
                    // up the replica client
                    synchronized (mLock)
                    {
                        mData.getJdbcTemplate().execute("BEGIN TRANSACTION");
                        mData.setReplicating(true);
                        processMessage(msg);
                        mData.setReplicating(false);
                    }
                }

                catch (Exception e)
                {
                    sLogger.error(e.getMessage(), e);
                    // The flag set above would otherwise be committed by END TRANSACTION.
                    mData.setReplicating(false);
                }
                finally
                {
                    // END TRANSACTION is in finally, so the transaction is closed even when
                    // processing throws. Exceptions are only logged and never reach the JMS
                    // provider.
                    mData.getJdbcTemplate().execute("END TRANSACTION");
                }

                sLogger.info(methodName + " DONE " + messageType +
                             " message processed");
            }

            // Log any unidentified messages
            else
            {
                sLogger.error(methodName +
                              "Received unexpected message: " +
                              aMessage.getClass().getName());
            }
        }

        catch (JMSException jmse)
        {
            sLogger.error(jmse.getMessage(), jmse);
            return;
        }

        catch (Exception e)
        {
            sLogger.error(e.getMessage(), e);
            return;
        }
    }

    /**
     * This method is used to process extra items as they change and handles
     * updating the bus consumer listen interface selector string.
     */
    @Override
    public void run()
    {
        String methodName = "run: ";

        setThreadName();

        sLogger.info(methodName + "Replica Client Running");

        List oldExtra = null;
        int timeSinceLastWrite = 0;

        //clear this entry because we've restarted
        mData.clearPacketCounters("total_packets_received");

        // get the updated list of extra packets to process
        try
        {
            oldExtra = mData.getReplicaExtra();
            mExtra = mData.getReplicaExtra();
        }
        catch (Exception e)
        {
            sLogger.error(e.getMessage(), e);
        }

        // We need to listen even if we are a master in case of an update.
        resubscribeUpdateChannel(mExtra);

        while (!mStopRequested && !mRestartRequested)
        {
            try
            {
                //If the extra list of packets has changed make
                //the necessary modifications to the JMS
                //subscription. Make sure we synchronize any
                //additional items in replica_extra.
                if (!mExtra.equals(oldExtra))
                {
                    resubscribeUpdateChannel(mExtra);
                    synchronizeExtra(mExtra);
                    oldExtra = mExtra;
                }
                // The list is re-read after the comparison, so a change found here is acted on one
                // interval later, 5000 ms by default.
                mExtra = mData.getReplicaExtra();

                // This counts intervals slept, not wall time. With the default 5000 ms the count
                // is written every sixth pass (30000 ms). With 7000 ms it is written after five
                // passes, at 35000 ms.
                if(timeSinceLastWrite >= sReceivedPacketStoreInterval)
                {
                    //Store the current count of received packets, taken and
                    //zeroed in one step
                    mData.writePacketCount("total_packets_received",
                                           mTotalPacketsReceivedCount.getAndSet(0));
                    // The counter therefore holds only packets received since the last write.
                    timeSinceLastWrite = 0;
                }
            }
            catch(OutOfMemoryError oom)
            {
                try
                {
                    sLogger.debug(methodName + " Out Of Memory");
                    sLogger.error(oom.getMessage(), oom);
                }
                catch (OutOfMemoryError keepTaughtWarningsQuiet)
                {
                   // Do not attempt to log even the out-of-memory error
                }
                // This is the same exit status used for a requested restart.
                System.exit(EXIT_RESTART);
            }
            catch (Exception e)
            {
                sLogger.error(e.getMessage(), e);
            }

            try
            {
                timeSinceLastWrite += sReplicaExtraInterval;
                Thread.sleep(sReplicaExtraInterval);
            }
            catch (InterruptedException ie)
            {
            }
        }

        // Resources are released for both a stop and a restart; a restart then exits with status
        // 2.
        shutdown();

        if(mRestartRequested)
        {
            sLogger.info(methodName + " Restarting Dataservices!!");

            System.exit(EXIT_RESTART);
        }
    }

    private void shutdown()
    {
        String methodName = "shutdown: ";

        sLogger.info(methodName + "Shutdown requested");

        //relinquish connections to the JMS server
        try
        {
            // In JMS, closing the consumer waits for a running onMessage to finish. Closing it
            // before database cleanup means no message is mid-transaction when the connection
            // goes.
            if (null != mConsumer)
            {
                mConsumer.close();
            }
            if(null != mJMSUtil)
            {
                mJMSUtil.cleanup();
            }
        }
        catch (JMSException jmse)
        {
            sLogger.error(jmse.getMessage(), jmse);
        }

        //relinquish connections to the database
        mData.cleanup();

        mDataFactory.cleanup();
        mConverterFactory.cleanup();
        mMessageSender.cleanup();

        sLogger.info(methodName + "Shutdown complete");
    }

    @Override
    public void cleanup()
    {
        // Only a flag is set. The loop sees it after the current sleep, up to
        // sReplicaExtraInterval later.
        mStopRequested = true;
    }

    public static void main(String[] args)
    {
        String methodName = "main: ";

        // Two arguments are required; any extra ones are ignored.
        if (args.length < 2)
        {
            sLogger.error("USAGE: java com.jaltatia.ses.ds.ReplicaClient <DBName> " +
                          "<busName - down/up>");
            System.exit(EXIT_ERROR);
        }

        String mutex = "mutex";
        String dbName = args[0];
        String busName = args[1];

        // Must be set before the constructor, which creates the JMSUtil.
        JMSUtil.setProtocol("tcp");
        ReplicaClient client = new ReplicaClient(null, dbName, busName, mutex);
        ShutdownHook shutdownHook = new ShutdownHook(client);

        client.start();
        shutdownHook.execute();

        sLogger.info(methodName + "Replica client shutdown complete");
    }
}
