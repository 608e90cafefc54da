/*
 * Checks SESUtils' password cipher, encrypt and decrypt with the default key or an explicit key
 * seed, and logDbError, which logs an error kind in full the first time and as one short line
 * while the same kind repeats. The log test attaches a WriterAppender with the pattern "%p %m%n"
 * to the SESUtils logger so each output line can be compared as text.
 */
package com.jaltatia.ses.core;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** The password cipher and the throttled database error log. */
public class SESUtilsTest
{
    @Test
    public void decryptReversesEncryptInBothForms() throws Exception
    {
        // Each password, from one character to 23, must round-trip under the default key and under
        // the explicit seed, which must therefore decrypt exactly as the default does, while
        // another seed must not give it back.
        for (String password : new String[] {"a", "mvss", "secret", "a longer pass phrase 17"})
        {
            String encrypted = SESUtils.encrypt(password);
            assertNotEquals(password, encrypted);
            assertEquals(password, SESUtils.decrypt(encrypted));
            assertEquals(password, SESUtils.decrypt(encrypted, "KEY_PLACEHOLDER_"));
            assertNotEquals(password, SESUtils.decrypt(encrypted, "another key seed"));
        }
        assertNull(SESUtils.decrypt(SESUtils.encrypt("mvss"), ""));
        assertNull(SESUtils.decrypt(null));
    }

    @Test
    public void badInputThrowsGeneralSecurityException() throws Exception
    {
        // Each of the three strings must raise GeneralSecurityException rather than return a
        // value; encrypt of null must too, unlike decrypt of null, which returns null above.
        for (String bad : new String[] {"", "QUJD", "not base64 at all!"})
        {
            try
            {
                SESUtils.decrypt(bad);
                fail("decrypted " + bad);
            }
            catch (GeneralSecurityException expected)
            {
            }
        }
        try
        {
            SESUtils.encrypt(null);
            fail("encrypted null");
        }
        catch (GeneralSecurityException expected)
        {
        }
    }

    @Test
    public void repeatedDbErrorOfAKindLogsOneShortLine() throws Exception
    {
        StringWriter log = new StringWriter();
        Logger logger = Logger.getLogger(SESUtils.class);
        logger.addAppender(new WriterAppender(new PatternLayout("%p %m%n"), log));

        // The first Replication error logs its full form, an ERROR line with the exception message
        // in parentheses, a WARN detail line and the stack trace; the repeat logs only the short
        // logDbError line, and the new kind Connection starts the full form again.
        SESUtils.logDbError("insert failed", new Exception("duplicate"), "Replication");
        SESUtils.logDbError("insert failed again", null, "Replication");
        SESUtils.logDbError("no connection", null, "Connection");

        // \R splits on any line break, so the platform separator does not matter; the last three
        // lines are taken from the end because the stack trace length varies.
        String[] lines = log.toString().split("\\R");
        assertEquals("ERROR avCCSSDSReplicationFailed: insert failed(duplicate)", lines[0]);
        assertEquals("WARN Detail from above error: insert failed", lines[1]);
        assertTrue(lines[2], lines[2].startsWith("java.lang.Exception: duplicate"));
        assertEquals("ERROR logDbError:Replication:insert failed again",
                lines[lines.length - 3]);
        assertEquals("ERROR avCCSSDSReplicationFailed: no connection", lines[lines.length - 2]);
        assertEquals("WARN Detail from above error: no connection", lines[lines.length - 1]);
    }
}
