package com.jaltatia.ses.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This static class is used by the classes in this component
 * to get configuration settings. It loads the files listed in
 * PROPERTIES_FILES, followed by the comma separated files given in
 * the system property "PropertiesFiles".
 * @note Files that cannot be loaded are reported in the application
 * logs and otherwise skipped.
 */
public class PropertiesLoader {

    private static Logger sLogger = Logger.getLogger(PropertiesLoader.class);

    private static final String PROPERTIES_FILES[] = {
        "/usr/impress/sip-server/etc/ccs.conf"
    };

    // Files are loaded in order, so a value defined in a later file
    // overrides the same property defined in an earlier one.
  
    private static Properties mProperties = new Properties();
        
    /**
     * Loads the properties files; files that cannot be read are logged and skipped.
     */
    static {
        FileInputStream fileInputStream = null;
        String fileName = "";

        for (int i = 0; i < PROPERTIES_FILES.length; i++) {
            try {
                fileName = PROPERTIES_FILES[i];

                File file = new File(fileName);
                fileInputStream = new FileInputStream(file);
                mProperties.load(fileInputStream);
            } catch (Exception e) {
                // the stack trace is only logged in debug mode
                if (sLogger.isDebugEnabled()) {
                    sLogger.error(
                        "Could not load properties file " + fileName, e);
                } else {
                    sLogger.error(
                    "Could not load properties file " + fileName);
                }
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        // Lets get the properties files from JVM -D option and add to the list
        // We already have list of default settings.  Adding more files overrides
        String propertiesFiles = null;
        propertiesFiles = System.getProperty("PropertiesFiles");

        if ( propertiesFiles != null )
        {        
            //Parse the list delimited by ","
            StringTokenizer tokenizer = new StringTokenizer( propertiesFiles, ",");

            while(tokenizer.hasMoreTokens())
            {
                try {
                    fileName = tokenizer.nextToken();

                    // Load properties from -D passed by JVM                    
                    File file = new File(fileName);
                    fileInputStream = new FileInputStream(file);
                    mProperties.load(fileInputStream);
                } catch (Exception e) {
                    // the stack trace is only logged in debug mode
                    if (sLogger.isDebugEnabled()) {
                        sLogger.error(
                            "Could not load properties file " + fileName, e);
                    } else {
                        sLogger.error(
                        "Could not load properties file " + fileName);
                    }
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException ex) {
                        }
                    }
                } // end of catch
            } // while
          } // if

    }

    /**
     * Get's the value of a specified property.
     * @param aKey the key used to search for the value.
     * @return the value of a specified property.
     */
    public static String getProperty(String aKey) {
        return mProperties.getProperty(aKey);

    }

}
