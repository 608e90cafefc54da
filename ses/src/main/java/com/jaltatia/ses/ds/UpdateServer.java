package com.jaltatia.ses.ds;

import com.jaltatia.ses.core.ShutdownHook;
import com.jaltatia.ses.ds.converter.ConverterFactory;
import com.jaltatia.ses.ds.data.DataBase;
import com.jaltatia.ses.ds.data.DataFactory;
import com.jaltatia.ses.ds.data.Message;
import com.jaltatia.ses.ds.jms.util.JMSUtil;
import com.jaltatia.ses.ds.jms.util.MessageSender;
import com.jaltatia.ses.ds.util.PropertiesReader;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * This class is responsible for reading registrations from a Database that need to be updated, and providing
 * the data to a MessageSender object which will then send the records to the bus.
 * 
 * Time between packet sends and packet size are controlled by the variables:
 * sUpdateSetIntervalDown,
 * sUpdateSetIntervalUp,
 * sUpdateLimit
 */
public class UpdateServer extends ShutdownEnabledThread {
    
    private static Logger sLogger = Logger.getLogger(UpdateServer.class);

    // -----------------------------------------------------------------------------------------------------------------
    // Class constants with defaults
    // -----------------------------------------------------------------------------------------------------------------
    private static long       sUpdateSetIntervalDown = 1000;  //  time to wait between sending the packets of registration records  
    /**
     * Both intervals are static, so initialize() in any instance overwrites them for every
     * UpdateServer in the JVM. run() reads the Up value only when the bus is "up".
     */
    private static long       sUpdateSetIntervalUp = 1000;  //  time to wait between sending the packets of registration records  
    /**
     * main() overwrites this from args[3] after the constructor has run, so the command-line limit
     * wins over the UpdateLimit property.
     */
    private static int        sUpdateLimit           = 1000;  //  limit of records that can be added to a packet

    // store the total packets sent every (sSentPacketStoreInterval) time interval
    // unit of the time interval is in milliseconds.
    // currently set to be every 30 seconds
    private static final long sSentPacketStoreInterval = 30000;

    private DriverManagerDataSource mDataSource;
    private String                  mDBName;
    private DataBase                mData;                    // data access object for this class 
    private DataFactory             mDataFactory;             // data access object factory
    private ConverterFactory        mConverterFactory;        // converter factory
    private MessageSender           mMessageSender;
    /**
     * processUpdates() synchronizes on this object. main() passes the literal "mutex", and string
     * literals are interned, so every server given that literal shares one lock.
     */
    private String                  mLock;                    // lock held while building and sending a packet 

    protected String                mBus;                   // name of the bus (down, up or home) to use in super class 
    private String                  mDirection;             // bus direction (down or up) - for picking up the updates

    /**
     * Set by cleanup() and checked once per poll, so the loop ends only after the current sleep
     * finishes.
     */
    private volatile boolean        mStopRequested = false; // has shutdown been requested?

    /**
     * Reset to zero each time it is written to the database, so each stored value covers one store
     * interval.
     */
    private long                    mTotalPacketsSentCount = 0;    // keep the count of the total packets sent during
                                                                   //   sSentPacketStoreInterval
    /**
     * Constructor. 
     * 
     *  aConn     is a connection to the DS database
     *  aBus      is the bus name to send to (down, up, or home) 
     *  aDirection is the direction used when picking up the updates
     */
    public UpdateServer ( Connection aConn, String aDBName, String aBus, String aDirection, String aMutex ) 
    throws SQLException {
        
        String methodName = "Constructor: ";
        mDBName       = aDBName;
        mDataSource   = DataService.getDataSource( mDBName );
        mLock         = aMutex;
        // mDataSource must be set first because initialize() builds the JdbcTemplate from it.
        // initialize() also sets mDataFactory and mConverterFactory, which the MessageSender below
        // needs.
        mData         = initialize();
        mBus          = aBus;
        mDirection    = aDirection;

        // For example, bus "down" gives the topic "jms/topic/com/jaltatia/ses/ds/update-down".
        mMessageSender = new MessageSender( "jms/topic/com/jaltatia/ses/ds/update-" + mBus, false, null,
                                            mDataFactory, mConverterFactory );
        setThreadName();
        sLogger.debug( methodName + "Successfully connected to JMS Broker" );
    }

