/*
 * Checks how PropertiesLoader merges the files named by the PropertiesFiles system property, and
 * how PropertiesReader answers from its bundle or falls back to the caller's default. listFiles
 * writes two files under target and sets the property before either test reads a setting.
 */
package com.jaltatia.ses.core;

import static org.junit.Assert.*;

import com.jaltatia.ses.ds.util.PropertiesReader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings from -DPropertiesFiles and from the dataservice bundle. */
public class PropertiesTest
{
    @BeforeClass
    public static void listFiles() throws Exception
    {
        File first = new File("target/first.conf");
        File second = new File("target/second.conf");
        Files.write(first.toPath(), "SDSDatabaseUser=alice\nRandomSeed=7\n".getBytes());
        Files.write(second.toPath(), "SDSDatabaseUser=bob\n".getBytes());
        // The comma-separated list names first, a file that is never written, then second; the
        // missing entry must be passed over, and second, coming last, wins for SDSDatabaseUser
        // while RandomSeed still comes from first.
        System.setProperty("PropertiesFiles", first.getPath() + ",target/missing.conf," + second.getPath());
    }

    @Test
    public void laterFilesOverrideEarlierOnesAndNameTheDatabaseUser() throws Exception
    {
        assertEquals("bob", PropertiesLoader.getProperty(SESConstants.DB_USERNAME));
        assertEquals("7", PropertiesLoader.getProperty(SESConstants.RANDOM_SEED));
        // The password key is in neither file, yet getDBCredentials still returns mvss beside the
        // user bob.
        assertNull(PropertiesLoader.getProperty(SESConstants.DB_PASSWORD));
        assertEquals(Arrays.asList("bob", "mvss"), Arrays.asList(SESUtils.getDBCredentials()));
    }

    @Test
    public void bundleValuesOrTheCallersDefault() throws Exception
    {
        assertEquals("jdbc:postgresql://localhost/", PropertiesReader.getPropertyString("DatabaseURL", "x"));
        assertEquals(1000, PropertiesReader.getPropertyInt("UpdateLimit", 5));
        assertEquals(300000L, PropertiesReader.getPropertyLong("SynchronizeInterval", 5L));
        assertEquals("x", PropertiesReader.getPropertyString("NoSuchKey", "x"));
        assertEquals(5, PropertiesReader.getPropertyInt("NoSuchKey", 5));
        // A value that does not parse as a number also gives the default, as DatabaseURL does for
        // an int and DatabaseDriver for a long.
        assertEquals(5, PropertiesReader.getPropertyInt("DatabaseURL", 5));
        assertEquals(5L, PropertiesReader.getPropertyLong("DatabaseDriver", 5L));
    }
}
