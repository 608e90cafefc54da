package com.jaltatia.ses.ds.jms.util;

import com.jaltatia.ses.ds.data.Message;
import com.jaltatia.ses.ds.util.PropertiesReader;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This class encapsulates minimal setup to send generic query requests. All
 * requests are sent through a producer bound to the JNDI destination given at
 * construction.
 */
public class QueryRequester
{
    private static Logger _logger_ = Logger.getLogger(QueryRequester.class);
    /**
     * Static, so it is shared by every instance; each constructor reloads it from properties, and
     * 2000 stays if the property is missing or invalid.
     */
    private static int sMaximumLogMessageLength = 2000;

    protected boolean _useTransactions;
    protected String _clientId;
    protected Session _session;

    protected JMSUtil _jmsUtil;
    protected MessageProducer _producer;

    /**
     * Creates a new <code>QueryRequester</code> instance.
     * 
     * @param jndiDestinationName_ JNDI destination to which the messages are to
     * be sent.
     * @param clientId_ String representing the id of the client.
     * @param useTransactions_ boolean, if transactions must be used.
     */
    public QueryRequester(final String jndiDestinationName_, final String clientId_, final boolean useTransactions_)
    {
        // Checked only when assertions are enabled; a null name throws NullPointerException here
        // either way.
        assert jndiDestinationName_.length() > 0;

        _useTransactions = useTransactions_;
        _clientId = clientId_;
        _jmsUtil = new JMSUtil(_clientId, _useTransactions);

        // A JMSException or NamingException is only logged, so construction still completes with
        // _producer and possibly _session left null.
        try
        {
            _producer = _jmsUtil.createProducer(jndiDestinationName_);
            _session = _jmsUtil.getSession();
        }
        catch (final JMSException x_)
        {
            _logger_.error(x_.getMessage(), x_);
        }
        catch (final NamingException x_)
        {
            _logger_.error(x_.getMessage(), x_);
        }

        if (_logger_.isDebugEnabled())
        {
            _logger_.debug("QueryRequester: with clientId=" + _clientId +
                            " is ready to send to destination " +
                            jndiDestinationName_);
        }

        // Runs even when JMS setup failed above.
        initializeProperties();

        assert _jmsUtil != null;
        assert _useTransactions == useTransactions_;
    }

    private void initializeProperties()
    {
        // Writes the static limit, so the value read by the latest construction applies to all
        // instances.
        sMaximumLogMessageLength = PropertiesReader.getPropertyInt("MaximumLogMessageLength", sMaximumLogMessageLength);
    }

    /**
     * Method to print the message header and body of the message that is being
     * sent out.
     * 
     * @param textMsg text Message to be logged.
     */
    protected void logMessage(final TextMessage textMsg)
    {
        try
        {
            // The header and body text are built only at debug level, so nothing is formatted
            // otherwise.
            if (_logger_.isDebugEnabled())
            {
                String propStr = new String();
                for (final Enumeration props = textMsg.getPropertyNames(); props.hasMoreElements();)
                {
                    final String name = (String)props.nextElement();
                    propStr = propStr + "  " + name + ": " + textMsg.getStringProperty(name) + "\n";
                }
                final String body = textMsg.getText();
                String msgText = "HEADER:\n" + propStr + "BODY: " + body;
                final int msgLen = msgText.length();
                // With a limit of 2000, a 2500-character text is cut to its first 2000 characters
                // plus "...", 2003 in all.
                if(msgLen > sMaximumLogMessageLength)
                {
                	msgText = msgText.substring(0, sMaximumLogMessageLength)+ "...";
                }
                _logger_.debug("Sent Message: \n" + msgText);
            }
        }
        catch (final Exception e)
        {
            // Any failure while reading the message is logged and not thrown, so logging never
            // interrupts the caller after a send.
            _logger_.error(e.getMessage(), e);
        }
    }

    /**
     * sendIDListRequestByReplica This method will send an ID list request for
     * data packets belonging to a replica to the destination this object has
     * already specified.
     * 
     * @param packetType_ String representing the packetType the requester is
     * interested in.
     * @param replicaId_ int representing the replicaId the requester is
     * interested in.
     * @param destination_ int representing the numeric value of the destination 
     * agent that needs to receive the query.
     */
    public void sendIDListRequestByReplica(final String packetType_, final int replicaId_, final int destination_)
    {
        assert packetType_.length() > 0;
        _logger_.debug("sendIDListRequestByReplica() for Packet Type: " +
                        packetType_ + ",replicaId_=" + replicaId_);

        final Message msg = new Message(packetType_, "replica-id");
        msg.setAction("query");
        msg.setQueryType("id-list");
        msg.setReplicaID(replicaId_);
        msg.setDestination(destination_);
        sendMessage(msg);
    }

    /**
     * sendIDRequest This method will send an ID request with a numeric data id 
     * in the message.
     * 
     * @param packetType_ String representing the packetType the requester is
     * interested in.
     * @param dataId_ String representing the numeric dataId the requester is
     * interested in.
     * @param destination_ int representing the numeric value of the destination 
     * agent that needs to receive the query.
     */
    public void sendIDRequest(final String packetType_, final String dataId_, final int destination_)
    {
        // The packet type must be non-empty. A non-numeric dataId_ throws NumberFormatException to
        // the caller before any message is built.
        assert packetType_.length() > 0;
        // rejects a non-numeric data id
        Integer.parseInt(dataId_);
        _logger_.debug("sendIDRequest() for Packet Type: " + packetType_ + 
                        ",dataId_=" + dataId_);
        final Message msg = new Message(packetType_, "id");
        msg.setAction("query");
        msg.setQueryType("id");
        msg.setID(dataId_);
        msg.setDestination(destination_);
        sendMessage(msg);
    }

