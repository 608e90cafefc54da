package com.jaltatia.ses.core;

import org.apache.log4j.Logger;

/**
 * Registers a JVM shutdown hook that lets the owning object clean up
 * when the application is shut down, e.g. by ctrl-c.
 */
public class ShutdownHook implements Runnable {

    // The object that creates this hook
    private ShutdownEnabledObject mParentObject;

    private static Logger sLogger = Logger.getLogger(ShutdownHook.class);

    /**
     * Constructor that sets the instance member.
     * @param aShutdownEnabledObject the object that creates this hook
     */
    public ShutdownHook(ShutdownEnabledObject aShutdownEnabledObject) {
        super();

        mParentObject = aShutdownEnabledObject;
        Runtime.getRuntime().addShutdownHook(new Thread(this));
    }

    /**
     * The main sit and wait method.
     */
    public void execute() {
        boolean run = true;
        while (run) {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                // keep waiting
            }
        }

    }

    /**
     * run method used for the Thread. Relays to this.cleanup().
     */
    public void run() {
        cleanup();
    }

    private void cleanup() {

        String methodName = "cleanup: ";

        sLogger.info(methodName + "Shutdown requested");

        // let the parent object shutdown itself
        mParentObject.cleanup();

        sLogger.info(methodName + "Shutdown complete");

    }

}
