package com.jaltatia.ses.core;

public interface ShutdownEnabledObject {
    /**
     * Perform cleanup used when shutting down Application
     */
    void cleanup();
}
