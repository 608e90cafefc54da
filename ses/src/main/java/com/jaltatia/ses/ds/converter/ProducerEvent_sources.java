package com.jaltatia.ses.ds.converter;

import com.jaltatia.ses.ds.data.DataPacket;

import java.util.Map;

/**
 * This class can be created by an instance of the producer factory.
 * It is the producer of Event_sources objects.
 */
public class ProducerEvent_sources extends ProducerBase implements
        CanonicalProducer
{

    /**
     * Constructor.<br>
     * 
     * @param schema_ Map
     * Used for type of a given column
     */
    public ProducerEvent_sources(Map schema_)
    {
        // Found by reflection for packet type "event_sources". Only the first letter is
        // capitalised, so the underscore and lower-case rest must match.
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
