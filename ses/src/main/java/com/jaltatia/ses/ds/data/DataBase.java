package com.jaltatia.ses.ds.data;

import com.jaltatia.ses.core.SESUtils;
import com.jaltatia.ses.ds.DataServiceConstants;
import com.jaltatia.ses.ds.util.StampedVersion;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The base class to perform all DB read/write.
 * 
 */
public class DataBase 
{
	/** The packet type */
    protected String mPacketType;
    
    /** The table name. */
    protected String mTableName;
    
    /** The ID name in the table associated to this packet */
    protected String mIDName = "id";
    
    /** The JDBC template to use */
    protected JdbcTemplate mJdbcTemplate;

    /** The data base log4j logger */
    private static Logger sLogger = Logger.getLogger(DataBase.class);
        
    /** 
     * Flag indicating that a Data Service restart has been requested.
     */
    protected boolean mRestartRequested = false;
    
    /**
     * Constructs the DataBase class.
     * 
     * @param  aPacketType  The packet type.
     * @param  aTableName   The table name.
     * @param  aIDName      The ID name in the table.
     */
    public DataBase(String aPacketType, String aTableName, String aIDName) 
    {
        mPacketType = aPacketType;
        mTableName = aTableName;
        
        if (aIDName != null)
        {
            mIDName = aIDName;
        }
    }
    
    /**
     * Sets the Spring JDBC Template.
     * 
     * @param  aJdbcTemplate  The Spring JDBC template.
     */
    public void setJdbcTemplate(JdbcTemplate aJdbcTemplate)
    {
        mJdbcTemplate = aJdbcTemplate;
    }

    /**
     * Gets the Spring JDBC Template.
     * 
     * @return the JDBC template
     */
    public JdbcTemplate getJdbcTemplate()
    {
    	return mJdbcTemplate;
    }
    
    protected void showSqlStatementAndParams(String methodName, String sql, Object[] params)
    {
    	if (sLogger.isDebugEnabled())
    	{
    		String msg = methodName + "\n" +
    					 "    SQL: " + sql;
    		if (params != null && params.length > 0)
    		{
    			msg += "\n" +
   			       "    PARAMS: " + Arrays.asList(params).toString();
    		}
    		
    	    sLogger.debug(msg);
    	}
    }

    protected void showSqlResult(String methodName, int sqlResult)
    {
    	if (sLogger.isDebugEnabled())
    	{
    		sLogger.debug(methodName + " RESULT: " + sqlResult);
    	}
    }
    
    protected List queryForList(String methodName, String sql, Object[] params, boolean trace) {
    	if (trace)
    	{
    		showSqlStatementAndParams(methodName, sql, params);
    	}
    	
    	List result = mJdbcTemplate.queryForList(sql, params);
    	
    	if (trace)
    	{
    		showSqlResult(methodName, result.size());
    	}
    	
    	return result;
    }

    protected List queryForList(String methodName, String sql, Object[] params)
    {
    	return queryForList(methodName, sql, params, true);
    }
    
    protected List queryForList(String methodName, String sql, boolean trace) {
    	return queryForList(methodName, sql, null, trace);
    }
    
    protected List queryForList(String methodName, String sql) 
    {
    	return queryForList(methodName, sql, null, true);
    }
    
    protected int queryForInt(String methodName, String sql, Object[] params, boolean trace) 
    {
    	if (trace)
    	{
    		showSqlStatementAndParams(methodName, sql, params);
    	}
    	
    	int result = mJdbcTemplate.queryForInt(sql, params);
    	
    	if (trace)
    	{
    		showSqlResult(methodName, result);
    	}
    	
    	return result;
    }
    
    protected int queryForInt(String methodName, String sql, Object[] params)
    {
    	return queryForInt(methodName, sql, params, true);
    }
    
    protected int queryForInt(String methodName, String sql)
    {
    	return queryForInt(methodName, sql, null, true);
    }
    
    protected void execute(String methodName, String sql, boolean trace)
    {
    	if (trace)
    	{
    		showSqlStatementAndParams(methodName, sql, null);
    	}

    	mJdbcTemplate.execute(sql);
    }

    protected void execute(String methodName, String sql)
    {
    	execute(methodName, sql, true);
    }
    
    protected int update(String methodName, String sql, Object[] params, boolean trace)
    {
    	if (trace)
    	{
    		showSqlStatementAndParams(methodName, sql, params);
    	}

    	int result = mJdbcTemplate.update(sql, params);
    	
    	if (trace)
    	{
    		showSqlResult(methodName, result);
    	}
    	
    	return result;
    }
    
    protected int update(String methodName, String sql, Object[] params)
    {
    	return update(methodName, sql, params, true);
    }
    
    protected int update(String methodName, String sql)
    {
    	return update(methodName, sql, null, true);
    }
    
    protected Object queryForObject(String methodName, String sql, Object[] params, Class clazz, boolean trace)
    {
    	if (trace)
    	{
    		showSqlStatementAndParams(methodName, sql, params);
    	}
    	
    	return mJdbcTemplate.queryForObject(sql, params, clazz);
    }
    
    protected Object queryForObject(String methodName, String sql, Object[] params, Class clazz)
    {
    	return queryForObject(methodName, sql, params, clazz, true);
    }
    
    /**
     * Creates a packet with all the data for the given id.
     * 
     * @param  aID          The ID of data being looked for.
     * @param  aDataPacket  The input "empty" DataPacket.
     */
    public void fillDataPacket(String aID, DataPacket aDataPacket)
    {
        String methodName = "fillDataPacket: ";
        String sql = "SELECT * FROM " + mTableName + " WHERE " + mIDName + " = ?";
        Object [] params = {aID};
        List queryList = queryForList(methodName, sql, params);
        LinkedHashMap hashMap; 
        Iterator i = queryList.iterator();
        
        while (i.hasNext())
        {
            hashMap = (LinkedHashMap) i.next();
            aDataPacket.addRow(mTableName, hashMap);
        }
    }

    /**
     * Removes a packet data.
     * 
     * @param  aID  The ID of the record that will be removed form the database.
     */
    public void removePacketData(String aID) 
    { 
        String methodName = "removePacketData: ";
        if (mTableName != null && mIDName != null)
        {
            String sql = "DELETE FROM " + mTableName + " WHERE " + mIDName + " = ?";
            Object [] params = {aID};
            update(methodName, sql, params);
        }
    }

    /**
     * Tests if a given ID is in the update set.
     * Subclasses may override this.
     * 
     * @param  aID  The ID in question.
     * 
     * @return  true if the ID is present in update set, false otherwise.
     */
    public boolean isIdInUpdateSet(String aID)
    {
        /**
         * Subclasses should override this.
         */
        return false;
    }
    
    /**
     * Returns the flag to indicate if especial condition
     * requesting a Data Service restart occurred.
     * 
     * @return  The flag indicating if Data Service restart
     *          was requested.
     */
    public boolean isRestartRequested()
    {
    	return mRestartRequested;
    }
            
    /**
     * Replaces existing packet data in a table.
     * 
     * @param  aID          The ID of the data that will be replaced.
     * @param  aVersion     The version of the data being replaced.
     * @param  aDataPacket  The data being replaced.
     */
    public void replacePacketData(String aID, StampedVersion aVersion, 
    							  DataPacket aDataPacket )
    {
        /** Remove the old data. */
        removePacketData(aID);
        
        /** Now write the new data. */
        insertDataFromPacket(aDataPacket, aID);
    }

    /**
     * Gets a list of all IDs and versions associated with local data for a given replica.
     * 
     * @param  aReplicaID  The replica ID.
     * 
     * @return The list of all IDs and versions.
     */
    public List getIDVersionListByReplica(int aReplicaID)
    {
        String methodName = "getIDVersionListByReplica: ";
        String sql = "SELECT local_version.id, local_version.version, local_version.version_timestamp" + 
        	         " FROM " + mTableName + ", local_version" + 
                     " WHERE local_version.packet_type = ?" +
                     " AND " + mTableName + "." + mIDName + " = local_version.id";
        Object[] params = {mPacketType};
        return queryForList(methodName, sql, params);
    }

