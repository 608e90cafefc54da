package com.jaltatia.ses.ds.converter;

import com.jaltatia.ses.ds.data.DataPacket;

import java.util.Map;

/**
 * This class receives from a DS database a DataPacket object containing the new data to be placed in the DS database.
 */
public class ConsumerEvent_watchers extends ConsumerBase implements CanonicalConsumer {
    /**
     * Constructor.
     */
    public ConsumerEvent_watchers( Map schema_ ) {
        super( schema_ );
    }

    /**
     * Only the base schema filter applies: columns and tables missing from the constructor's
     * schema are dropped.
     */
    public DataPacket convert( DataPacket packet_ ) {
        return filter( packet_ );
    }
}
