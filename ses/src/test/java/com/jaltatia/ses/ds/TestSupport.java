package com.jaltatia.ses.ds;

import static org.junit.Assert.fail;

import com.jaltatia.ses.ds.converter.ConverterFactory;
import com.jaltatia.ses.ds.data.DataFactory;
import com.jaltatia.ses.ds.jms.util.JMSUtil;
import com.jaltatia.ses.ds.jms.util.MessageSender;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.apache.activemq.broker.BrokerService;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Helpers of the data service tests: the two databases reset to their boot rows, an embedded
 * broker on the data service's port, child JVMs and waiting for a condition.
 */
public class TestSupport
{
    public static final JdbcTemplate MVSS = template("mvss");
    public static final JdbcTemplate ADMIN = template("mvss_admin");

    private static JdbcTemplate template(String aDBName)
    {
        return new JdbcTemplate(new DriverManagerDataSource(
                "jdbc:postgresql://localhost/" + aDBName, "mvss", "mvss"));
    }

    /** Empties every table of both databases and loads the boot rows again. */
    public static void resetDatabases() throws Exception
    {
        resetDatabase(MVSS, "mvss");
        resetDatabase(ADMIN, "mvss_admin");
    }

    private static void resetDatabase(JdbcTemplate aDb, String aDBName) throws Exception
    {
        List tables = aDb.queryForList("SELECT tablename FROM pg_tables WHERE schemaname = 'public'"
                + " AND tablename <> 'replica_status'", String.class);
        StringBuilder sql = new StringBuilder("TRUNCATE ");
        for (Iterator i = tables.iterator(); i.hasNext();)
        {
            sql.append(i.next()).append(i.hasNext() ? ", " : " RESTART IDENTITY");
        }
        aDb.execute(sql.toString());
        aDb.update("UPDATE replica_status SET replicating = 'f'");
        try (InputStream in = TestSupport.class.getResourceAsStream("/sql/boot-" + aDBName + ".sql"))
        {
            aDb.execute(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Sets a boot parameter of the given database. */
    public static void setParam(JdbcTemplate aDb, String aName, String aValue)
    {
        aDb.update("DELETE FROM local_parameters WHERE application = 'boot' AND scope = 'system' AND name = ?",
                aName);
        if (aValue != null)
        {
            aDb.update("INSERT INTO local_parameters VALUES ('boot', 'system', ?, ?)", aName, aValue);
        }
    }

    /**
     * Writes subscriber 42 into mvss_admin with its version and the update_set row that sends
     * it down, as the master's administration does.
     */
    public static void addSubscriberToMaster()
    {
        ADMIN.update("INSERT INTO subscriber VALUES (42, 'home')");
        ADMIN.update("INSERT INTO replica_version VALUES ('subscriber', 42, 1, '2026-02-01 10:00:00', 1, '2026-02-01 10:00:00')");
        ADMIN.update("INSERT INTO update_set (packet_type, packet_id, op, replica_id, direction) VALUES ('subscriber', 42, 'insert', 0, 'd')");
    }

    /**
     * Makes mvss a home node whose users 7 (subscriber 42, buddy list bl42) and 8 (subscriber 43)
     * have ppm data at versions 2 and 1; the master knows both users.
     */
    public static void makeHomeWithPpm()
    {
        setParam(MVSS, "node_type", "home");
        for (JdbcTemplate db : new JdbcTemplate[] {MVSS, ADMIN})
        {
            db.update("INSERT INTO ccs_users VALUES (7, 42, NULL), (8, 43, NULL)");
            db.update("INSERT INTO buddy_list VALUES (1, 7, 'bl42')");
        }
        MVSS.update("INSERT INTO users_device VALUES (5, 7), (6, 8)");
        MVSS.update("INSERT INTO replica_version VALUES ('ppm', 42, 2, '2026-03-02 10:00:00', 2, '2026-03-02 10:00:00'),"
                + " ('ppm', 43, 1, '2026-03-01 10:00:00', 1, '2026-03-01 10:00:00')");
    }

    /** A sender of mvss_admin's packets on the down bus, as the master's UpdateServer has. */
    public static MessageSender masterSender()
    {
        return new MessageSender("jms/topic/com/jaltatia/ses/ds/update-down", false, null,
                new DataFactory(ADMIN), new ConverterFactory(ADMIN));
    }

    /** Starts a non-persistent broker on the data service's tcp port. */
    public static BrokerService startBroker() throws Exception
    {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:61616");
        broker.start();
        JMSUtil.setMasterAdminIpAddress("127.0.0.1");
        JMSUtil.setProtocol("tcp");
        return broker;
    }

    /** Stops the threads and waits until they have ended. */
    public static void stop(List aThreads) throws Exception
    {
        for (Iterator i = aThreads.iterator(); i.hasNext();)
        {
            ((ShutdownEnabledThread) i.next()).cleanup();
        }
        for (Iterator i = aThreads.iterator(); i.hasNext();)
        {
            ((Thread) i.next()).join(20000);
        }
    }

    /** Starts the threads and returns them as a list for stop(). */
    public static List start(ShutdownEnabledThread... aThreads)
    {
        List result = new ArrayList();
        for (ShutdownEnabledThread thread : aThreads)
        {
            thread.start();
            result.add(thread);
        }
        return result;
    }

    /** Polls the condition until it holds, or fails once the time is up. */
    public static void waitFor(String aWhat, Callable<Boolean> aCondition, long aMillis) throws Exception
    {
        long end = System.currentTimeMillis() + aMillis;
        while (!aCondition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + aWhat);
            }
            Thread.sleep(200);
        }
    }

    /** Starts a main class of this module in a child JVM, its output going to the given file. */
    public static Process java(File aOutput, String aMainClass, String... aArgs) throws Exception
    {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(aMainClass);
        for (String arg : aArgs)
        {
            command.add(arg);
        }
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(aOutput).start();
    }

    /** The text of a file. */
    public static String read(File aFile) throws Exception
    {
        return new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.UTF_8);
    }
}
