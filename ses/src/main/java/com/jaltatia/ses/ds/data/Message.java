/*
 * Carries a data packet between nodes as header properties in mProps plus row contents in
 * mContents. create builds one from a JMS TextMessage by copying its string properties and then
 * decoding the JSON body, and the decoding shape depends on MessageType. encodeContents turns
 * mContents back into a JSON array of objects for sending. The typed getters and setters store
 * every value as a string in mProps and parse it on read, and getVersionTimestamp joins Version
 * and VersionTimestamp into a StampedVersion.
 */
package com.jaltatia.ses.ds.data;

import com.jaltatia.ses.ds.DataServiceConstants;
import com.jaltatia.ses.ds.util.StampedVersion;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Message
  implements DataServiceConstants
{
  private static Logger sLogger = Logger.getLogger(Message.class);
  /**
   * Values are strings, and getProp casts them. Because insertion order is kept and a repeated put
   * keeps a key's original position, PacketType and MessageType stay first.
   */
  protected LinkedHashMap mProps = new LinkedHashMap();

  /**
   * Each element is a map from a key, such as a row id, to a row map. addContents and packet
   * decoding put exactly one key in each element.
   */
  protected ArrayList mContents = new ArrayList();

  public Message(String aPacketType, String aMessageType)
  {
    this.mProps.put("PacketType", aPacketType);
    this.mProps.put("MessageType", aMessageType);
  }

  public static Message create(TextMessage aJMSMessage)
  {
    Message msg = null;
    try {
      // The constructor sets MessageType before decodeContents runs, which matters because
      // decoding chooses its branch on that property.
      msg = new Message(aJMSMessage.getStringProperty("PacketType"), aJMSMessage.getStringProperty("MessageType"));

      msg.addAttribute("Id", aJMSMessage.getStringProperty("Id"));
      msg.addAttribute("Version", aJMSMessage.getStringProperty("Version"));
      msg.addAttribute("VersionTimestamp", aJMSMessage.getStringProperty("VersionTimestamp"));
      msg.addAttribute("CreationDate", aJMSMessage.getStringProperty("CreationDate"));

      msg.addAttribute("Action", aJMSMessage.getStringProperty("Action"));

      msg.addAttribute("Operation", aJMSMessage.getStringProperty("Operation"));

      msg.addAttribute("PacketType", aJMSMessage.getStringProperty("PacketType"));

      msg.addAttribute("ReplicaId", aJMSMessage.getStringProperty("ReplicaId"));

      msg.addAttribute("DestinationId", aJMSMessage.getStringProperty("DestinationId"));

      msg.addAttribute("QueryType", aJMSMessage.getStringProperty("QueryType"));

      msg.decodeContents(aJMSMessage.getText());
    } catch (JMSException jmse) {
      // A failure while reading the first properties leaves msg null; a later failure returns a
      // partly filled message.
      sLogger.error(jmse.getMessage(), jmse);
    }

    return msg;
  }

  public void addAttribute(String aKey, String aValue)
  {
    this.mProps.put(aKey, aValue);
  }

  public void addAttributes(LinkedHashMap aAttributes)
  {
    // A null map adds nothing. Each value is cast to String, so any other value type throws
    // ClassCastException.
    if (aAttributes != null) {
      Iterator i = aAttributes.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry pair = (Map.Entry)i.next();

        addAttribute((String)pair.getKey(), (String)pair.getValue());
      }
    }
  }

  public LinkedHashMap getProps()
  {
    return this.mProps;
  }

  public String getProp(String aKey)
  {
    return (String)this.mProps.get(aKey);
  }

  public void addContents(String aKey, LinkedHashMap aItem)
  {
    LinkedHashMap map = new LinkedHashMap();
    map.put(aKey, aItem);
    // Each call appends a new element, so repeating a key gives two separate entries and not a
    // replacement.
    this.mContents.add(map);
  }

  public void addContentsList(List aList)
  {
    String key = "";
    LinkedHashMap item = null;
    // Each item is keyed by the value of its first column
    for (Iterator i = aList.iterator(); i.hasNext(); ) {
      // For example, row {id=7, name=a} is stored under "7". An empty row throws
      // NoSuchElementException.
      item = (LinkedHashMap)i.next();
      key = "" + item.get(item.keySet().iterator().next());
      addContents(key, item);
    }
  }

  public ArrayList getContents()
  {
    return this.mContents;
  }

  public String encodeContents()
  {
    return encodeContentsAsJSONString();
  }

  public void decodeContents(String aContents)
  {
    decodeContentsFromJSONString(aContents);
  }

  /**
   * Nested LinkedHashMaps become nested JSONObjects recursively, so a row inside a keyed entry is
   * encoded as an object inside an object. Other values are passed to JSONObject.put unchanged.
   */
  private JSONObject convertHashMapToJSONObject(LinkedHashMap aMap) throws JSONException {
    JSONObject jObject = new JSONObject();

    Object tempValue = null;
    for (Iterator i = aMap.keySet().iterator(); i.hasNext(); ) {
      Object key = i.next();
      tempValue = aMap.get(key);
      if (tempValue instanceof LinkedHashMap)
      {
        jObject.put((String)key, convertHashMapToJSONObject((LinkedHashMap)tempValue));
      }
      else jObject.put((String)key, tempValue);
    }
    return jObject;
  }

  private JSONArray convertArrayListToJSONArray(ArrayList aList) throws JSONException {
    JSONObject jObject = null;
    JSONArray jArray = new JSONArray();
    for (int i = 0; i < aList.size(); i++) {
      LinkedHashMap map = (LinkedHashMap)aList.get(i);
      jObject = convertHashMapToJSONObject(map);
      jArray.put(jObject);
    }

    return jArray;
  }

  /**
   * Returns null when conversion fails; the error is only logged.
   */
  private String encodeContentsAsJSONString() {
    String value = null;
    try {
      JSONArray result = convertArrayListToJSONArray(this.mContents);

      value = result.toString();
    } catch (JSONException jsone) {
      sLogger.error(jsone.getMessage(), jsone);
    } catch (Exception e) {
      sLogger.error(e.getMessage(), e);
    }
    return value;
  }

  private void decodeContentsFromJSONString(String aJSONString)
  {
    String methodName = "decodeContentsFromJSONString: ";
    try
    {
      // A null body leaves mContents unchanged.
      if (null == aJSONString) {
        sLogger.error(methodName + "JSON String is null");
        return;
      }
      JSONTokener tokener = new JSONTokener(aJSONString);
      // In a packet message, every key of every array object becomes its own entry. For example,
      // [{"7":{"id":7,"name":"a"}}] adds one entry mapping "7" to {id=7, name=a}. In other message
      // types, each array element becomes a single entry holding all of its keys.
      if ("packet".equals(this.mProps.get("MessageType"))) {
        JSONArray jArray = new JSONArray(tokener);
        for (int i = 0; i < jArray.length(); i++) {
          JSONObject jsonObject = jArray.getJSONObject(i);

          Iterator it1 = jsonObject.keys();
          String key1 = null;
          String key2 = null;
          LinkedHashMap internalMap = null;
          LinkedHashMap map = null;
          while (it1.hasNext()) {
            key1 = (String)it1.next();
            internalMap = new LinkedHashMap();
            // A value that is not a JSON object throws ClassCastException, which the JSONException
            // handler does not catch.
            JSONObject value = (JSONObject)jsonObject.get(key1);
            Iterator it2 = value.keys();
            while (it2.hasNext()) {
              key2 = (String)it2.next();
              internalMap.put(key2, value.get(key2));
            }
            map = new LinkedHashMap();
            map.put(key1, internalMap);
            this.mContents.add(map);
          }
        }
      } else {
        JSONArray jArray = new JSONArray(tokener);
        for (int i = 0; i < jArray.length(); i++) {
          LinkedHashMap internalMap = new LinkedHashMap();

          JSONObject value1 = jArray.getJSONObject(i);
          Iterator it1 = value1.keys();
          String key1 = null;
          String key2 = null;
          LinkedHashMap map1 = new LinkedHashMap();
          while (it1.hasNext()) {
            key1 = (String)it1.next();
            JSONObject value2 = (JSONObject)value1.get(key1);
            Iterator it2 = value2.keys();
            while (it2.hasNext()) {
              key2 = (String)it2.next();
              internalMap.put(key2, value2.get(key2));
            }
            map1.put(key1, internalMap);
          }
          this.mContents.add(map1);
        }
      }
    } catch (JSONException jsone) {
      // Malformed JSON stops decoding, and entries already added stay in mContents.
      sLogger.error(jsone.getMessage(), jsone);
    }
  }

  public String getOperation() {
    return getProp("Operation");
  }

  public void setOperation(String aOperation)
  {
    addAttribute("Operation", aOperation);
  }

  public static LinkedHashMap operationAttribute(String aOperation)
  {
    LinkedHashMap attrs = new LinkedHashMap();
    attrs.put("Operation", aOperation);
    return attrs;
  }

  public String getID()
  {
    return getProp("Id");
  }

  public void setID(String aID)
  {
    // Parsing only checks that the id is numeric. A non-numeric id throws NumberFormatException
    // before storing, so the old Id is kept.
    Integer.parseInt(aID);
    addAttribute("Id", aID);
  }

  public int getVersion()
  {
    // A missing or non-numeric Version throws NumberFormatException.
    return Integer.parseInt(getProp("Version"));
  }

  public void setVersion(int aVersion)
  {
    addAttribute("Version", "" + aVersion);
  }

  public Timestamp getTimestamp()
  {
    // A missing VersionTimestamp reads as NON_STAMP; a present one must be in JDBC escape form, or
    // valueOf throws IllegalArgumentException.
    Timestamp result = StampedVersion.NON_STAMP;
    String ts = getProp("VersionTimestamp");
    if (ts != null) {
      result = Timestamp.valueOf(ts);
    }
    return result;
  }

  public void setTimestamp(Timestamp aTimestamp)
  {
    // Timestamp.toString writes the same form that getTimestamp parses back, so a stored value
    // round-trips.
    addAttribute("VersionTimestamp", aTimestamp.toString());
  }

  public Timestamp getCreationDate()
  {
    Timestamp result = StampedVersion.NON_STAMP;
    String creationDate = getProp("CreationDate");
    if (creationDate != null) {
      result = Timestamp.valueOf(creationDate);
    }
    return result;
  }

  public void setCreationDate(Timestamp aCreationDate)
  {
    addAttribute("CreationDate", aCreationDate.toString());
  }

  public StampedVersion getVersionTimestamp()
  {
    // Needs Version to be set; a missing VersionTimestamp only becomes NON_STAMP.
    return new StampedVersion(getVersion(), getTimestamp());
  }

  public void setVersionTimestamp(StampedVersion aVersion)
  {
    setVersion(aVersion.getVersion());
    setTimestamp(aVersion.getStamp());
  }

  public String getPacketType()
  {
    return getProp("PacketType");
  }

  public void setPacketType(String aPacketType)
  {
    addAttribute("PacketType", aPacketType);
  }

  public String getMessageType()
  {
    return getProp("MessageType");
  }

  public void setMessageType(String aMessageType)
  {
    addAttribute("MessageType", aMessageType);
  }

  public String getAction()
  {
    return getProp("Action");
  }

  public void setAction(String aAction)
  {
    addAttribute("Action", aAction);
  }

  public String getQueryType()
  {
    return getProp("QueryType");
  }

  public void setQueryType(String aQueryType)
  {
    addAttribute("QueryType", aQueryType);
  }

  public int getReplicaID()
  {
    // A missing or non-numeric ReplicaId throws NumberFormatException.
    int result = Integer.parseInt(getProp("ReplicaId"));

    return result;
  }

  public void setReplicaID(int aReplicaID)
  {
    int id = aReplicaID;
    // Only -1 is mapped: setReplicaID(-1) stores "0", while setReplicaID(-2) stores "-2".
    if (id == -1) {
      id = 0;
    }
    addAttribute("ReplicaId", "" + id);
  }

  public void setDestination(int destination_)
  {
    // Negative destinations are clamped to 0
    int destination = 0;
    // For example, setDestination(-5) stores "0" and setDestination(3) stores "3".
    if (destination_ > destination) {
      destination = destination_;
    }
    addAttribute("DestinationId", "" + destination);
    assert (getDestination() >= 0);
  }

  public int getDestination() {
    // Stays -1 when DestinationId is missing or not numeric, since parsing null or bad text throws
    // NumberFormatException, which is caught here.
    int result = -1;
    String destination = getProp("DestinationId");
    try {
      result = Integer.parseInt(destination);
    }
    catch (NumberFormatException e) {
    }
    assert (result >= -1);
    return result;
  }
}
