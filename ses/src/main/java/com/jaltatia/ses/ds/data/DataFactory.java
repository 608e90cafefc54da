package com.jaltatia.ses.ds.data;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This construct serves to generate a data handler for whatever the packet handler
 * thinks it is talking to, so the differentiation between tables is done using
 * classes instead of handcoded table testers in all the switches.
 */
public class DataFactory {
    /** Logging variable */
    private static Logger sLogger = Logger.getLogger(DataFactory.class);

    /** This is how we talk to the database */
    private JdbcTemplate mJdbcTemplate;

    /**
     * Access to JdbcTemplate
     *
     * @return the jdbcTemplate used by the factory
     */
    public JdbcTemplate getJDBCTemplate() {
        return mJdbcTemplate;
    }

    /**
     * Constructor for the DataFactory object
     *
     * @param aJdbcTemplate  jdbcTemplate to use for writing to the database
     */
    public DataFactory(JdbcTemplate aJdbcTemplate) {
        mJdbcTemplate = aJdbcTemplate;
    } // DataFactory


    /**
     * Create Data access for aPacketType.
     *
     * If aPacketType cannot be found, return null.
     */
    public Data createData(String aPacketType) {
        String methodName = "createData: ";

        Data data = null;

        // Empty type and argument arrays select and call the public no-argument constructor.
        Class[] argTypes = new Class[0];
        Object[] args = new Object[0];

        // Only the first character is uppercased and the rest is kept as is. For example,
        // "free_extension" becomes DataFree_extension, so class names must match the packet type
        // exactly.
        String className = "com.jaltatia.ses.ds.data.Data" + capitalizeFirstChar(aPacketType);

        try {
            Class dataDefinition = Class.forName(className);

            Constructor constructor =
                    dataDefinition.getConstructor(argTypes);

            // The class must extend DataBase as well as implement Data, because the JdbcTemplate
            // is set through that cast.
            data =  (Data)createObject(constructor, args);
            ((DataBase)data).setJdbcTemplate(mJdbcTemplate);
        } catch (ClassNotFoundException cnfe) {
            // An unknown packet type is logged at info level and returns null, so callers must
            // check for null.
            sLogger.info(methodName + "Received unknown packet type " + aPacketType);
        } catch (NoSuchMethodException nsme) {
            sLogger.error(methodName + "Packet handler has no constructor " + className);
        }

        return (data);
    } // createData


    /**
     *  Creates the object.
     *
     * @param aConstructor  Constructor to use to create object
     * @param arguments     arguments to use for object creation.
     *
     * @return  an object using the constructor and its parameters.
     */
    private Object createObject( Constructor aConstructor, Object[] arguments ) {
        String methodName = "createObject: ";

        Object object = null;

        try {
            // Any reflection failure is logged and null is returned, including an exception thrown
            // inside the constructor.
            object = aConstructor.newInstance(arguments);
        } catch (InstantiationException ie) {
            sLogger.error(ie.getMessage(), ie);
        } catch (IllegalAccessException iae) {
            sLogger.error(iae.getMessage(), iae);
        } catch (IllegalArgumentException iae) {
            sLogger.error(iae.getMessage(), iae);
        } catch (InvocationTargetException ite) {
            sLogger.error(ite.getMessage(), ite);
        }

        return (object);
    } // createObject


    /**
     * Capitalize the first char for building class external names from tables
     */
    private String capitalizeFirstChar(String aString) {
        StringBuffer stringBuffer = new StringBuffer();

        // An empty packet type throws StringIndexOutOfBoundsException here.
        stringBuffer.append(Character.toUpperCase(aString.charAt(0)));
        stringBuffer.append(aString.substring(1));

        return (stringBuffer.toString());
    } // capitalizeFirstChar


    /**
     * Performs any cleanup for PacketHandlers - in this case, shutdown database access.
     */
    public void cleanup()
    {
        String methodName = "cleanup: ";

        sLogger.info(methodName + "Cleanup requested");

        try
        {
            // Any SQLException from getting or closing the connection is swallowed, so cleanup
            // never throws it.
            mJdbcTemplate.getDataSource().getConnection().close();
        }
        catch(SQLException sqle)
        {
            // Consume
        }
        sLogger.info(methodName + "Cleanup complete");
    } // cleanup

} // class DataFactory