    /**
     * Delete remaining local data that is unversioned or has versions of -1,
     * and the removed versions themselves.
     * 
     * @param  aReplicaID  The replica ID.
     */
    public void removeDeletedPacketData(int aReplicaID)
    {
        String methodName = "removeDeletedPacketData: ";
        deleteUnversionedItems();
        deleteRemovedItems();
        deleteRemovedVersions(aReplicaID);
        
        sLogger.debug(methodName + "Cleaned up deleted " + mPacketType + "s");
    }

    /**
     * Delete remaining replica_version data that has no associated data
     * in the table.
     */
    public void removeOrphanedVersions()
    {
        String methodName = "removeOrphanedVersions: ";
        String sql = "DELETE from replica_version WHERE packet_type = ? AND id NOT IN " +
                     "(SELECT " + mIDName + " FROM " + mTableName + ")";
        Object[] params = {mPacketType};
        update(methodName, sql, params);
    }

    /**
     * This method returns the paired replica_id that supports the application server
     * indicated in the id of the provided table row.
     * 
     * This is a stub that is overridden by classes that need to do the processing.
     * 
     * @return The replica ID associated with the aID provided.
     *
     */
     public int getReplicaID(String aID)
     {
     	return -1;
     }

    /**
     * Utility method to remove a table row based on ID and table name.
     *
     * @param aTable The table that owns the column to search
     * @param aCol The column being searched
     * @param aID The ID of the row to delete
     */
   public void deleteFromTable(String aTable, String aCol, String aID)
   {
      String methodName = "deleteFromTable: ";
      if (aTable != null && aCol != null)
      {
         String sql = "DELETE FROM " + aTable + " WHERE " + aCol + " = ?";
         Object [] params = {aID};
         update(methodName, sql, params);
      }
   }

    /**
     * Write the counter in to the local parameters table
     * 
     * @param packetCounter  The key to store the counter 
     * @param packets        The amount to increment the counter
     */
    public void writePacketCount(String packetCounter, long packets)
    {
    	String methodName = "writePacketCount: ";

    	// Lock local_parameters with a Transaction
    	// to prevent concurrent read/write access.
    	String sql = "BEGIN TRANSACTION";

    	try
    	{
    		update(methodName, sql, null, false);
    		update(methodName, "LOCK TABLE local_parameters IN SHARE ROW EXCLUSIVE MODE", null, false);

    		// Find the previous value
    		sql = "SELECT value FROM local_parameters WHERE application = 'system' AND scope = 'info' AND name = ?";
    		Object[] params = {packetCounter};
    		int value = ((Integer) queryForObject(methodName, sql, params, Integer.class, false)).intValue();

    		// Calculate incoming packet number
    		long newPacketCnt = packets + value;

    		// Update in the database to local parameter table for incoming packet number 
    		sql = "UPDATE local_parameters SET value = ? WHERE application = 'system' AND scope = 'info' AND name = ?";
    		params = new Object[] {""+newPacketCnt, packetCounter};
    		update(methodName, sql, params, false);
    	}
    	catch (Exception e)
    	{
    		// In case of any exception, don't stop the processing.
    		// We'd rather skip a write than to sit idle.
    		sLogger.info("Caught exception in writePacketCount");
    	}
    	finally
    	{
    		sql = "END TRANSACTION";
    		update(methodName, sql, null, false);
    	}  
    }
      
    /**
     * Resets the counter in the local parameters table to zero.
     * 
     * @param packetCounter  The key to store the counter 
     */
    public void clearPacketCounters(String packetCounter)
    {
    	String methodName = "clearPacketCounters: ";

    	// Lock local_parameters with a Transaction
    	// to prevent concurrent read/write access.
    	String sql = "BEGIN TRANSACTION";

    	try
    	{
    		update(methodName, sql, null, false);
    		update(methodName, "LOCK TABLE local_parameters IN SHARE ROW EXCLUSIVE MODE", null, false);

    		// delete the entries
    		sql = "DELETE FROM local_parameters WHERE application = 'system' AND scope = 'info' AND name = ?";
    		Object[] params = {packetCounter};
    		update(methodName, sql, params, false);
    		
    		// insert in the database to local parameter table for incoming packet number 
    		sql = "INSERT INTO local_parameters VALUES ('system', 'info', ?, '0')";
    		update(methodName, sql, params, false);
    	}
    	catch (Exception e)
    	{
    		// In case of any exception, don't stop the processing.
    		// We'd rather skip a write than to sit idle.
    		sLogger.info("Caught exception in clearPacketCounters");
    	}
    	finally
    	{
    		sql = "END TRANSACTION";
    		update(methodName, sql, null, false);
    	}  
    }

    /**
     * Checks if a table has a row with a field set to a given value.
     * 
     * @param  tableName  The name of the table in question.
     * @param  fieldName  The name of the field in question.
     * @param  fieldValue The value of the field that must be present.
     * 
     * @return true if the value is present, false otherwise.
     */
    protected boolean tableHasRowWithFieldValue(String tableName, String fieldName,
                                                int fieldValue)
    {
        String methodName = "tableHasRowWithFieldValue: ";
        String sql = "SELECT count(*) FROM " + tableName + 
                     " WHERE " + fieldName + "= ?";
        Object[] params = {"" + fieldValue};
        
        boolean result = (queryForInt(methodName, sql, params) > 0);
        
        return result;
    }

    /**
     * Retrieves a parameter from the local_parameters table.
     * 
     * @param  aParam  The parameter to retrieve.
     * @param  mandatory  If true, the process exits when the entry is missing.
     * 
     * @return The value of the parameter or null if it cannot be
     *         determined.
     */
    public String getReplicaParam(String aParam, boolean mandatory)
    {
        String methodName = "getReplicaParam: ";
        String sql = "SELECT value FROM local_parameters WHERE " +
        		     "application = 'boot' AND scope = 'system' AND name = ?";
        Object[] params = {aParam};
        String value = null;

        try
        {
        	value = (String) queryForObject(methodName, sql, params, String.class);
        }
        catch (EmptyResultDataAccessException erdae)
        {
        	String message = methodName + "Data Service is missing data in the local_parameters table."
        					 + " Entry for " 
        					 + aParam + " is missing; "
        					 + "Data Service will be restarted and may clear up this problem. "
        					 + "If not, please setup Master Admin using the 'Admin Setup' link";

        	if (mandatory)
        	{
        		sLogger.error(message);
        		sLogger.debug(message, erdae);
        		System.exit(DataServiceConstants.EXIT_ERROR);
        	}
        	else
        	{
        		sLogger.info(methodName + "still waiting ...");
                value = null;
        	}
        }
        
    	if (sLogger.isDebugEnabled())
    	{
    		sLogger.debug(methodName + " result=[" + value + "]");
    	}
    
        return value;
    }

    /**
     * Sets the replicating flag in the replica_status table.
     * 
     * @param  isReplicating  If true the flag is set, otherwise it is cleared.
     */
    public void setReplicating(boolean isReplicating)
    {
        String methodName = "setReplicating: ";
        String sql;
        
        if (isReplicating) 
        {
            sql = "UPDATE replica_status SET replicating = 't'";
        }
        else
        {
            sql = "UPDATE replica_status SET replicating = 'f'";
        }
        execute(methodName, sql);
    }

    /**
     * Retrieve the packet types and ids of all replica extra row records.
     * 
     * @return List  The list of packet types and ids.
     */
    public List getReplicaExtra()
    {
        String methodName = "getReplicaExtra: ";
        String sql = "SELECT packet_type, id FROM replica_extra ORDER BY packet_type, id";
        List result = new ArrayList();

        try
        {
        	result = queryForList(methodName, sql, false);
        }
        catch (EmptyResultDataAccessException erdae)
    	{
    		/***
    		 * Query didn't find anything.  This is ok; return the 
    		 * empty list.
    		 */
    	}
    	catch (Exception e)
    	{
        	sLogger.error(methodName + "Data Service has not been configured correctly." +
        	        " Please ensure that the DataBase schema is correct.", e);
    		System.exit(DataServiceConstants.EXIT_ERROR);
    	}

        return result;
    }
    
