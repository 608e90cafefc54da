package com.jaltatia.ses.ds.data;

import com.jaltatia.ses.ds.util.StampedVersion;

import java.util.LinkedHashMap;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/******************************************************************************
 * This class implements packets that contain query, action,
 * multi-action, or multi-query objects
 */
public class DataPacket extends Message {

	private static Logger sLogger = Logger.getLogger(DataPacket.class);
	
	/**
	 * Constructor
	 */
	public DataPacket(String aPacketType,String aMessageType) {
		super(aPacketType,aMessageType);
	}
	
	/**
	 * Constructor
	 * @param aPacketType - the packet type
	 * @param aMessageType - the type of packet
	 * @param aID - the id of the primary key of the target
	 * @param aVersion - the StampedVersion of the data object targeted by this message
	 */
	public DataPacket(String aPacketType,String aMessageType,String aID,StampedVersion aVersion) {
		super(aPacketType,aMessageType);
		// aVersion and its stamp must be non-null, or this throws NullPointerException.
		mProps.put("Version",""+aVersion.getVersion());
		mProps.put("VersionTimestamp",aVersion.getStamp().toString());
		mProps.put("Id",aID);
	}
	
	/**
	 * This method takes a JMS message and creates a DataPacket
	 * corresponding to its content
	 */
	public static Message create(TextMessage aJMSMessage) {
		DataPacket dataPacket = null;
		try {
			// If reading this property throws, dataPacket stays null and the method returns null.
			dataPacket = new DataPacket(aJMSMessage.getStringProperty("PacketType"),
					aJMSMessage.getStringProperty("MessageType"));
			
			// Fold-in the properties from the message into the dataPacket
			dataPacket.addAttribute("Id",aJMSMessage.getStringProperty("Id"));
			dataPacket.addAttribute("Version",aJMSMessage.getStringProperty("Version"));
			dataPacket.addAttribute("VersionTimestamp",aJMSMessage.getStringProperty("VersionTimestamp"));
			dataPacket.addAttribute("CreationDate",aJMSMessage.getStringProperty("CreationDate"));
			dataPacket.addAttribute("Action",aJMSMessage.getStringProperty("Action"));
			dataPacket.addAttribute("Operation",aJMSMessage.getStringProperty("Operation"));
			dataPacket.addAttribute("PacketType",aJMSMessage.getStringProperty("PacketType"));
			dataPacket.addAttribute("ReplicaId",aJMSMessage.getStringProperty("ReplicaId"));
			dataPacket.addAttribute("DestinationId",aJMSMessage.getStringProperty("DestinationId"));
			dataPacket.addAttribute("QueryType",aJMSMessage.getStringProperty("QueryType"));
			
			// Finally, decode the body of the JMS message into the contents of the packet
			dataPacket.decodeContents(aJMSMessage.getText());
		} catch(JMSException jmse) {
			// The error is only logged. A failure after construction returns a partly filled
			// packet without decoded contents.
			sLogger.error(jmse.getMessage(), jmse);
		}
		
		return dataPacket;
	}
	
	/**
	 * This method adds a row of data to the list of contents
	 * @param aKey - the key the row is stored under
	 * @param aMap - a LinkedHashMap of columns, values
	 */
	public void addRow(String aKey,LinkedHashMap aMap) {
		LinkedHashMap contentsRow = new LinkedHashMap();
		// The row is wrapped in a one-entry map keyed by aKey. Readers such as DataLicense_status
		// take its first key as the table name.
		contentsRow.put(aKey,aMap);
		mContents.add(contentsRow);
	}
}
