/*
 * Builds and hands out packet converters for a PostgreSQL-backed data store. On construction it
 * reads the database catalog once into a map of table name to a map of column name to type name.
 * createProducer and createConsumer turn a packet type into a class name, load that class by
 * reflection and call its single-Map constructor with that shared schema map. Reflective failures
 * are logged and yield null instead of an exception. The template must be usable at construction,
 * since the schema query runs inside the constructor.
 */
package com.jaltatia.ses.ds.converter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The factory class which instantiates the producer and consumer classes.
 */
public class ConverterFactory
{
    /** The logger for this class */
    private static Logger sLogger =
        Logger.getLogger(ConverterFactory.class);
    
    /** The jdbc template */
    private JdbcTemplate mJdbcTemplate;
    
    /** The map of table names to column data types */
    private Map mSchema;
    
    /**
     * Constructor
     * 
     * @param aJdbcTemplate jdbc template needed to interface with the database
     */
    public ConverterFactory(JdbcTemplate aJdbcTemplate)
    {
        // The template must be assigned before getTablesAndColumns runs, because that query goes
        // through it; the schema is loaded once here and every converter created later receives
        // this same map.
        mJdbcTemplate = aJdbcTemplate;
        
        mSchema = getTablesAndColumns();
    }

    /**
     * Gets the list of table, column names and data type of column.
     *
     * @return Map <table name, Map<column name, data type>>
     */
    private Map getTablesAndColumns()
    {
        String methodName = "getTablesAndColumns: ";
        
        // relkind 'r' keeps only ordinary tables, nspname 'public' keeps that schema only, and
        // attnum > 0 drops system columns; each row yields table, column and type name.
        String sql = "SELECT pg_class.relname, attname, typname " +
            "FROM pg_attribute, pg_class, pg_namespace, pg_type " +
            "WHERE attrelid = pg_class.oid " +
            "AND relkind = 'r' " +
            "AND relnamespace = pg_namespace.oid " +
            "AND nspname = 'public' " +
            "AND attnum > 0 " +
            "AND atttypid = pg_type.oid " +
            "ORDER BY relname, attname ";
        
        if (sLogger.isDebugEnabled())
        {
            sLogger.debug(methodName + "Executing SQL - " + sql);
        }
        
        // Each row comes back as a map keyed by the selected column labels, which is why relname,
        // attname and typname are the keys read below.
        List schemaList = mJdbcTemplate.queryForList(sql);
        
        Map schemaMap = new HashMap();
        
        for (int i = 0; i < schemaList.size(); i++)
        {
            Map tempMap = (Map)schemaList.get(i);
            
            // each table gets its own column map
            Map internalSchemaMap = (Map)schemaMap.get(tempMap.get("relname"));
            // The first row seen for a table creates its column map. For example, rows (contact,
            // id, int4) and (contact, name, varchar) give {contact={id=int4, name=varchar}}.
            if (internalSchemaMap == null)
            {
                internalSchemaMap = new HashMap();
                schemaMap.put(
                    tempMap.get("relname"),
                    internalSchemaMap);
            }
            
            internalSchemaMap.put(
                tempMap.get("attname"),
                tempMap.get("typname"));
        }
        
        return schemaMap;
    }
    
    /**
     * Creates object
     *
     * @param aConstructor Constructor
     * @param aInitargs init arguments
     * @return object
     */
    private Object createObject(Constructor aConstructor, 
        Object[] aInitargs)
    {
        String methodName = "createObject: ";
        Object object = null;
           
        try
        {
            // Every reflective failure below is logged and the method falls through to return
            // null. InvocationTargetException wraps an exception thrown by the converter's own
            // constructor.
            object = aConstructor.newInstance(aInitargs);
        }
        catch (InstantiationException ie)
        {
           sLogger.error(ie.getMessage(), ie);
        }
        catch (IllegalAccessException iae)
        {
           sLogger.error(iae.getMessage(), iae);
        }
        catch (IllegalArgumentException iae)
        {
           sLogger.error(iae.getMessage(), iae);
        }
        catch (InvocationTargetException ite)
        {
           sLogger.error(ite.getMessage(), ite);
        }
        
        return object;
    }
    