    /**
     * Get the version of a specific row in the local_version table.  A StampedVersion
     * is returned.  If no row exists in the local_version table, a default 
     * StampedVersion is returned. 
     * 
     * @return  StampedVersion  The version of the row.
     */
    public StampedVersion getLocalVersion(int dataId)
    {
        String methodName = "getLocalVersion: ";
        StampedVersion result = new StampedVersion();
        String sql = "SELECT version,version_timestamp FROM local_version " + 
        			 "WHERE packet_type = ? AND id = ? ORDER BY version DESC, version_timestamp DESC LIMIT 1";
        Object[] params = {mPacketType, "" + dataId};
        
        try
    	{
            List rows = queryForList(methodName, sql, params);
            if (rows != null && !rows.isEmpty())
            {
                assert(rows.size() == 1);
                HashMap row = (HashMap) rows.get(0);
                Integer version = (Integer) row.get("version");
                Timestamp stamp = (Timestamp) row.get("version_timestamp");
                result = new StampedVersion(version, stamp);
            }
    	}
    	catch (EmptyResultDataAccessException erdae)
    	{
    		/***
    		 * Query didn't find anything.  This is ok; return the 
    		 * empty StampedVersion.
    		 */
    	}
        
        return result;
    }

    /**
     * Retrieve the creation date from the signature table.
     * 
     * @return Timestamp  The creation date of the database, or NON_STAMP if none is found.
     */
    public Timestamp getCreationDate()
    {
        String methodName = "getCreationDate: ";
        String sql = "SELECT creation_date FROM signature";
        Object [] params = {};
        Timestamp result = StampedVersion.NON_STAMP;
	    try
  		{
  			result = (Timestamp) queryForObject(methodName, sql, params, Timestamp.class);
  		}
  		catch (EmptyResultDataAccessException erdae)
  		{
  			/**
  			 * Query didn't find anything.  This is ok; return NON_STAMP.
  			 */
  		}
        
        return result;
    }

    /**
     * Get the version of the row in the master_version table.  A StampedVersion
     * is returned.  If no row exists in the table, a default StampedVersion is
     * returned.
     * 
     * @param  id  The data ID.
     * 
     * @return The version of the data associated to this ID.
     */
    public StampedVersion getVersionMaster(String id)
    {
        String methodName = "getVersionMaster: ";
        StampedVersion result = new StampedVersion();
        String sql = "SELECT version,version_timestamp FROM master_version " +
        			 "WHERE packet_type = ? AND id = ?";
        Object [] params = {mPacketType, id};
        
        try
      	{
      		List rows = queryForList(methodName, sql, params);
            if (rows != null && !rows.isEmpty())
            {
                assert(rows.size() == 1);
                HashMap row = (HashMap) rows.get(0);
                Integer version = (Integer) row.get("version");
                Timestamp stamp = (Timestamp) row.get("version_timestamp");
                result = new StampedVersion(version, stamp);
            }
        }
        catch (EmptyResultDataAccessException erdae)
        {
        	/**
        	 * Query didn't find anything.  This is ok; return the 
        	 * empty StampedVersion.
        	 */
        }
        
        return result;
    }
    
    /**
     * Get the ID and version of the row in the master_version table.
     * If no row exists in the table, this method asserts (assumes debugging
     * is in effect).
     * 
     * This method is overriden by subclasses that have additional primary key fields.
     * 
     * @param  aID  The data ID.
     * 
     * @return A list of maps containing the ID and version of the data associated with this ID.
     *         This will contain only one map.
     */
    public List getIDVersionMaster(String aID)
    {
        String methodName = "getIDVersionMaster: ";
        String sql = "SELECT id, version,version_timestamp FROM master_version " + 
        			 "WHERE packet_type = ? AND id = ?";
        Object [] params = {mPacketType, aID};
        List result = queryForList(methodName, sql, params);
        
        assert(result.size() == 1);
        
        return result;
    }
    
    /**
     * Get the list of IDs and versions of the rows in the master_version table.
     * If no row exists in the table, this method asserts (assumes debugging is in effect).
     * 
     * This method is overriden by subclasses that have additional primary key fields.
     * 
     * @param  aIDList  The list of data IDs.
     * 
     * @return The list of ID and versions of the data associated with the given list of IDs.
     */
    public List getIDVersionMasterList(List aIDList)
    {
        List idVersionMasterList = new ArrayList();
        Iterator i = aIDList.iterator();
        
        while (i.hasNext())
        {
            String id = (String) i.next();
            idVersionMasterList.addAll(getIDVersionMaster(id));
        }
        return idVersionMasterList;
    }

    
    /**
     * Returns the master version stored in the replica_version table for the given ID.
     * 
     * @param  id  The data ID.
     * 
     * @return The master version, or a default StampedVersion if no row exists.
     */
    public StampedVersion getMasterVersion(String id)
    {
        // rejects a non-numeric id
        Integer.parseInt(id);
        StampedVersion result = new StampedVersion();
        String methodName = "getMasterVersion: ";
        String sql = "SELECT master_version,master_version_timestamp FROM replica_version " +
			 "WHERE packet_type = ? AND id = ?";
        Object [] params = {mPacketType, id};
        
        try
      	{
	        List rows = queryForList(methodName, sql, params);
	        if (rows != null && !rows.isEmpty())
	        {
	            assert(rows.size() == 1);
	            HashMap row = (HashMap) rows.get(0);
	            Integer version = (Integer) row.get("master_version");
	            Timestamp stamp = (Timestamp) row.get("master_version_timestamp");
	            result = new StampedVersion(version, stamp);
	        }
      	}
      	catch (EmptyResultDataAccessException erdae)
      	{
      		/**
      		 * Query didn't find anything.  This is ok; return an
      		 * empty StampedVersion.
      		 */
      	}
        
        return result;        
    }
        
    
    /**
     * Get the stamped version of the row in the replica_version table.  A StampedVersion
     * is returned.  If no row exists in the table, a default StampedVersion is
     * returned.
     * 
     * @param  id  The data ID.
     * 
     * @return The version associated with with the row corresponding to the ID passed in.
     */
    public StampedVersion getVersion(String id)
    {
        // rejects a non-numeric id
        Integer.parseInt(id);
        StampedVersion result = new StampedVersion();
        String methodName = "getVersion: ";
        String sql = "SELECT version,version_timestamp FROM replica_version " +
			 "WHERE packet_type = ? AND id = ?";
        Object [] params = {mPacketType, id};
        
        try
      	{
	        List rows = queryForList(methodName, sql, params);
	        if (rows != null && !rows.isEmpty())
	        {
	            assert(rows.size() == 1);
	            HashMap row = (HashMap) rows.get(0);
	            Integer version = (Integer) row.get("version");
	            Timestamp stamp = (Timestamp) row.get("version_timestamp");
	            result = new StampedVersion(version, stamp);
	        }
      	}
      	catch (EmptyResultDataAccessException erdae)
      	{
      		/**
      		 * Query didn't find anything.  This is ok; return the 
      		 * empty StampedVersion.
      		 */
        }
        
        return result;        
    }
    
    /**
     * Check if the packet received from another geo
     * is ok to write to the local data base.
     * 
     * @param packet The packet to be written
     * 
     * @return boolean - True if ok to store
     */
    public boolean okToStore(DataPacket packet)
    {
        String methodName = "okToStore";
        boolean result = true;
        
		StampedVersion pv = packet.getVersionTimestamp();
        StampedVersion lv = getLocalVersion(Integer.parseInt(packet.getID()));

        int packetVersion = pv.getVersion();
        int localVersion = lv.getVersion();
        Timestamp packetTimestamp = pv.getStamp();
        Timestamp localTimestamp = lv.getStamp();        
        
        if ((localVersion == packetVersion) &&
        	localTimestamp.equals(packetTimestamp))
        {
        	/**
        	 * We already have the data so duplicates are not stored
        	 */
        	result = false; 
        }
        else if ((localVersion < packetVersion) &&
        		 localTimestamp.before(packetTimestamp))
        {
        	/**
        	 * The incoming version and timestamp are newer and
        	 * the packet will be stored
        	 */ 
        }
        else if ((localVersion > packetVersion) &&
       		 	 localTimestamp.after(packetTimestamp))
        {
        	sLogger.debug(methodName + " backwards version/timestamp - ok if geo split brain recovery\n" +
        			" local:  " + lv + "\n" +
        			" packet: " + pv);
        }
        else
        {
        	/***
        	 * Handle the case where the version and timestamp
        	 * do not agree.
        	 */
        	sLogger.debug(methodName + " inconsistent version/timestamp - ok if geo split brain recovery\n" +
            		" local:  " + lv + "\n" +
            		" packet: " + pv);
        }

        return result;
    }
    
