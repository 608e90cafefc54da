package com.jaltatia.ses.ds.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Static lookup of settings from the "dataservice" resource bundle. Every getter returns the
 * caller's default when the bundle did not load, the key is missing, or the value does not parse.
 */
public class PropertiesReader
{
    private static Logger sLogger = Logger.getLogger(PropertiesReader.class);
    // name of the properties file
    private static final String PROPERTIES_FILE = "dataservice";
    // this resource bundle holds the properties loaded from file
    private static ResourceBundle mResource = null;

    /**
     * Runs once when the class loads. A load failure leaves mResource null instead of throwing, so
     * the getters still work and return defaults.
     */
    static
    {
        try
        {
            mResource = ResourceBundle.getBundle(PROPERTIES_FILE);
        }
        catch (final Exception e)
        {
            // The stack trace is logged only at debug level; otherwise only the file name is
            // logged.
            if (sLogger.isDebugEnabled())
            {
                sLogger.error("Could not load properties file " + PROPERTIES_FILE, e);
            }
            else
            {
                sLogger.error("Could not load properties file " + PROPERTIES_FILE);
            }
        }
    }
    
    public static String getPropertyString(
        final String aKey,
        final String deflt)
    {
        final String methodName = "getPropertyString: ";
        String result = deflt;
        // With no bundle, the default is returned without logging anything.
        if (mResource == null)
        {
            return result;
        }
        try
        {
            result = mResource.getString(aKey);
        }
        catch (final MissingResourceException mre)
        {
            sLogger.debug(methodName + "Property " + aKey + " missing -- using default " + deflt);
        }
        return result;
    }

    /**
     * getPropertyInt
     * 
     * Get a value from the properties file given a key and default value.  If
     * the value is not valid or the key does not exist, the default value is
     * supplied.
     * 
     * @param aKey name of the key from properties file
     * @param deflt value to be returned if key does not exist
     * @return int value for this key or default value
     */
    public static int getPropertyInt(
        final String aKey,
        final int deflt)
    {
        final String methodName = "getPropertyInt: ";
        int result = deflt;
        if (mResource == null)
        {
            return result;
        }
        try
        {
            final String val = mResource.getString(aKey);
            try
            {
                // A value outside int range, such as 3000000000, fails to parse and the default is
                // kept.
                result = Integer.parseInt(val);
            }
            catch (final NumberFormatException nfe)
            {
                sLogger.debug(methodName + "Property " + aKey+ " invalid -- using default " + deflt);
            }
        }
        catch (final MissingResourceException mre)
        {
            sLogger.debug(methodName + "Property " + aKey + " missing -- using default " + deflt);
        }
        return result;
    }

    /**
     * getPropertyLong
     * 
     * Get a value from the properties file given a key and default value.  If
     * the value is not valid or the key does not exist, the default value is
     * supplied.
     * 
     * @param aKey name of the key from properties file
     * @param deflt value to be returned if key does not exist
     * @return long value for this key or default value
     */
    public static long getPropertyLong(
        final String aKey,
        final long deflt)
    {
        final String methodName = "getPropertyLong: ";
        long result = deflt;
        if (mResource == null)
        {
            return result;
        }
        try
        {
            final String val = mResource.getString(aKey);
            try
            {
                // A non-numeric value or one outside long range keeps the default.
                result = Long.parseLong(val);
            }
            catch (final NumberFormatException nfe)
            {
                sLogger.debug(methodName + "Property " + aKey+ " invalid -- using default " + deflt);
            }
        }
        catch (final MissingResourceException mre)
        {
            sLogger.debug(methodName + "Property " + aKey + " missing -- using default " + deflt);
        }
        return result;
    }   
}
