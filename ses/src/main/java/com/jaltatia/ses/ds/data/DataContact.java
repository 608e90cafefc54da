package com.jaltatia.ses.ds.data;

import org.apache.log4j.Logger;

/**
 * This set of methods defines the data access for a packet of type contact
 *
 */
public class DataContact extends DataBase implements Data
{
    /** Logging variable */
    private static Logger sLogger = Logger.getLogger(DataContact.class);


    /**
     * Build a default instance.
     */
    public DataContact()
    {
        // The first argument is the packet type that DataFactory maps to this class, so "contact"
        // selects DataContact.
        super("contact", "contact", "contact_id");
    }

    /**
     * Removes non-permanent contacts whose contact_id is not known in the
     * local version table.
     */
    protected void deleteUnversionedItems()
    {
        String methodName = "deleteUnversionedItems: ";

        // Permanent contacts are kept even when local_version has no contact entry for them. Only
        // rows with permanent = 'f' are removed.
        String sql =
                "DELETE FROM contact " +
                "WHERE contact_id NOT IN " +
                "(SELECT id FROM local_version WHERE packet_type = 'contact') " +
                "AND permanent = 'f'";

        update(methodName, sql);
    } // deleteUnversionedItems


    /**
     * Find replica packet belongs to, taken from the cached replica_id parameter.
     */
    public int getReplicaID(String aID)
    {
        // aID is ignored because every contact maps to this node's replica. A missing or
        // non-numeric replica_id throws NumberFormatException.
        return Integer.parseInt(getReplicaParam("replica_id", true /* cached */));
    }

} // class DataContact