    /**
     * Set the name of the thread to {bus}-{database}-upd-{direction} for clarity
     */
    private void setThreadName() {
        StringBuffer name = new StringBuffer();
        name.append( mBus+"-"+mDBName+"-upd-"+mDirection );
        // Renames whichever thread calls it: the constructing thread from the constructor, the
        // worker thread from run(). For example, bus "down", database "ds" and direction "up" give
        // "down-ds-upd-up".
        Thread.currentThread().setName( name.toString() );
    }

    /**
     * Connect to the DB, construct the DAO object that will be used to get data from the DB, and 
     * look up the configuration variables
     */
    private DataBase initialize() {
        String methodName = "initialize: ";
        JdbcTemplate jdbcTemplate = new JdbcTemplate(mDataSource);
        mDataFactory = new DataFactory(jdbcTemplate);
        DataBase data = new DataBase(null, null, null);
        data.setJdbcTemplate(jdbcTemplate);

        mConverterFactory = new ConverterFactory( jdbcTemplate );

        sLogger.debug( methodName + "Successfully connected to DataBase - " + mDataSource.getUrl() );
        
        sUpdateSetIntervalDown = PropertiesReader.getPropertyLong( "UpdateSetIntervalDown", sUpdateSetIntervalDown );
        sUpdateSetIntervalUp   = PropertiesReader.getPropertyLong( "UpdateSetIntervalUp",   sUpdateSetIntervalUp );
        sUpdateLimit           = PropertiesReader.getPropertyInt( "UpdateLimit",            sUpdateLimit );
        return data;
    }

    /**
     * Build a message and send it to the bus via the mMessageSender
     * @param aPacketType
     * @param aPacketID
     * @param aOp
     * @param aReplicaID
     */
    private void buildAndSend(String aPacketType, String aPacketID, String aOp, String aReplicaID){
        // build Packet
        LinkedHashMap attrs = Message.operationAttribute(aOp);
        // Counted only after sendPacket returns, so a packet whose send throws is not included in
        // the total.
        mMessageSender.sendPacket(aPacketType, "update", aPacketID, aOp, aReplicaID, attrs);
        mTotalPacketsSentCount++;
    }

    /**
     * Process the updates by forwarding each of them to the MessageSender, which sends it
     * to the given bus.
     * @param aUpdateList found update list
     */
    private void processUpdates( List aUpdateList ) {
        String methodName = "processUpdates: ";
        LinkedHashMap updateRow;
        String op, packetID, packetType, replicaID;

        sLogger.info( methodName + "Processing updates" );

        Iterator i = aUpdateList.iterator();
        while( i.hasNext() ) {
            updateRow  =  (LinkedHashMap)i.next();
            packetType =  (String)updateRow.get("packet_type");
            // The "" + concatenation turns a number into text (42 becomes "42") and a missing
            // value into "null".
            packetID   =  "" + updateRow.get("packet_id");
            op         =  (String)updateRow.get("op");
            replicaID  =  "" + updateRow.get("replica_id");
            // The lock is held per packet, not for the whole list, so other holders of the same
            // mutex can interleave between packets.
            synchronized( mLock ) {
                buildAndSend( packetType, packetID, op, replicaID );
            }
        }
    }

