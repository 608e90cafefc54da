package com.jaltatia.ses.core;

/**
 * Interface that holds Constant fields belonging the SDS
 */
public interface SESConstants {

    /** Property key for database url. */
    public static final String DB_URL = "DatabaseURL";

    /** Property key for database driver. */
    public static final String DB_DRIVER = "DatabaseDriver";

    /** Property key for database username. */
    public static final String DB_USERNAME = "SDSDatabaseUser";

    /** Property key for database password. */
    public static final String DB_PASSWORD = "DatabasePassword";

    /** Name of master admin database. */
    public static final String DB_NAME_MASTER = "mvss_admin";

    /** Name of replica database. */
    public static final String DB_NAME_REPLICA = "mvss";

    /** Property key for database upward replication requirement. */
    public static final String DB_UPWARD_REPLICATION = "DatabaseUpwardReplication";

    /** Property key for Random Seed */
    public static final String RANDOM_SEED = "RandomSeed";

    /** Property key for Data Services Role */
    public static final String ROLE_OF_DATASERVICES = "RoleOfDataServices";

    /** MASTER */
    public static final String MASTER = "master";

    /** Property key for Master Admin IP Address */
    public static final String MASTER_ADMIN_IP_ADDRESS = "MasterAdminIpAddress";

    /** Default constant for wait time between warnings on db problems */
    public static final int DEFAULT_LOG_WAIT_TIME = 5;

}