    /**
     * sendIDListRequest This method will send an ID list request to the
     * destination this object has already specified.
     * 
     * @param packetType_ String representing the packetType the requester is
     * interested in.
     * @param dataIds_ List of integer dataIds the requester is interested in.
     * @param destination_ int representing the numeric value of the destination 
     * agent that needs to receive the query.
     */
    public void sendIDListRequest(final String packetType_, final List dataIds_, final int destination_)
    {
        assert packetType_.length() > 0;
        // The id list must be non-empty; this is checked only when assertions are enabled.
        assert dataIds_.size() > 0;
        _logger_.debug("sendIDListRequest() packetType= " + packetType_ + 
                            ",dataIds_=" + dataIds_);
        final Message msg = new Message(packetType_, "id-list");
        msg.setAction("query");
        msg.setQueryType("id-list");
        msg.addContentsList(dataIds_);
        msg.setDestination(destination_);
        sendMessage(msg);
    }

    /**
     * sendPacketRequest This method will send a packet request to the
     * destination this object has already specified.
     * 
     * @param packetType_ String representing the packetType the requester is
     * interested in.
     * @param dataId_ String representing one dataId the requester is
     * interested in.
     * @param replicaId_ int representing one replicaId the requester is
     * interested in.
     * @param destination_ int representing the numeric value of the destination 
     * agent that needs to receive the query.
     */
    public void sendPacketRequest(final String packetType_, final String dataId_, final int replicaId_, final int destination_)
    {
        // The data id must parse as an int, and a replica id of -1 is accepted alongside
        // non-negative ones.
        assert packetType_.length() > 0;
        // rejects a non-numeric data id
        Integer.parseInt(dataId_);
        assert(replicaId_ >= -1);
        _logger_.debug("sendPacketRequest() packetType= " + packetType_ +
                        ",dataId_=" + dataId_ + ",replicaId_="
                        + replicaId_);
        final Message msg = new Message(packetType_, "id");
        msg.setAction("query");
        msg.setQueryType("packet");
        msg.setID(dataId_);
        msg.setReplicaID(replicaId_);
        msg.setDestination(destination_);
        sendMessage(msg);
    }

    /**
     * sendPacketListRequest This method will send a packet request for a list
     * of data ids to the destination this object has already specified.
     * 
     * @param packetType_ String representing the packetType the requester is
     * interested in.
     * @param dataIds_ List of String objects containing the dataIds for which
     * request is to be sent.
     * @param destination_ int representing the numeric value of the destination 
     * agent that needs to receive the query.
     */
    public void sendPacketListRequest(final String packetType_, final List dataIds_, final int destination_)
    {
        assert packetType_.length() > 0;
        // The list must be non-empty; this is checked only when assertions are enabled.
        assert dataIds_.size() > 0;
        _logger_.debug("sendPacketListRequest() packetType= " + packetType_
                        + ",dataIds_=" + dataIds_);
        final Message msg = new Message(packetType_, "id-list");
        msg.setAction("query");
        msg.setQueryType("packet");
        msg.addContentsList(dataIds_);
        msg.setDestination(destination_);
        sendMessage(msg);
    }

    /**
     * sendMessage This method sends the Message object that can contain any
     * content that needs to be sent to the destination.
     * 
     * @param message_ Message object that needs to be sent out.
     */
    protected void sendMessage(final Message message_)
    {
        assert message_ != null;
        javax.jms.Message message = null;

        try
        {
            // Every key and value in the props map must be a String; each becomes a JMS string
            // property on the text message.
            final HashMap properties = message_.getProps();
            message = _session.createTextMessage(message_.encodeContents());
            Iterator i = properties.keySet().iterator();

            while (i.hasNext())
            {
                final String key = (String)i.next();
                message.setStringProperty(key, (String)properties.get(key));
            }
            // All properties are set before the send so the receiver sees them with the body.
            _producer.send(message);
        }
        catch (final JMSException jmse)
        {
            // A failed send is logged only; the caller gets no exception and no return value.
            _logger_.error(jmse.getMessage(),jmse);
        }

        // The message is logged whenever a text message was created, even if the send then failed.
        // A null message fails instanceof and is skipped.
        if (message instanceof TextMessage)
        {
            final TextMessage textMsg = (TextMessage)message;
            logMessage(textMsg);
        }
    }

    /**
     * cleanup Cleans up resources for this object.
     */
    public void cleanup()
    {
        _logger_.info("cleanup(): Cleanup requested");

        try
        {
            // The null checks cover a constructor whose JMS setup failed. A JMSException from
            // closing the producer skips _jmsUtil.cleanup().
            if (_producer != null)
            {
                _producer.close();
            }
            if (_jmsUtil != null)
            {
                _jmsUtil.cleanup();
            }
        }
        catch (final JMSException x_)
        {
            _logger_.error(x_.getMessage(), x_);
        }

        _logger_.info("cleanup() Cleanup complete");
    }
}
