package com.jaltatia.ses.ds.converter;

import com.jaltatia.ses.ds.data.DataPacket;

import java.util.Map;

/**
 * This class can be created by an instance of the producer factory.
 * It is the producer of contact objects.
 */
public class ProducerContact extends ProducerBase implements
        CanonicalProducer
{

    /**
     * Constructor.<br>
     * 
     * @param schema_ Map
     * Used for type of a given column
     */
    public ProducerContact(Map schema_)
    {
        // ConverterFactory finds this public Map constructor by reflection for packet type
        // "contact". Changing its signature makes createProducer return null.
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