    /**
     * Get the ids, versions and version timestamps associated with the data rows in the replica_version table.
     * 
     * @return A list of ID and versions.
     */
    public ArrayList getIDVersion()
    {
        String methodName = "getIDVersion: ";
        String sql = "SELECT id, version,version_timestamp FROM replica_version WHERE packet_type = ?";
        Object [] params = {mPacketType};
        return (ArrayList)queryForList(methodName, sql, params);
    }
    
    /**
     * Get the ids, master_versions and master_version timestamps associated 
     * with the data row in the replica_version table.
     * 
     * @return A list of IDs and master versions from replica_version.
     */
    public ArrayList getIDMasterVersionFromReplicaVersion()
    {
        String methodName = "getIDMasterVersionFromReplicaVersion: ";
        String sql = "SELECT id, master_version,master_version_timestamp FROM replica_version WHERE packet_type = ?";
        Object [] params = {mPacketType};
        return (ArrayList)queryForList(methodName, sql, params);
    }

    /**
     * Get the ids, versions and version timestamps in the master_version table.
     * 
     * @return  A list of IDs and versions from master_version table.
     */
    public ArrayList getIDVersionFromMasterVersion()
    {
        String methodName = "getIDVersionFromMasterVersion: ";
        String sql = "SELECT id, version,version_timestamp FROM master_version WHERE packet_type = ?";
        Object [] params = {mPacketType};
        return (ArrayList)queryForList(methodName, sql, params);
    }
    
