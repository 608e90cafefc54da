package com.jaltatia.ses.ds.jms.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
    Consolidates and encapsulates most JMS Functionality to one class. Provides a generic, 
    reusable framework for use with all JMS requirements of the DS.
    <br />
    Note that this class wraps a JMS Session which is inherently single-threaded.
*/

public class JMSUtil
{
    /**
     * The factory and JNDI context below are static, so every JMSUtil instance shares one broker
     * connection factory; the session and connection fields further down belong to each instance.
     */
    static private Logger sLogger = Logger.getLogger(JMSUtil.class);

    //
    // Private Variables
    //

    private static ConnectionFactory sConnectionFactory; 
    /**
     * Set only after the factory lookup succeeds, so a null value here means JNDI setup has not
     * yet worked and getDestination retries it.
     */
    private static Context sContext;

    /**
     * Created lazily and reused by getSession; a JMS Session is single-threaded, so one instance
     * must not be shared across threads.
     */
    private Session mSession;
    private Connection mConnection;
    private String mClientID = null;
    private boolean mUseTransaction = false;

    //
    // Public Methods
    //

    
    /**
        Constructor. 
        @param aClientID The clientID for this JMS connection. 
        @param aUseTransaction true|false
     */
    
    public JMSUtil(String aClientID, boolean aUseTransaction)
    {
        mClientID = aClientID;
        mUseTransaction = aUseTransaction;
    }

    // Address of the master admin broker used to build the broker URL.
    private static String sMasterIpAddress = "127.0.0.1";
    private static String sProtocol = "tls";
    /**
     * The address is only read when the factory is first built; changing it after that has no
     * effect on the cached factory.
     */
    public static void setMasterAdminIpAddress(String masterIpAddress){
      sMasterIpAddress = masterIpAddress;
    }
    public static String getMasterAdminIpAddress(){
      return sMasterIpAddress;
    }

    /**
     * We can now set the JMS protocol dynamically if we wish.
     * Only "tls" and "tcp" are accepted; other values are ignored.
     */
    public static void setProtocol(String protocol){
      // Like the address, the protocol only takes effect if it is set before the first
      // getConnectionFactory call.
      if ("tls".equals(protocol) || "tcp".equals(protocol)) {
        sProtocol = protocol;
      }
    }
    public static String getProtocol(){
     return sProtocol;
    }
    
    /**
        Gets the ConnectionFactory from the JNDI initial context.
        
        @returns a ConnectionFactory object
        @throws NamingException if the connection factory cannot be found
     */