    /**
     * Instantiates producer object
     *
     * @param aPacketType packet type
     * @return CanonicalProducer canonical producer
     */
    public CanonicalProducer createProducer(String aPacketType)
    {
        String methodName = "createProducer: ";
        
        CanonicalProducer producer = null;
               
        // A converter class is found only if it has a public constructor taking exactly one Map
        // parameter; getConstructor matches that exact signature.
        Class[] argTypes = new Class[]{Map.class};
        Object[] args = new Object[]{mSchema};
        
        // Only the first character is upper-cased and the rest is kept, so "contact" gives
        // ProducerContact and "event_sources" gives ProducerEvent_sources.
        String className = "com.jaltatia.ses.ds.converter.Producer" +
        capitalizeFirstChar(aPacketType);

        try
        {
            Class converterClass = Class.forName(className);
        
            Constructor constructor = converterClass.getConstructor(
                argTypes);
           
            // A class that is found but does not implement CanonicalProducer fails this cast with
            // a ClassCastException, which is not caught here.
            producer = (CanonicalProducer)
                createObject(constructor, args);
        }
        catch (ClassNotFoundException cnfe)
        {
            // An unknown packet type or a missing Map constructor is logged and leads to a null
            // return, so callers must check for null.
            sLogger.error(cnfe.getMessage(), cnfe);
        }
        catch (NoSuchMethodException nsme)
        {
            sLogger.error(nsme.getMessage(), nsme);
        }
            
        return producer;
    }
    
    /**
     * Instantiates consumer object
     *
     * @param aPacketType packet type
     * @return CanonicalConsumer canonical consumer
     */
    public CanonicalConsumer createConsumer(String aPacketType)
    {
        String methodName = "createConsumer: ";
        
        CanonicalConsumer consumer = null;
               
        Class[] argTypes = new Class[]{Map.class};
        Object[] args = new Object[]{mSchema};
        
        // Same lookup as createProducer but with the Consumer prefix, so "global" gives
        // ConsumerGlobal.
        String className = "com.jaltatia.ses.ds.converter.Consumer" +
        capitalizeFirstChar(aPacketType);

        try
        {
            Class converterClass = Class.forName(className);
        
            Constructor constructor = converterClass.getConstructor(
                argTypes);
           
            consumer = (CanonicalConsumer)
                createObject(constructor, args);
        }
        catch (ClassNotFoundException cnfe)
        {
            sLogger.error(cnfe.getMessage(), cnfe);
        }
        catch (NoSuchMethodException nsme)
        {
            sLogger.error(nsme.getMessage(), nsme);
        }
            
        return consumer;
    }
    
    /**
     * Capitalizes the first letter of a string
     *
     * @param aString String
     * @return String
     */
    private static String capitalizeFirstChar(String aString)
    {
        StringBuffer stringBuffer = new StringBuffer();
        
        // The packet type must be non-empty and non-null: charAt(0) throws on an empty string and
        // on null.
        stringBuffer.append(Character.toUpperCase(aString.charAt(0)));
        stringBuffer.append(aString.substring(1));
        
        return stringBuffer.toString();
    }
    
    /**
     * Perform cleanup 
     */
    public void cleanup()
    {
        String methodName = "cleanup: "; 

        sLogger.info(methodName + "Cleanup requested");
    
        try
        {
            // Obtains a connection from the template's data source and closes it. An SQLException
            // here is swallowed, so the completion message is still logged.
            mJdbcTemplate.getDataSource().getConnection().close();
        }
        catch (SQLException sqle)
        {
            // ignore this error
        }
        
        sLogger.info(methodName + "Cleanup complete");
    }
}
