package com.jaltatia.ses.ds;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the tests that run the data service's threads: an embedded broker on the data
 * service's tcp port for the class, both databases reset before each test and the threads a
 * test started stopped after it.
 */
public abstract class BrokerTestCase
{
    private static BrokerService sBroker;

    /** The threads a test started, stopped after it. */
    protected List mThreads = new ArrayList();

    @BeforeClass
    public static void startBroker() throws Exception
    {
        sBroker = TestSupport.startBroker();
    }

    @AfterClass
    public static void stopBroker() throws Exception
    {
        sBroker.stop();
    }

    @Before
    public void resetDatabases() throws Exception
    {
        TestSupport.resetDatabases();
    }

    @After
    public void stopThreads() throws Exception
    {
        TestSupport.stop(mThreads);
    }
}
