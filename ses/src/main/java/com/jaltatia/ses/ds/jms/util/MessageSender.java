/*
 * Builds outgoing data-service messages for a packet type and hands them to the inherited
 * sendMessage or sendPacketRequest. Each method first gets a Data object for the packet type from
 * the DataFactory and returns without sending or logging when that is null. Full packets are
 * stamped with the item's local version, filled from Data and converted by the type's
 * CanonicalProducer before sending. sendFetchRequestOutOfDate requests out-of-date items up to a
 * sync limit, and for "subscriber" it carries a count of unanswered requests from one call to the
 * next in instance state.
 */
package com.jaltatia.ses.ds.jms.util;

import com.jaltatia.ses.ds.DataServiceConstants;
import com.jaltatia.ses.ds.converter.CanonicalProducer;
import com.jaltatia.ses.ds.converter.ConverterFactory;
import com.jaltatia.ses.ds.data.Data;
import com.jaltatia.ses.ds.data.DataFactory;
import com.jaltatia.ses.ds.data.DataPacket;
import com.jaltatia.ses.ds.data.Message;
import com.jaltatia.ses.ds.util.PropertiesReader;
import com.jaltatia.ses.ds.util.StampedVersion;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class MessageSender
  extends QueryRequester
  implements DataServiceConstants
{
  static private Logger sLogger = Logger.getLogger(MessageSender.class);

  //
  // Private Variables
  //
    
  private DataFactory mDataFactory;
  private ConverterFactory mConverterFactory;
  // number of packet requests sent for which no response has been counted yet
  private int mOutstandingPacketResponseCount = 0;
  /**
   * Static, so it is shared by all instances; each constructor reads the "SyncLimit" property
   * again, with the current value as the default.
   */
  private static long sSyncLimit = 1500L;
    
    //
    // Public Methods
    //

    /**
      Constructor
          
      @param aJNDIDestinationName JNDI queue name.
    */
    public MessageSender(String aJNDIDestinationName, boolean aUseTransaction, String aClientID,
        DataFactory aDataFactory, ConverterFactory aConverterFactory)
    {

      super(aJNDIDestinationName, aClientID, aUseTransaction);
      mDataFactory = aDataFactory;
      mConverterFactory = aConverterFactory;
      sSyncLimit = PropertiesReader.getPropertyLong("SyncLimit", sSyncLimit);

    }
    
    //
    // Packet sending methods
    //
    
    /**
        Sends an ID message that later might be used as a trigger to send out a full packet.
    */
    
    public void sendIDMessage(String aPacketType, String aAction, 
      String aID, LinkedHashMap aAttrs)
    {
      // A non-numeric aID throws NumberFormatException here, before any message is built.
      int id = Integer.parseInt(aID);
      sLogger.debug("MessageSender::sendIDMessage() for Packet Type: "
          + ",aAction=" + aAction
          + ",aID=" + aID + ",aAttrs.size()=" + aAttrs.size());
      Data data = mDataFactory.createData(aPacketType);
      if(data==null)
      {
          return;
      }
      Message msg;
      msg=new Message(aPacketType, "id");
      msg.setAction(aAction);
      msg.setID(aID);
      msg.setReplicaID(data.getReplicaID(aID));
      // The version is looked up by the numeric id, while the replica ID above is looked up by the
      // string aID.
      msg.setVersionTimestamp(data.getLocalVersion(id));
      msg.setCreationDate(data.getCreationDate());
      msg.addAttributes(aAttrs);
      sendMessage(msg);
    }
    
    /**
        Sends a List of ID messages that later might be used as a trigger to send out a full packet.
    */
  public void sendIDListByReplicaIDMessage(String aPacketType,
    int aReplicaID, int destination)
  {
      sLogger.debug("MessageSender::sendIDListByReplicaIDMessage() for Packet Type: ["
          + aPacketType + "], "
          + "aReplicaID="
          + aReplicaID
          + ", destination_="
          + destination);
    Data data = mDataFactory.createData(aPacketType);
    if(data==null)
    {
        return;
    }
    Message msg;
    msg=new Message(aPacketType, "id-list");
    msg.setAction("reply");
    msg.setReplicaID(aReplicaID);
    msg.setDestination(destination);
    msg.setOperation("all");
    msg.setCreationDate(data.getCreationDate());
    // Operation "all" with the ID/version pairs of one replica, unlike sendIDListMessage below,
    // which sends "list" for only the requested IDs.
    List idVersionList = data.getIDVersionListByReplica(aReplicaID);
    msg.addContentsList(idVersionList);
    
    sendMessage(msg);

  }
    
  public void sendIDListMessage(String aPacketType, List aIDList, int aReplicaID)
  {
      sLogger.debug("MessageSender::sendIDListMessage() for Packet Type: "
          + aPacketType + ",aIDList.size()=" + aIDList.size());
      Data data = mDataFactory.createData(aPacketType);
      if(data==null)
      {
          return;
      }
      Message msg;
      msg=new Message(aPacketType, "id-list");
      msg.setAction("reply");
      msg.setOperation("list");
      msg.setReplicaID(aReplicaID);
      msg.setCreationDate(data.getCreationDate());
      List idVersionList = data.getIDVersionMasterList(aIDList);
      msg.addContentsList(idVersionList);
      sendMessage(msg);
  }

  /**
      sends a full packet
      @param aPacketType "subscriber", "user", etc.
      @param aAction the packet action
      @param aID usually an extension
      @param aOp "" or "delete"
      @param aReplicaID "" to use the stored replica ID, otherwise the replica ID to send to.
      @param aAttrs hashmap of attributes
   */
  public void sendPacket(String aPacketType, String aAction, 
    String aID, String aOp, String aReplicaID, LinkedHashMap aAttrs)
  {

    int id = Integer.parseInt(aID);
    // The producer is only used for non-delete packets, but it is created before the null check on
    // data.
    CanonicalProducer producer = mConverterFactory.createProducer(aPacketType);
    Data data = mDataFactory.createData(aPacketType);
    if(data==null)
    {
        return;
    }
    StampedVersion sv = data.getLocalVersion(id);
    // A negative version means no local version was found; deletes still go out with it, other
    // operations are logged and dropped.
    if(sv.getVersion()<0 && !"delete".equals(aOp))
    {
        sLogger.error("MessageSender.sendPacket could not find version for " 
        + aPacketType + " " + aID);
        return;
    }
    DataPacket dp = new DataPacket(aPacketType, "packet", aID, sv);
    dp.setAction(aAction);
    dp.addAttributes(aAttrs);
    // "" takes the stored replica ID, the literal "null" becomes 0, and any other value must parse
    // as an integer or this throws.
    if("".equals(aReplicaID))
    {
        dp.setReplicaID(data.getReplicaID(aID));
    }
    else
    {
        if("null".equals(aReplicaID))
        {
            aReplicaID="0";
        }
        dp.setReplicaID(Integer.parseInt(aReplicaID));
    }
    
    dp.setCreationDate(data.getCreationDate());
    
    // Delete packets carry only the header fields and attributes; they are neither filled from
    // Data nor converted.
    if (!"delete".equals(aOp)) {
      data.fillDataPacket(aID, dp);
      dp = producer.convert(dp);
    }

    sendMessage(dp);
  }
    
  public void sendPacketList( String aPacketType, String aAction, 
      String aOp, List aIDList, LinkedHashMap aAttrs )
  {
      Iterator i = aIDList.iterator();
      while( i.hasNext() )
      {
          String id = (String)i.next();
          // An empty replica ID makes sendPacket use each item's stored replica ID.
          String repId = "";
          sendPacket( aPacketType, aAction, id, aOp, repId, aAttrs );
      }
  }
    
  public void sendFetchRequestOutOfDate( String aPacketType, int destination, int replicaId, int aPacketsReceived)
  {

    Data data = mDataFactory.createData(aPacketType);
    if(data==null)
    {
        return;
    }
    List updateList;
    // A negative replicaId reads items out of date for replica 0 and addresses each request to the
    // item's own stored replica.
    if( replicaId < 0 )
        updateList = data.getItemsOutOfDate( 0 );
    else
        updateList = data.getItemsOutOfDate( replicaId );
    int sent = 0;
    // The long limit is cast to int.
    int limit = (int)sSyncLimit;
    if( "subscriber".equals(aPacketType) ) {
      // limit the number of outstanding subscriber packet requests
      int received = aPacketsReceived;
      // At least 50 responses are assumed to have arrived. Example: limit 1500, 400 outstanding,
      // 30 received: received becomes 50, outstanding 350, so this call may send up to 1150.
      if (received < 50) {
        received = 50;
      }
      mOutstandingPacketResponseCount -= received;
      if (mOutstandingPacketResponseCount < 0) {
        mOutstandingPacketResponseCount = 0;
      }
      // If the outstanding count exceeds the limit, the limit goes negative and the loop sends
      // nothing.
      limit -= mOutstandingPacketResponseCount; 
      sLogger.debug(" sendFetchRequestOutOfDate: LIMITING to: " + limit + " with msgs outstanding: "
          + mOutstandingPacketResponseCount);

    }
    Iterator i = updateList.iterator();
    // Stops at the limit even if more items are out of date; the rest wait for a later call.
    while( i.hasNext() && sent < limit) {
      String id = (String)i.next();
      if( replicaId < 0 )
        sendPacketRequest(aPacketType, id,
          data.getReplicaID(id), destination);
      else
        sendPacketRequest(aPacketType, id, replicaId, destination);
      ++sent;
    }
    // Keep track of the number of records we requested.
    if ("subscriber".equals(aPacketType)) 
    {
      // Only subscriber requests are counted, matching the reduction at the top of the subscriber
      // branch.
      mOutstandingPacketResponseCount += sent;
    }

  }

}