    /**
     * This is the update server main loop. It will loop until shutdown is requested, looking for 
     * anything that needs to be sent, filtering the updates and sending what remains to the bus.
     */
    public void run() {
        String methodName = "run: ";
        List allUpdates, updateList;
        int timeSinceLastWrite = 0;
        setThreadName();

        sLogger.info( methodName + "Update Server Running" );

        // Chosen once at startup. Buses "down" and "home" both use the Down interval.
        long updateSetInterval = mBus.equals("up") ? sUpdateSetIntervalUp : sUpdateSetIntervalDown;

        // reset the total packet sent from the past
        mData.clearPacketCounters( "total_packets_sent" );

        while( ! mStopRequested ) {
            try {
                // Only sleep time is counted, not processing time. With a 1000 ms interval the
                // count is written every 30 polls (30 × 1000 = 30000).
                if( timeSinceLastWrite >= sSentPacketStoreInterval ){
                    mData.writePacketCount( "total_packets_sent", mTotalPacketsSentCount );
                    mTotalPacketsSentCount = 0;
                    timeSinceLastWrite = 0;
                }
                allUpdates = new ArrayList();
                // first get an update list to send and then clear the list
                try {
                    allUpdates = mData.getUpdates( mDirection, sUpdateLimit );
                }
                catch(Exception e) {
                    sLogger.error( methodName + "Data Service cannot get updates. ", e );
                    // A failed fetch ends the process with status 1; there is no retry.
                    System.exit(DataServiceConstants.EXIT_ERROR);
                }
                // Rows are cleared before filtering and sending, so a row the filter drops, or one
                // lost to a send exception, is not fetched again.
                mData.clearUpdates( allUpdates );
                if( allUpdates.size() > 0 ) { // no need to filter something if there is nothing
                    // The second argument is true only for the "up" bus.
                    updateList = mData.filterUpdates( allUpdates, mBus.equals("up") );
                    if( updateList.size() > 0 ) { // if you have something to process then do it
                        processUpdates( updateList );
                    }
                }
            }
            catch(OutOfMemoryError ex) {
                // Logging can itself run out of memory. The inner catch makes sure exit status 2
                // is still reached.
                try {
                    sLogger.debug( methodName + " Out Of Memory"  );
                    sLogger.error( ex.getMessage(), ex );
                } catch ( OutOfMemoryError e1) {
                    // if this error occurs, just continue
                }
                System.exit( DataServiceConstants.EXIT_RESTART );
            }
            catch(Exception ex) {
                // Any other exception is logged, and the loop carries on after the usual sleep.
                sLogger.error( ex.getMessage(), ex ); 
            }
            finally {
                // delay before the next poll
                try {
                    // Added before sleeping, so an interrupted sleep still counts as a full
                    // interval.
                    timeSinceLastWrite += updateSetInterval;
                    Thread.sleep( updateSetInterval );
                }
                catch( InterruptedException e ) {
                        //just continue on
                }
            }
        }
        shutdown();
    }

    /**
     * Cleanup
     */
    private void shutdown() {
        String methodName = "shutdown: ";
        sLogger.info( methodName + "Shutdown requested" );
        mData.cleanup();
        mDataFactory.cleanup();
        mConverterFactory.cleanup();
        mMessageSender.cleanup();
        sLogger.info( methodName + "Shutdown complete" );
    }

    /**
     * After calling this method, the thread will cleanup and exit
     */
    public void cleanup() {
        // Only raises the flag. Resources are released by shutdown() on the server thread once the
        // loop exits.
        mStopRequested = true;
    }

    /**
     *
     * This method creates an UpdateServer object and executes the main thread of the update server.
     * It creates the connection to the database, sets the queue protocol and defines a shutdown hook used
     * to clean up when the update server gets interrupted.
     * After all is done, it will terminate the program.
     *
     * @param  args  database name, bus name, direction and update limit
     */
    public static void main(String[] args) {
        String usage = "USAGE: java com.jaltatia.ses.ds.UpdateServer <DBName> <busName - down/up> <direction - down/up/home limit>";

        // Needs at least four arguments, with the bus up, down or home in any case. Direction and
        // limit are not checked here.
        if( args.length < 4 || (! ( "up".equalsIgnoreCase(args[1])
                                   || "down".equalsIgnoreCase(args[1]) || "home".equalsIgnoreCase(args[1]))) ) {
            sLogger.error( usage );
            System.exit( DataServiceConstants.EXIT_ERROR );
        }

        String         mutex        = "mutex";
        UpdateServer   updateServer = null;
        ShutdownHook   shutdownHook = null;

        String dbName      = args[0];
        String busName     = args[1].toLowerCase(); // accepted above in any case
        String direction   = args[2];
        String limit       = args[3];

        Connection conn = DataService.getConnection( dbName );

        // Runs before the UpdateServer constructor builds its MessageSender.
        JMSUtil.setProtocol( "tcp" );

        try {
            updateServer = new UpdateServer(conn, dbName, busName, direction, mutex);
            // The server opens its own connections and does not keep this one.
            if (conn != null) conn.close();
            // A non-numeric limit throws NumberFormatException, which the SQLException handler
            // below does not catch.
            sUpdateLimit = Integer.parseInt(limit);
            shutdownHook = new ShutdownHook( updateServer );
            updateServer.start();
            shutdownHook.execute();
        }
        catch(SQLException ex) {
            // Only constructor failures reach here. The server thread is never started in that
            // case.
            sLogger.error( ex.getMessage(), ex );
        }
        sLogger.info( "main Update Server shutdown complete" );
    }

}
