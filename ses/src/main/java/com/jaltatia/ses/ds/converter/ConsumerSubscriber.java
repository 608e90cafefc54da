package com.jaltatia.ses.ds.converter;

import com.jaltatia.ses.ds.data.DataPacket;

import java.util.Map;

/**
 * This class will receive from a DS data packet containing the new data to be placed in the canonical DS database.
 * This object should be able to handle any schema given to the filter method in the base class.
 *
 */
public class ConsumerSubscriber extends ConsumerBase implements CanonicalConsumer {

    /**
     * Constructor
     */
    public ConsumerSubscriber( Map aSchema ) {
        super(aSchema);
    }

    /**
     * Applies only the base schema filter. Columns and tables missing from the schema are dropped,
     * while packet type and attributes are kept.
     */
    public DataPacket convert( DataPacket aDataPacket ) {
        DataPacket dataPacket = filter( aDataPacket );
        return dataPacket;
    }
}
