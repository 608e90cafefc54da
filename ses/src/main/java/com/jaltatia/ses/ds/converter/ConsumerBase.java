package com.jaltatia.ses.ds.converter;

import com.jaltatia.ses.ds.data.DataPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is a base class defining common consumer methods.
 */
public class ConsumerBase {

    private static Logger sLogger = Logger.getLogger( ConsumerBase.class );

    /**
     * Each value is cast to HashMap and only its keys, the column names, are consulted.
     */
    protected Map mSchema; // holds the schema used for filtering (table name -> columns)

    /**
     * Set the schema to be used for retrieving only those rows from source DataPackets which exist for
     * the current schema i.e. the rows having the same structure as specified by the schema.
     */
    public ConsumerBase( Map aSchema ) {
        mSchema = aSchema;
    }

    /**
     * This method retrieves the fields and values from the given table name in the LinkedHashMap row.
     * @param aTableName table name.
     * @param aRow extract filtered fields and values.
     * @return a LinkedHashMap which contains the filtered fields and values from the given row.
     */
    private LinkedHashMap filterDataFromRow( String aTableName, LinkedHashMap aRow ) {

        // Keeps only the row's columns that the schema lists for this table, in row order. An
        // unknown table yields an empty row. For example, row {a,b,c} with schema columns {a,c}
        // gives {a,c} and logs b as missing.
        String methodName = "filterDataFromRow: ";
        LinkedHashMap filteredRow = new LinkedHashMap();
        StringBuffer logMessageBuffer = new StringBuffer();
        String logMessage = "";
        boolean isSameSchema = true;
        if( mSchema.containsKey( aTableName ) ) {
            // This header is built up front, but it is logged only if a column turns out to be
            // missing.
            logMessageBuffer.append( "Current schema does not contain the columns: " );
            HashMap schemaRow = (HashMap) mSchema.get( aTableName );
            Iterator it = aRow.keySet().iterator();
            while( it.hasNext() ) {
                String key = (String)it.next();
                if( ! schemaRow.containsKey( key ) ) {
                    isSameSchema = false;
                    logMessageBuffer.append( key ).append( ", " );
                }
                else {
                    filteredRow.put( key, aRow.get( key ) );
                }
            }
        }
        else {
            isSameSchema = false;
            logMessageBuffer.append( "Current schema does not contain the table: " ).append( aTableName );
            logMessage = logMessageBuffer.toString();
        }
        if( ! isSameSchema ) {
            // remove the trailing comma and blank space from the list of missing columns
            int lastCommaIndex = logMessageBuffer.lastIndexOf(",");
            if( lastCommaIndex != -1 ) {
                logMessage = logMessageBuffer.substring( 0, lastCommaIndex ).toString();
            }
            sLogger.debug( methodName + logMessage );
        }
        return filteredRow;
    }

    /**
     * This method extracts the key value pairs information from the given data packet.  The fields
     * and values are filtered depending on the given schema, such that schemas that do not apply within
     * the overlapping data inside canonical schema does not propagate down to the network.
     *
     * For example:
     * For each registration, if canonical schema has not introduced a column for the specified row in the
     * network schema and the registration contains the data which belongs to the specified row, then
     * this data will be taken out.
     *
     * @param aDataPacket packet containing the information which need to be filtered before entering the network.
     * @return extract filtered DataPacket containing information needed to be send over the bus.
     */
    private DataPacket filterDataFromPacket( DataPacket aDataPacket ) {

        // Packet type, message type and attributes are carried over unchanged; only the rows are
        // filtered.
        DataPacket filteredDataPacket = new DataPacket( aDataPacket.getPacketType(), aDataPacket.getMessageType() );
        filteredDataPacket.addAttributes( aDataPacket.getProps() );
        ArrayList contents = aDataPacket.getContents();
        for( int i = 0 ; i < contents.size() ; i++ ) {
            LinkedHashMap tableNameAndRow = (LinkedHashMap) contents.get( i );
            // there will only be one key-value pair i.e. one key and one row associated with that key
            // the key contains the table name to use
            String tableName = (String) tableNameAndRow.keySet().iterator().next();
            // the row corresponding to the table name to use
            LinkedHashMap row = (LinkedHashMap) tableNameAndRow.get( tableName );
            row = filterDataFromRow( tableName, row );
            // only add the row if some columns remain after filtering
            if( row.size() > 0 ) {
                filteredDataPacket.addRow( tableName, row );
            }
        }
        return filteredDataPacket;

    }

    /**
     * Filters the given packet against the schema of this consumer.
     *
     * @param aDataPacket DataPacket containing information needed to be send over the bus.
     * @return filteredDataPacket containing information filtered over the given data packet.
     */
    protected DataPacket filter( DataPacket aDataPacket ) {
        DataPacket filteredDataPacket = filterDataFromPacket( aDataPacket );
        return filteredDataPacket;
    }

}
