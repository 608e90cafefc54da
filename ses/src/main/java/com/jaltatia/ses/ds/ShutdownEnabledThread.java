package com.jaltatia.ses.ds;

import com.jaltatia.ses.core.ShutdownEnabledObject;

//Make sure to set the thread to a daemon thread so the thread will
//automatically exit when all non-daemon threads have exited.
abstract class ShutdownEnabledThread
        extends Thread
        implements ShutdownEnabledObject
{
    public ShutdownEnabledThread()
    {
        // setDaemon must come before start, so it is done in the constructor.
        setDaemon(true);
    }
}
