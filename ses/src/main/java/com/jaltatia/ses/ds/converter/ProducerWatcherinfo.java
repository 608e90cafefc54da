package com.jaltatia.ses.ds.converter;

import com.jaltatia.ses.ds.data.DataPacket;

import java.util.Map;

/**
 * This class can be created by an instance of the producer factory.
 * It is the producer of Watcherinfo objects.
 */
public class ProducerWatcherinfo extends ProducerBase implements
        CanonicalProducer
{

    /**
     * Constructor.<br>
     * 
     * @param schema_ Map
     *            Used for type of a given column
     */
    public ProducerWatcherinfo(Map schema_)
    {
        // Found by reflection for packet type "watcherinfo". It must stay public and take exactly
        // one Map, or createProducer returns null.
        super(schema_);
    }

    /**
     * Returns the data packet unchanged.<br>
     * 
     * @param packet_ DataPacket
     *            input packet
     * @return packet_ DataPacket
     *            the same packet
     */
    public DataPacket convert(DataPacket packet_)
    {
        return packet_;
    }
}