    /**
     * Check if a row in the replica_version table exists.
     *
     * @return true if version exists, false otherwise
     */
    protected boolean versionExists(String aID)
    {
        // rejects a non-numeric id
        Integer.parseInt(aID);
        String methodName = "versionExists: ";
        String sql = "SELECT count(*) FROM replica_version WHERE packet_type = ? AND id = ?";
        Object [] params = {mPacketType, aID};
        
        if (queryForInt(methodName, sql, params, false) > 0)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Clear master_version to -1 for all rows corresponding to the current data table.
     */
    public void clearMasterVersion()
    {
        String methodName = "clearMasterVersion: ";
        String sql = "UPDATE replica_version SET master_version = -1 WHERE packet_type = ?";
        Object[] params = {mPacketType};
        update(methodName, sql, params);
    }
    
    /**
     * Set master_version in replica_version and version in master_version to -1
     * for the row with the given id of the current packet type.
     * 
     * @param  aID  The ID associated to the data being cleared.
     */
    public void clearMasterVersionById(String aID)
    {
        String methodName = "clearMasterVersionById: ";
    	String sql = "UPDATE replica_version SET master_version = -1 WHERE packet_type = ? AND id = ?";
        Object[] params = {mPacketType, aID};
        update(methodName, sql, params);
         
        sql = "UPDATE master_version SET version = -1 WHERE packet_type = ? AND id = ?";
        update(methodName, sql, params);
    }
    
    /**
     * Creates a new row in the replica_version table associating the master version
     * and version to the given ID and stamped with the master timestamp
     * and timestamp.
     * 
     * @param id              The package id.
     * @param masterVersion   The master version of the data being stored.
     * @param version         The version of the data being stored.
     */
    private void insertVersions(String id, StampedVersion masterVersion, StampedVersion version)
    {
        String methodName = "insertVersions: ";
        
        if (masterVersion == null)
        {
        	throw new NullPointerException("assert(masterVersion_ != null)"); 
        }
        if (version == null)
        {
        	throw new NullPointerException("assert(version_ != null)"); 
        }
        
        // rejects a non-numeric id
        Integer.parseInt(id);
        String sql = "INSERT INTO replica_version (packet_type, id, " +
        										  "master_version,master_version_timestamp, " +
        										  "version,version_timestamp) " +
                     "VALUES (?, ?, ?, ?, ?, ?)";
        
        Object [] params = {mPacketType,
            	            id,
            	         	masterVersion.getVersion(),
            	         	masterVersion.getStamp(),
            	         	version.getVersion(),
            	         	version.getStamp()};
        
        update(methodName, sql, params, false);
    }
    
    /**
     * Inserts a new row in the replica_version table associating the version
     * to the given ID that is stamped with the timestamp.
     * The version for both the replica and master will be the version.
     * 
     * @param  aID       The ID of the data being strored.
     * @param  aVersion  The version of the data being stored.
     */
    public void insertVersion(String aID, StampedVersion aVersion)
    {
    	insertVersions(aID, aVersion, aVersion);
    }

    /**
     * Creates a new row in the replica_version table associating the master version
     * to the given ID that is stamped with the master timestamp.
     * The replica version and stamp for this row are initialized to a default StampedVersion.
     * 
     * @param id              The package id.
     * @param masterVersion   The masterVersion of the data being stored.
     */
    public void insertMasterVersion(String id, StampedVersion masterVersion)
    {
        insertVersions(id, masterVersion, new StampedVersion());
    }
    
    /**
     * Deletes an existing row from the replica_version and master_version tables.
     * 
     * @param  aID  The ID of the record to be deleted.
     */
    public void deleteVersion(String aID)
    {
        // rejects a non-numeric id
        Integer.parseInt(aID);
        String methodName = "deleteVersion: ";
        String sql = "DELETE from replica_version where packet_type = ? AND id = ?";
        Object [] params = {mPacketType, aID};
        update(methodName, sql, params);
        
        sql = "DELETE from master_version where packet_type = ? AND id = ?";
        update(methodName, sql, params);
    }
    
    /**
     * Updates an existing row's master version and stamps it with the master timestamp
     * in the replica_version table.
     * 
     * @param id        The package id.
     * @param version   The master version of the data being stored.
     */
    public void updateMasterVersion(String id, StampedVersion version)
    {
        String methodName = "updateMasterVersion: ";
        // rejects a non-numeric id
        Integer.parseInt(id);
        String sql = "UPDATE replica_version SET master_version = ?, master_version_timestamp = ?" +
                     " WHERE packet_type = ?" +
                     " AND id = ?";
        Object [] params = {version.getVersion(), 
                            version.getStamp(),
                            mPacketType,
                            id};
        update(methodName, sql, params);
    }
    
    /**
     * Updates an existing row's master version and version (also stamped with a timestamp)
     * in the replica_version table.
     * 
     * @param id         The package id.
     * @param version    The version of the data being stored.
     */
    public void updateVersion(String id, StampedVersion version)
    {
        // rejects a non-numeric id
        Integer.parseInt(id);
        String methodName = "updateVersion: ";
        String sql = "UPDATE replica_version SET version = ?," +
        							             "version_timestamp = ?, " +
                     							 "master_version = ?, " +
                     							 "master_version_timestamp = ? " +
                     "WHERE packet_type = ? " +
                     "AND id = ?";
        
        Object [] params = {version.getVersion(), 
                            version.getStamp(),
                            version.getVersion(), 
                            version.getStamp(),
                            mPacketType,
                            id};

        update(methodName, sql, params);
    }
    
    /**
     * Creates a new row or updates an existing row in the replica_version table
     * associating the version to the given ID.  
     * Both the replica and the master version will be assigned the version that is stamped.
     * 
     * @param aID      The package id.
     * @param aVersion The version of the data being stored.
     */
    public void insertOrUpdateVersion(String aID, StampedVersion aVersion)
    {
        if (versionExists(aID))
        {
            updateVersion(aID, aVersion);
        }
        else
        {
            insertVersion(aID, aVersion);
        }
    }
    
    /**
     * Creates a new row or updates an existing row in the replica_version table
     * associating the master version to the given ID that is stamped with master timestamp.
     * If updating, the replica version and replica timestamp remain untouched.  If inserting,
     * they will be initialized.
     * 
     * @param aID       The package id.
     * @param aVersion  The master version of the data being stored.
     */
    public void insertOrUpdateMasterVersion(String aID, StampedVersion aVersion)
    {
        if (versionExists(aID))
        {
            updateMasterVersion(aID, aVersion);
        }
        else
        {
            insertMasterVersion(aID, aVersion);
        }
    }
    
    /**
     * Creates a map of ids to versions based on the given masterList.
     * This will be used to determine if duplicated data exists 
     * when looking for out of date data.
     * 
     * @param objList  The incoming list of ids and versions.
     * 
     * @return HashMap  The hash map based on the given list.
     */
    @SuppressWarnings("unchecked")
	private HashMap toMapFromMasterList(ArrayList objList)
    {
        HashMap result = new HashMap();
        
    	for (int i = 0; i < objList.size(); i++)
        {
            LinkedHashMap iv = (LinkedHashMap) objList.get(i);
            Iterator it = iv.keySet().iterator();
            while (it.hasNext())
            {
                LinkedHashMap idVer = (LinkedHashMap) iv.get(it.next());
                String id = "" + idVer.get("id");
                if (!result.containsKey(id))
                {
                	Integer version = (Integer) idVer.get("version");
                	Timestamp stamp = StampedVersion.NON_STAMP;

                	Object vt = idVer.get("version_timestamp");
                	if (vt != null)
                	{
                		stamp = Timestamp.valueOf(vt.toString());
                	}
                	
                	result.put(id, new StampedVersion(version, stamp));
                }
            }
        }
        
        return result;
    }  
    
    /**
     * Creates a map of ids to versions based on the given list.
     * This will be used to determine if duplicated data exists
     * when looking for out of date data.
     * 
     * @param aList   The incoming list of ids and versions.
     * @param versionTable  ("master" or "replica")
     * 
     * @return HashMap   The hash map based on the given list.
     */
    @SuppressWarnings("unchecked")
	private HashMap toMapFromList(ArrayList aList, String versionTable)
    { 
        String methodName = "toMapFromList: ";
        HashMap result = new HashMap();
        for (int i = 0; i < aList.size(); i++)
        {
            LinkedHashMap idVer = (LinkedHashMap) aList.get(i);
            String id =  "" + idVer.get("id");
            
            if (!result.containsKey(id))
            {
            	Integer version;
            	Timestamp stamp = StampedVersion.NON_STAMP;
            	Object mvt;
            	
            	if ("master".equals(versionTable))
            	{
            		version = (Integer) idVer.get("version");
            		mvt = idVer.get("version_timestamp");
            	}
            	else // equals "replica"
            	{
	            	version = (Integer) idVer.get("master_version");
            		mvt = idVer.get("master_version_timestamp");
            	}
            	
            	if (mvt != null)
            	{
            		stamp = Timestamp.valueOf(mvt.toString());
            	}
            	
            	result.put(id, new StampedVersion(version, stamp));
            }
        }
        return result;
    }
    
    /**
     * Updates every master_version row from the given list.
     * If a given ID with the master version doesn't exist in the db, the row is inserted into the table.
     * 
     * This method is computing intensive.
     * Its goal is to determine what version rows need to be deleted, updated and inserted.
     * 
     * The logic is to create in memory maps of the master_version table and replica_version table.  The map
     * of master_versions provide id and version number that are passed from MAS in the snapshot, specifying
     * what data is actually valid.  The map from the replica_version table specifies what data this Data Service
     * believes is valid.  The differences of the 2 maps allow each version row to be categorized and the appropriate
     * actions to take place.
     *  
     * @param aMasterList  The list of IDs and versions received from the master.
     * 
     * @param messagesReplicaId  Assists in determining treatment of deleted entries.
     */
    public void updateMasterVersionAll(ArrayList aMasterList, int messagesReplicaId)
    {
        String methodName = "updateMasterVersionAll: ";
        HashMap masterMap = toMapFromMasterList(aMasterList);
        ArrayList idlistFromReplicaVersion = getIDMasterVersionFromReplicaVersion();
        ArrayList idlistFromMasterVersion = getIDVersionFromMasterVersion();
        HashMap replicaVersionMap = toMapFromList(idlistFromReplicaVersion, "replica");
        HashMap masterVersionMap = toMapFromList(idlistFromMasterVersion, "master");
        assert(replicaVersionMap.size() == idlistFromReplicaVersion.size());

        /**
         * Determine what data to delete.  Obtain each id and version from the replica_version table.  
         * These replica versions could have entries that correspond to remote geos depending on
         * split brain conditions.
         * If these combinations don't exist in masterMap, but are part of the same geo
         * as the replicating data, the holding entries are cleaned up.
         * The set of IDs in the replica_version table that are valid for this geo in this iteration
         * represent the holding data items.  If these are not in the set provided by MAS
         * then that means they have been deleted.  
         * These same checks are done below for the master_version table.
         */
        Iterator i = replicaVersionMap.keySet().iterator();
        while (i.hasNext())
        {
            String id = (String) i.next();
            if (!masterMap.containsKey(id))
            {
            	int replicaId = getReplicaID(id);
            	if ((replicaId == -1) || 
            		(replicaId == messagesReplicaId) ||
            		(messagesReplicaId == 0))
            	{
            		clearMasterVersionById(id); 
            	}
            }
        }

        Iterator i2 = masterVersionMap.keySet().iterator();
        while (i2.hasNext())
        {
            String id = (String) i2.next();
            
            if (!masterMap.containsKey(id))
            {
            	int replicaId = getReplicaID(id);
            	if ((replicaId == -1) || 
            		(replicaId == messagesReplicaId) ||
            		(messagesReplicaId == 0))
            	{
            		clearMasterVersionById(id);
            	}
            }
        }
        
        /**
         * Determine if data needs to be updated.  For the cases
         * where the data is missing (in standard replication) or is older, the corrections will
         * occur as part of the updateMasterVersion or insertMasterVersion depending on the
         * current state of the local replica_version table.
         */
        Iterator i3 = masterMap.keySet().iterator();
        while (i3.hasNext())
        {
            String id = (String) i3.next();
            StampedVersion mv = StampedVersion.valueOf(masterMap.get(id).toString());

            if (!replicaVersionMap.containsKey(id) &&
                !versionExists(id))
            {
            	insertMasterVersion(id, mv);
            }
            else
            {
	            StampedVersion rv = StampedVersion.valueOf(replicaVersionMap.get(id).toString());
	            if (!rv.equals(mv))
	            {
	                updateMasterVersion(id, mv);
			    }
            }
        }
    }

    /**
     * Updates the master version rows from the given list with the master version.
     * The packet type  has already been determined.
     * If a given ID with the master version doesn't exist in the db, the row is 
     * inserted into the table.
     * 
     * @param aIDVersionList  The list to use to update the versions.
     * 
     * @param replicaid  The replica id associated with the update set.
     */
    public void updateMasterVersionList(ArrayList aIDVersionList, int replicaid)
    {
        for (int i = 0; i < aIDVersionList.size(); i++)
        {
            LinkedHashMap idVersionMap = (LinkedHashMap) aIDVersionList.get(i);
            Iterator it = idVersionMap.keySet().iterator();
            while (it.hasNext())
            {
                Object key = it.next();
                LinkedHashMap value = (LinkedHashMap) idVersionMap.get(key);
                Integer version = (Integer) value.get("version");
                Timestamp stamp = Timestamp.valueOf(value.get("version_timestamp").toString());
                insertOrUpdateMasterVersion("" + value.get("id"), new StampedVersion(version, stamp));
            }
        }
    }
    
    /**
     * Returns the list of IDs which are not up to date.
     * This is done by finding the IDs in the replica_version table whose master version 
     * or master version timestamp differs from the matching entry in the local_version table.
     * 
     * @param replicaId  The replica id associated with the update set (not used).
     * 
     * @return List  List of IDs corresponding to out of date info.
     */
    public List getItemsOutOfDate(int replicaId)
    {
        String methodName = "getItemsOutOfDate: ";
        String sql = "SELECT replica_version.id FROM replica_version, local_version " + 
                     " WHERE replica_version.packet_type = ? AND " +
                     "   replica_version.packet_type = local_version.packet_type AND " +
                     "  replica_version.id = local_version.id AND " +
                     " (replica_version.master_version <> local_version.version OR " +
                     "replica_version.master_version_timestamp <> local_version.version_timestamp)";

        Object[] params = {mPacketType};
        @SuppressWarnings("unchecked")
		List<LinkedHashMap> list = queryForList(methodName, sql, params); 
        List result = new ArrayList(list.size());
        
        Iterator i = list.iterator();
        while (i.hasNext())
        {
        	Map map = (Map) i.next();
        	result.add(((Integer) map.get("id")).toString());
        }
        
        if (sLogger.isDebugEnabled())
        {
        	sLogger.debug(methodName + "result.size()=" + result.size() + " result=" + result);
        }
        
        return result;
    }

    /**
     * Converts the given direction String to just the first character.
     * 
     * @param aDirection  The direction: "up", "home", or anything else [down]
     * 
     * @return String  The first character only.
     */
    public String mapDirection(String aDirection)
    {
        String result;

        if ("up".equals(aDirection))
        {
            result = "u";
        }
        else if ("home".equals(aDirection))
        {
            result = "h";
        }
        else
        {
            result = "d";
        }

        return result;
    }

    
    /**
     * Retrieves all or some rows of the update_set table for the given direction.
     *
     * @param aDirection  the direction: "up", "down", or "home"
     * @param limit       maximum number of rows to return
     * 
     * @return List       The contents of the update_set table.
     */
    public List getUpdates(String aDirection, int limit)
    {
        String methodName = "getUpdates: ";
        String dir = mapDirection(aDirection); 
        StringBuffer sql = new StringBuffer("SELECT * FROM update_set WHERE direction = ?");

        sql.append(" ORDER BY packet_type, packet_id, id ASC");

        if (limit > 0)
        {
            sql.append(" LIMIT " + limit);
        }

        Object[] params = {dir};
        return queryForList(methodName, sql.toString(), params, false);
    }

	/**
	 * Return the update list after performing the filtering
	 * to remove multiple updates of the same item.
	 * 
	 * @param  aUpdates list of all updates
	 * @param  isUpward indicates upward direction
	 * 
     * @return List  The update_set table.
     */
    public List filterUpdates(List aUpdates, boolean isUpward)
    {
    	 String methodName = "filterUpdates: ";
         List updates;
         int originalSize;
	     	
	     updates = aUpdates;
	     originalSize = updates.size();
	        
	     if (originalSize > 0)
	     {
	    	 updates = filterIncompleteUpdates(updates);
	    	 if (isUpward)
	    	 {
	    		 updates = filterReplicationUpdates(updates);
	    	 }
	    	 updates = reduceUpdates(updates);
	    	 
	    	 sLogger.debug(methodName + "Reduced update list from size of " + originalSize + " to " + 
	    			 	   updates.size());
	     }
	     else
	     {
	    	 sLogger.debug(methodName + "Empty update list");
	     }

	     return updates;
    }

    
    /**
     * Deletes an entry from the update_set based on the given id.
     * 
     * @param aID  The id of the entry to delete.
     */
    public void clearUpdate(String aID)
    {
        String methodName = "clearUpdate: ";
        String sql = "DELETE FROM update_set WHERE id = ?";
        Object[] params = {aID};
        update(methodName, sql, params, false);
    }
    
    /**
     * Interates through the list and clears the update corresponding to each entry's id.
     * 
     * @param aUpdates  The list of updates to clear from the master update_set.
     */
    public void clearUpdates(List aUpdates)
    {
        Iterator i = aUpdates.iterator();
        
        while (i.hasNext())
        {
            LinkedHashMap updateRow = (LinkedHashMap) i.next();
            String id = "" + updateRow.get("id");
            clearUpdate(id);
        }
    }
    
    
    /**
     * Determines if 2 update_set rows are for the same remote item.  A remote item is uniquely
     * identified by the packet_type and packet_id.
     * 
     * @param aRow1  The first row being compared.
     * @param aRow2  The second row being compared.
     * 
     * @return true if the updates represent the same packet id, false otherwise.
     */
    private boolean isSameID(LinkedHashMap aRow1, LinkedHashMap aRow2)
    {
        String packetType1 = (String) aRow1.get("packet_type");
        String packetType2 = (String) aRow2.get("packet_type");
        Integer packetID1 = (Integer) aRow1.get("packet_id");
        Integer packetID2 = (Integer) aRow2.get("packet_id");
        
        if ((packetType1 != null && packetType2 != null) &&
            (packetID1 != null && packetID2 != null))
        {
            return (packetType1.equals(packetType2) &&
                    packetID1.intValue() == packetID2.intValue());
        }
        else
        {
            return false;
        }
    }

    /**
     * Resolves the update action for the first entry in the list
     * so that subsequent actions to the same id can be disregarded.
     * If the action is an "insert then delete" then the delete is also converted
     * to a null operation.
     * If the first is a delete, the second entry is replaced with a copy of it
     * and the first is changed to null. 
     * If there is a fatal problem then the first record will be marked with operation "error" 
     * so that it will not be processed or removed from the update table.
     * 
     * @param aUpdateList  List of operations
     * @param aIndex       The index of the pair to process
     */
    private void processUpdatePair(List aUpdateList, int aIndex)
    {
        LinkedHashMap update1 = (LinkedHashMap) aUpdateList.get(aIndex);
        LinkedHashMap update2 = (LinkedHashMap) aUpdateList.get(aIndex + 1);
            
        String operation1 = (String) update1.get("op");
        String operation2 = (String) update2.get("op");

        Object rid1 = update1.get("replica_id");
        Object rid2 = update2.get("replica_id");
            
        int replicaId1 = -1;
        int replicaId2 = -1;
        
        if (rid1 != null)
        {
        	replicaId1 = ((Integer) rid1).intValue();
        }
        
        if (rid2 != null)
        {
        	replicaId2 = ((Integer) rid2).intValue();
        }
        /*
         * Process the pair as in these examples:
         * insert -> insert = error, insert
         * insert -> update = null, insert
         * insert -> delete = null, null
         * update -> insert = error, insert
         * update -> update = null, update (only when both come from the same replica)
         * update -> delete = null, delete
         * delete -> any    = null, copy of the delete
         * null   -> any    = null, null
         * unknown -> any   = error, unchanged
         */
        if ("insert".equals(operation1))
        {
            if ("update".equals(operation2))
            {
                ((LinkedHashMap) aUpdateList.get(aIndex)).put("op", "null");
                ((LinkedHashMap) aUpdateList.get(aIndex + 1)).put("op", "insert");
            }
            else if ("delete".equals(operation2))
            {
                ((LinkedHashMap) aUpdateList.get(aIndex)).put("op", "null");
                ((LinkedHashMap) aUpdateList.get(aIndex + 1)).put("op", "null");
            }
            else
            {
            	 ((LinkedHashMap) aUpdateList.get(aIndex)).put("op", "error");
            }
        }
        else if ("update".equals(operation1))
        {
            if ("update".equals(operation2))
            {
            	/* Only drop the first update when both come from the same replica id. */
            	if (replicaId1 == replicaId2)
            	{
            		((LinkedHashMap) aUpdateList.get(aIndex)).put("op", "null");
            	}
            }
            else if ("delete".equals(operation2))
            {
                ((LinkedHashMap) aUpdateList.get(aIndex)).put("op", "null");
            }
            else
            {
            	((LinkedHashMap) aUpdateList.get(aIndex)).put("op", "error");
            }
        }
        else if ("delete".equals(operation1))
        {
            // preserve the delete entry and move it forward one position
            // this allows for checks of subsequent ids needing to sync
            aUpdateList.remove(aIndex + 1);
            LinkedHashMap mapCopy = new LinkedHashMap((LinkedHashMap) aUpdateList.get(aIndex));
            aUpdateList.add(aIndex + 1, mapCopy);

            ((LinkedHashMap) aUpdateList.get(aIndex)).put("op", "null");
        }
        else if ("null".equals(operation1))
        {
            ((LinkedHashMap) aUpdateList.get(aIndex + 1)).put("op", "null");
        }
        else // operation1 is unknown
        {
            ((LinkedHashMap) aUpdateList.get(aIndex)).put("op", "error");
        }
    }
    
    /**
     * Removes updates that have null packet ids.
     * 
     * @param updates The List of update rows.
     * 
     * @return List A List that excludes the updates with the bad ids.
     */
    private List filterIncompleteUpdates(List updates)
    {
    	List result = new ArrayList();
    	Iterator i = updates.iterator();
    	
    	while (i.hasNext())
    	{
    		LinkedHashMap update = (LinkedHashMap) i.next();
    		Integer packetId = (Integer) update.get("packet_id");
    		
    		/*
    		 * Remove this row if no valid packet id exists.
    		 */
    		if (packetId == null)
    		{
    			sLogger.warn("filterIncompleteUpdates(): removing update with null ids in: packet-id=" +
    					     packetId);
    		}
    		else
    		{
    			result.add(update);
    		}
    	}
    	
    	return result;
    }
      
    /** 
     * Filters updates out of an aggregated list before the reduce step.
     * Only rows whose replicating column is 'f' are kept.
     * 
     * @param  aUpdateList  spanning a single packet.
     * 
     * @return An updated List with the updates filtered out.
     */
    private List filterReplicationUpdates(List aUpdateList)
    {
        String methodName = "filterReplicationUpdates: ";
        List reducedUpdateList = new ArrayList();
        Iterator i = aUpdateList.iterator();

        while (i.hasNext())
        {
            LinkedHashMap updateRow = (LinkedHashMap) i.next();
            if ("f".equals(updateRow.get("replicating")))
            {
            	reducedUpdateList.add(updateRow);
            }
            else
            {
            	sLogger.debug(methodName + "Filtering out update since replicating column is not 'f'");
            }
        }     	
        
    	return reducedUpdateList;
    }    
    
    /**
     * Resolves redundant updates when adjacent entries have the same packet id.
     * 
     * @param  aUpdateList  spanning a single packet.
     * 
     * @return An updated List with the redundant operations removed.
     */
    private List reduceUpdates(List aUpdateList)
    {
        String methodName = "reduceUpdates: ";
        List reducedUpdateList = new ArrayList();
        String operation;
        int errorCount = 0;
        
        for (int i = 0; i < aUpdateList.size() - 1; i++)
        {
            if ((isSameID((LinkedHashMap) aUpdateList.get(i), (LinkedHashMap) aUpdateList.get(i + 1))))
            {
                /* Same packet type & id. Process the update pair for filtering. */
                processUpdatePair(aUpdateList, i);
            } 
        }
        
        operation = null;
        Iterator i = aUpdateList.iterator();
        while (i.hasNext())
        {
            LinkedHashMap updateRow = (LinkedHashMap) i.next();

            if (!"".equals(updateRow.get("packet_id")) && updateRow.get("packet_id") != null)
            {
            	operation = (String) updateRow.get("op");
            	if ("null".equals(operation))
            	{
            	    // skipped - not added to the reduced list
            	}
            	else if ("error".equals(operation))
            	{
            		// skipped - not added to the reduced list, only counted
            		errorCount++;
            	}
            	else
            	{
            		reducedUpdateList.add(updateRow);
            	}
            }
            
        }
        
        if (errorCount > 0)
        {
        	sLogger.error(methodName + "There were " + errorCount + " errors while processing updates");
        }
        
        return reducedUpdateList;
    }
       
    /**
     * Retrieves the buddy_list_name from the buddy_list table.
     * 
     * @param  aID  the user ID used for the searching.
     * 
     * @return String the found buddy_list_name or an empty String if there is none.
     */
    public String getBuddyListName(String aID)
    {
        String methodName = "getBuddyListName: ";
        String sql = "SELECT buddy_list_name FROM buddy_list WHERE user_id = ?";
        Object[] params = {aID};
        String buddyListName;
        
        try
        {
            buddyListName = (String) queryForObject(methodName, sql, params, String.class);
        }
        catch (EmptyResultDataAccessException erdae)
        {
            buddyListName = "";
        }
        
        return buddyListName;
    }
    
    /**
     * Retrieves the id from ccs_users table.
     * 
     * @param  aID  the sid used for the searching.
     * 
     * @return int  the found user_id or -1 if there is none.
     */
    public int getUserId(String aID)
    {
        String methodName = "getUserId: ";
        String sql = "SELECT user_id FROM ccs_users WHERE sid = ?";
        int userID = -1;
        Object[] params = {aID};
        
        try
        {
            userID = queryForInt(methodName, sql, params);
        }
        catch (EmptyResultDataAccessException erdae)
        {
            userID = -1;
        }
        
        return userID;
    }
    
    /**
     * Gets the device_id rows from the users_device table.
     * 
     * @param  aID  the user ID used for the search.
     * 
     * @return List  The rows containing the found device_ids.
     */
    private List getDeviceId(String aID)
    {
        String methodName = "getDeviceId ";
        String sql = "SELECT device_id FROM users_device WHERE user_id = ?";
        Object[] params = {aID};

        List deviceIdList = queryForList(methodName, sql, params);
        
        return deviceIdList;
    }
    
    /**
     * Removes the subscriber ID from the database.
     * 
     * This means removing and deleting all rows corresponding to the 
     * subscriber_id given in the respective tables.
     * 
     * @param  aSubscriberID  The subscriber ID.
     */
    public void deleteImUser(String aSubscriberID)
    {
        String methodName = "deleteImUser: ";
        int userIDInt = getUserId(aSubscriberID);
        if (userIDInt != -1)
        {
            String userID = "" + userIDInt; 
            String buddyListName = getBuddyListName(userID);
            
            if (!"".equals(buddyListName))
            {
                deleteFromTable("buddy_phone", "buddy_list_name", buddyListName);
                deleteFromTable("buddy_list_detail", "buddy_list_name", buddyListName);
                deleteFromTable("buddy_list_manager", "buddy_list_name", buddyListName);
                deleteFromTable("buddy_list_group", "buddy_list_name", buddyListName);
            }
            
            List deviceIdList = getDeviceId(userID);
            
            Iterator i = deviceIdList.iterator();
            while (i.hasNext())
            {
            	Map map = (Map) i.next();
            	Object obj = map.get("device_id");
            	if (obj != null)
            	{
	                String deviceId = "" + obj; 
	                deleteFromTable("users_device_data", "device_id", deviceId);
            	}
            }
            
            deleteFromTable("ccs_user_pref", "user_id", userID);
            deleteFromTable("away_messages", "user_id", userID);
            deleteFromTable("one_touch_dial", "user_id", userID);
            deleteFromTable("ringer_set", "user_id", userID);
            deleteFromTable("user_terminal_setup", "user_id", userID);
            deleteFromTable("users_device_log", "user_id", userID);
            deleteFromTable("users_device", "user_id", userID);
            deleteFromTable("access_control_list", "sid", aSubscriberID);
        }
    }
    
    /**
     * Gets all the rows from the table being processed and adds their
     * info to the DataPacket passed in.
     * 
     * @param  aTableName   The table name.
     * @param  aID          The user ID of the record to be searched for.
     * @param  aSql         The SQL string used to retrieve stuff from DB.
     * @param  aParams      The parameter set that fills in the SQL statement.
     * @param  aDataPacket  The DataPacket being filled in.
     * @param  aIDName      The ID name in the table.
     * 
     * @return ArrayList    The array of the IDs found.
     */
    protected ArrayList appendRows(String aTableName, String aID, String aSql, Object[] aParams, 
    							   DataPacket aDataPacket, String aIDName)
    {
        String methodName = "appendRows: ";
        ArrayList rowIDs  = new ArrayList();
        LinkedHashMap hashMap;
        Object rowID = null;
        List queryList = queryForList(methodName, aSql, aParams, false);

        for (Iterator it = queryList.iterator(); it.hasNext();)
        {
        	hashMap = (LinkedHashMap) it.next();
        	aDataPacket.addRow(aTableName, hashMap);
            if (aIDName != null)
            {
                rowID = hashMap.get(aIDName);
            }
            if (rowID != null)
            {
                rowIDs.add("" + rowID);
            }
        }
        
        return rowIDs;
    }
    
    /**
     * Appends the matching rows to the DataPacket and returns the first ID.
     * 
     * @param  aTableName   The table name. 
     * @param  aID          The user ID or subscriber UUID being searched.
     * @param  aSql         The SQL string used to retrieve stuff from DB.
     * @param  aParams      The parameter set that fills in the SQL statement.
     * @param  aDataPacket  The DataPacket being filled in.
     * @param  aIDName      The ID name in the table.
     * 
     * @return  The ID of the first row added to the DataPacket or -1 if no row was found.
     */
    protected String appendRow(String aTableName, String aID, String aSql, Object[] aParams, 
    						   DataPacket aDataPacket, String aIDName)
    {
        ArrayList ids;
        
        ids = appendRows(aTableName, aID, aSql, aParams, aDataPacket, aIDName); 
        
        if (ids.size() > 0)
        {
            return (String) ids.get(0);
        }
        else
        {
            return "-1";
        }
    }
    
    /**
     * Appends the item being processed to the DataPacket passed in.
     * 
     * @param  aID          The item ID being looked for.
     * @param  aDataPacket  The DataPacket being updated.
     * 
     * @return The ID of the single row being added to the DataPacket or -1 is the row wasn't found.
     */
    protected String appendItem(String aID, DataPacket aDataPacket)
    {
    	String methodName = "appendItem: "; 
    	String sql = "SELECT * FROM " + mTableName + " WHERE " + mIDName + " = ?";
        Object[] params = {aID};
        
        return appendRow(mTableName, aID, sql, params, aDataPacket, mIDName);
    }

    /**
     * Gets the list of all IDs and versions from the mTableName.
     * 
     * @return  The list of all IDs and versions.
     */
    protected List getIDVersionList()
    {
        String methodName = "getIDVersionList: ";
        String sql = "SELECT master_version.id, master_version.version," +
                                    "master_version.version_timestamp FROM " + mTableName + ", master_version" +
                     " WHERE master_version.packet_type = ?" +
                     " AND " + mTableName + "." + mIDName + " = master_version.id";
        Object[] params = {mPacketType};
        
        return queryForList(methodName, sql, params);
    }
    
    /**
     * Delete data that is not locally versioned.
     */
    protected void deleteUnversionedItems()
    {
        String methodName = "deleteUnversionedItems: ";
       
        String sql = "DELETE FROM " + mTableName + " WHERE " + mIDName + 
                			      " NOT IN (SELECT id FROM local_version WHERE packet_type = ?)";
        Object[] params = {mPacketType};
        update(methodName, sql, params);
    }

    /**
     * Deletes the rows of the data table whose version is -1 in
     * the replica_version or master_version table.
     */
    public void deleteRemovedItems()
    {
        String methodName = "deleteRemovedItems: ";
        String sql = "DELETE FROM " + mTableName + 
        				          " WHERE " + mIDName + 
								  " IN (SELECT id FROM replica_version WHERE packet_type = ? AND master_version = -1)";
        Object[] params = {mPacketType};
        update(methodName, sql, params);
        
    	sql = "DELETE FROM " + mTableName + 
    					     " WHERE " + mIDName + 
    						 " IN (SELECT id FROM master_version WHERE packet_type = ? AND version = -1)";
        update(methodName, sql, params);
    }
  
    /**
     * Delete versions to ensure that data doesn't show up as orphaned.
     * 
     * Rows in the replica_version and master_version tables with a version of -1
     * are removed.
     * 
     * @param aReplicaID  The replica ID (not used).
     */
    public void deleteRemovedVersions(int aReplicaID)
    {
        String methodName = "deleteRemovedVersions: ";
        String sql = "DELETE FROM replica_version WHERE master_version = -1 " +
		  					   				  		                  "AND packet_type = ? ";
        Object[] params = {mPacketType};
        update(methodName, sql, params);
        
    	sql = "DELETE FROM master_version WHERE version = -1 " +
    					   				  "AND packet_type = ? ";
    	update(methodName, sql, params);
    }
    
    /**
     * Inserts the data from the row.
     * 
     * @param aTableName  The name of the table to store the row into.
     * @param aData       The data to store.
     */
    protected void insertDataFromRow(String aTableName, LinkedHashMap aData)
    {
  	   String methodName = "insertDataFromRow: ";
       StringBuffer sqlBuffer = new StringBuffer();
       sqlBuffer.append("INSERT INTO ").append(aTableName).append(" (");
       StringBuffer sqlKeys = new StringBuffer();
       StringBuffer sqlValues = new StringBuffer();

       Object[] params = new Object[aData.size()];
       int numberOfParams = 0;
       
       for (Iterator i = aData.keySet().iterator(); i.hasNext();)
       {
    	   Object key = i.next();
    	   
           sqlKeys.append(key).append(", ");
    	   
    	   Object value = aData.get(key);
    	   sqlValues.append("?,");
    	   params[numberOfParams++] = value;
       }
       
       int lastCommaIndex = sqlKeys.lastIndexOf(",");
       sqlBuffer.append(sqlKeys.substring(0, lastCommaIndex).toString()).append(") ");
       lastCommaIndex = sqlValues.lastIndexOf(",");
       sqlBuffer.append("VALUES (").append(sqlValues.substring(0, lastCommaIndex).toString()).append(")");
       
       String sql = sqlBuffer.toString();
       try
       {
    	   update(methodName, sql, params);
       }
       catch (DataIntegrityViolationException e)
       {
    	   sLogger.debug(methodName + "Integrity violation while inserting row from DataPacket into table: " +
                           			  aTableName + " " + e.getMessage(), e);
    	   throw e;
       }
       catch (DataAccessException e)
       {
           sLogger.debug(methodName + 
        		         "Error while inserting row from DataPacket into specified table: " +
                         e.getMessage(), e);
        
           SESUtils.logDbError("Error during replication (" + aTableName + ") for sql statement: " + sql, null, "Replication");
           throw e;
       }
    }

    /**
     * Inserts all data from a message into the database.
     * 
     * @param  aMsg  	The message to get the data from.
     * @param  aID   	The id of the data (not used here).
     */
    public void insertDataFromPacket(Message aMsg, String aID)
    {
    	ArrayList contents = aMsg.getContents();
    	for (int i = 0; i < contents.size(); i++ )
    	{
	        LinkedHashMap actualContent = (LinkedHashMap) contents.get(i);
        
	        for (Iterator it = actualContent.keySet().iterator(); it.hasNext();)
	        {
	        	String key = (String) it.next();
	        	insertDataFromRow(key, (LinkedHashMap) actualContent.get(key));
	        }
    	}
    }
    
    /**
     * Searches the update_set table for the replica ID associated to the given packet id.
     * 
     * @param aID The packet id being searched for.
     * @return    The replica ID associated with the aID provided or -1 if none exists.
     *
     */
    public int getReplicaIDFromUpdateSet(String aID)
    {
        String methodName = "getReplicaIDFromUpdateSet: ";
        int replicaID     = -1;
        String sql = "SELECT replica_id FROM update_set where packet_id = ? ORDER BY id DESC";
        Object[] params = {aID};
        List resultList = queryForList(methodName, sql, params, false);
        
        Iterator i = resultList.iterator();
        while (i.hasNext())
        {
        	Map map = (Map) i.next();
        	Object obj = map.get("replica_id");
        	if (obj != null)
        	{
        		replicaID = ((Integer) obj).intValue();
        		break;
        	}
        }
        
        return replicaID;
    }
        
    /**
     * Cleanup activities necessary when stopped.
     */
    public void cleanup()
    {
    	String methodName = "cleanup: ";
        sLogger.info(methodName + "Cleanup requested");
        
        try
        {
        	mJdbcTemplate.getDataSource().getConnection().close();
        }
        catch (SQLException sqle)
        {
        	// Ignore it.
        }
        sLogger.info(methodName + "Cleanup complete");
    }
}