    protected static synchronized ConnectionFactory getConnectionFactory() 
        throws NamingException
    {
        final String methodName = "getConnectionFactory: ";
        final String brokerTLSURL = "failover:(ssl://127.0.0.1:61617)";
        final String brokerTCPURL = "failover:(tcp://127.0.0.1:61616)";
        String brokerURL; 
        if ("tls".equals(sProtocol)){
          brokerURL = brokerTLSURL;
        } else {
          brokerURL = brokerTCPURL;
        }

        // The factory is built once and cached; later calls return it even if the protocol or
        // address has since changed.
        if (sConnectionFactory == null)
        {
            Properties env = new Properties();
            ClassLoader classLoader = ClassLoader.getSystemClassLoader();
            // The file is looked up through the system class loader, so it must be on the system
            // class path to be found.
            InputStream is = classLoader.getResourceAsStream("jndi.properties");
            try {
                // A missing file is treated the same as an unreadable one, so both fall through to
                // the built-in defaults.
                if (is == null) throw new IOException("Could not load jndi.properties file");
                env.load(is);
                is.close();
            } catch (IOException ioe ) {
                sLogger.error(methodName + "Failed to load jndi.properties file, using default values.");
                // These are ActiveMQ JNDI defaults; each "topic." or "queue." key binds a JNDI
                // name to a physical destination name.
                env.put("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
                if ("tls".equals(sProtocol)){ 
                   env.put("brokerURL", brokerTLSURL);
                } else {
                   env.put("brokerURL", brokerTCPURL);
                }
                env.put("topic.jms/topic/com/jaltatia/ses/ds/update-down", "com.jaltatia.ses.ds.update-down");
                env.put("queue.jms/queue/com/jaltatia/ses/ds/request-down", "com.jaltatia.ses.ds.request-down");
                env.put("topic.jms/topic/com/jaltatia/ses/ds/update-up", "com.jaltatia.ses.ds.update-up");
                env.put("queue.jms/queue/com/jaltatia/ses/ds/request-up", "com.jaltatia.ses.ds.request-up");
                env.put("topic.jms/topic/com/jaltatia/ses/ds/update-home", "com.jaltatia.ses.ds.update-home");
                env.put("queue.jms/queue/com/jaltatia/ses/ds/request-home", "com.jaltatia.ses.ds.request-home");
            }
            // build the broker URL from the master admin address
            if ("tls".equals(sProtocol)){ 
              brokerURL = "failover:(ssl://" + sMasterIpAddress + ":61617)";
            } else {
              brokerURL = "failover:(tcp://" + sMasterIpAddress + ":61616)";
            }
            // overwrite with better URL
            env.put("brokerURL", brokerURL);

            // If this throws, both statics stay null and the next call retries the whole setup.
            Context initCtx = new InitialContext(env);
            try
            {

                sConnectionFactory = (ConnectionFactory)initCtx.lookup("ConnectionFactory");
                // The same context is kept so that destination lookups see the bindings loaded
                // above.
                sContext = initCtx;
            }
            catch (NamingException ne)
            {
                if (sLogger.isDebugEnabled())
                {
                    sLogger.debug(methodName + "Failed to find jms/ConnectionFactory in the default InitialContext : " + ne.getMessage(), ne);
                }
                // The exception is rethrown so callers see the failure; the factory stays unset so
                // a later call can try again.
                throw ne;
            }
            sLogger.debug("Successfully obtained connection factory to Broker at " + brokerURL);
        }

        return sConnectionFactory;
    }
    
    /**
        Accessor method for 'Connection' object.
        This method attempts to start the JMS connection and returns the result.
        
        @returns a connection object
        @throws NamingException if the connection factory cannot be found
        @throws JMSException on a JMS error
    */
    
    private Connection getConnection() 
        throws NamingException, JMSException
    {
        if (mConnection == null)
        {
            sLogger.debug("Creating new JMS Connection");
            // The connection is created once per instance and reused by every session request. It
            // is kept only once it is set up; a failed one is closed, so a retry builds a new one.
            Connection connection = getConnectionFactory().createConnection();
            try
            {
                if (mClientID != null)
                {
                    // JMS requires the client ID to be set right after the connection is created,
                    // before start() or any other call on it.
                    connection.setClientID(mClientID);
                    if (sLogger.isDebugEnabled())
                    {
                        sLogger.debug("Setting client id for the connection to: " + mClientID);
                    }
                }

                sLogger.debug("Attempting connection to JMS");
                // start() is what lets consumers receive messages; without it consumers created
                // later would get nothing.
                connection.start();
            }
            catch (JMSException jmse)
            {
                connection.close();
                throw jmse;
            }
            mConnection = connection;
            sLogger.debug("Obtained connection to JMS");
        }
        else
        {
            sLogger.debug("JMS Connection already started");
        }
        
        if (sLogger.isDebugEnabled())
        {
            sLogger.debug("Returning connection: " + mConnection);        
        }
        
        return mConnection;
    }
    
    /**
        Accessor method for 'Session' object.
        This method attempts to create the session and returns the result.
        
        @returns Session object
        @throws JMSException on a JMS error
        @throws NamingException if the connection factory cannot be found
    */
    
    public Session getSession() 
        throws JMSException, NamingException
    {
        final String methodName = "getSession: ";
        
        if (mSession == null)
        {
            if (sLogger.isDebugEnabled())
            {
                sLogger.debug(methodName + 
                    "Creating new JMS Session for this thread : UseTransaction = " + mUseTransaction);
            }
            // In a transacted session JMS ignores the acknowledge mode, and messages are only sent
            // or acknowledged when the caller commits.
            int ackMode = Session.AUTO_ACKNOWLEDGE;
            if (mUseTransaction == true) {
                ackMode = Session.SESSION_TRANSACTED;
            }
            mSession = getConnection().createSession(mUseTransaction, ackMode);
        }
        else
        {
            sLogger.debug(methodName + "Returning existing session");
        }
        
        if (sLogger.isDebugEnabled())
        {
            sLogger.debug(methodName + "Returning session: " + mSession);
        }
        
        return mSession;
    }

    /**
        Returns the MessageProducer object for the given destination name.
        
        @param aJNDIDestinationName the JNDI compatible name of the destination required
        @returns an implementation of the 'MessageProducer' interface
        @throws JMSException on a JMS error
        @throws NamingException if the specified destination name cannot be found
    */

    public MessageProducer createProducer(String aJNDIDestinationName)
        throws JMSException, NamingException
    {
        MessageProducer producer = getSession().createProducer(getDestination(aJNDIDestinationName));

        // Delivery mode follows the client ID. With an ID, messages are persistent and never
        // expire. Without one, they are non-persistent and expire after 5 * 60 * 1000 = 300000 ms,
        // that is five minutes.
        if (mClientID != null)
        {
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            sLogger.debug("Setting persistent delivery mode");
        }
        else
        {
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            producer.setTimeToLive(5 * 60 * 1000);
            sLogger.debug("Setting non-persistent delivery mode");
        }

        if (sLogger.isDebugEnabled())
        {
            sLogger.debug("creating and returning producer: " + producer);
        }
        
        return producer;
    }

    /**
        Returns the MessageConsumer object for the given destination name. To be used
        when every message must be consumed or to act as a sort of listener for a given
        queue/topic. The messages are consumed in a single-threaded fashion.
        
        @param aJNDIDestinationName the JNDI compatible name of the destination required
        @param isDurable true | false, true value indicates that the DurableSubscriber is required
        @returns an implementation of the 'MessageConsumer' interface
        @throws JMSException on a JMS error
        @throws NamingException if the specified destination name cannot be found
    */
    
    public MessageConsumer createConsumer(String aJNDIDestinationName, boolean isDurable)
        throws JMSException, NamingException
    {
        return createConsumer(aJNDIDestinationName, isDurable, null);
    }
    

    /**
        Returns the MessageConsumer object for the given destination name. To be used
        when every message must be consumed or to act as a sort of listener for a given
        queue/topic. The messages are consumed in a single-threaded fashion.
        
        @param aJNDIDestinationName the JNDI compatible name of the destination required
        @param isDurable true | false, true value indicates that the DurableSubscriber is required
        @param aMessageSelector the message selector
        @returns an implementation of the 'MessageConsumer' interface
        @throws JMSException on a JMS error
        @throws NamingException if the specified destination name cannot be found
    */
    
    public MessageConsumer createConsumer(String aJNDIDestinationName, boolean isDurable, 
        String aMessageSelector)
        throws JMSException, NamingException
    {
        MessageConsumer consumer;
        
        if (sLogger.isDebugEnabled())
        {
            sLogger.debug("aJNDIDestinationName is '" + aJNDIDestinationName + "'");
        }
        // we don't want to create a durable subscription without a client id.
        if (isDurable && (mClientID == null))
        {
            throw new IllegalArgumentException("if isDurable is true then clientID is not allowed to be null");
        }
        Destination dest = getDestination(aJNDIDestinationName);
        // The durable flag only applies to topics; a queue gets an ordinary consumer even when
        // isDurable is true.
        if (isDurable && (dest instanceof Topic))
        {
            // An empty selector is treated the same as no selector.
            if (aMessageSelector == null || aMessageSelector.length() == 0)
            {
                // The subscription name is the client ID, so each instance can have only one
                // durable subscription under that name.
                consumer = getSession().createDurableSubscriber((Topic)dest, mClientID);
            }
            else
            {
                // noLocal is true, so messages published on this same connection are not delivered
                // to this subscriber.
                consumer = getSession().createDurableSubscriber((Topic)dest,
                    mClientID, aMessageSelector, true);
            }
            
            sLogger.debug("Created durable subscriber");
        }
        else
        {
            if (aMessageSelector == null || aMessageSelector.length() == 0)
            {
                consumer = getSession().createConsumer(dest);
            }
            else
            {
                consumer = getSession().createConsumer(dest, aMessageSelector);
            }
            
            sLogger.debug("Created non-durable subscriber - aJNDIDestinationName: " + 
                    aJNDIDestinationName + " Selector: " + aMessageSelector);
        }
        
        if (sLogger.isDebugEnabled())
        {
            sLogger.debug("creating and returning consumer: " + consumer);
        }
        
        return consumer;
    }
    
    /**
        returns destination object by looking it up in the JNDI initial context.
        
        @param jndiName the jndi name used for the lookup
        @return a Destination object if successful, null otherwise
        @throws NamingException if the specified destination name cannot be found
     */

    private Destination getDestination(String jndiName) 
        throws NamingException
    {
        Destination result = null;

        try
        {
            // Lookups need the shared context; getConnectionFactory either sets it or throws.
            if (sContext == null)
                getConnectionFactory();
            // A name bound to something that is not a Destination causes a ClassCastException
            // here, which is not caught by the NamingException handler.
            result = (Destination)sContext.lookup(jndiName);
            
            if (sLogger.isDebugEnabled())
            {
                if (result != null)
                {
                    sLogger.debug("destination: " + result.toString());
                }
                else
                {
                    sLogger.debug("destination result is null");
                }
            }
        }
        catch (NamingException ne)
        {
            if (sLogger.isDebugEnabled())
            {
                sLogger.debug("Exception occurred: " + ne, ne);
            }
            throw ne;
        }

        return result;
    }

    /**
        Closes all the resources owned by a JMS object
    */

    public void cleanup()
    {
        final String methodName = "cleanup: ";
        sLogger.info(methodName + "Cleanup requested");
        
        try
        {
            // The session is closed before the connection that owns it; the connection is closed
            // even when that fails. JMS errors are logged at debug level only and are never thrown
            // to the caller.
            try
            {
                if (mSession != null)
                {
                    mSession.close();
                }
            }
            finally
            {
                if (mConnection != null)
                {
                    mConnection.close();
                }
            }
        }
        catch (JMSException jmse)
        {
            if (sLogger.isDebugEnabled())
            {
                // don't throw jmse, might be processing above
                sLogger.debug("Exception occurred: " + jmse, jmse);
            }
        }
        
        sLogger.info(methodName + "Cleanup complete");
    }

}
