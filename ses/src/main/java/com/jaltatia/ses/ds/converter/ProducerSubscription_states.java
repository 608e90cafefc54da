package com.jaltatia.ses.ds.converter;

import com.jaltatia.ses.ds.data.DataPacket;

import java.util.Map;

/**
 * This class can be created by an instance of the producer factory.
 * It is the producer of Subscription_states objects.
 */
public class ProducerSubscription_states extends ProducerBase implements
        CanonicalProducer
{

    /**
     * Constructor.<br>
     * 
     * @param schema_ Map
     *            Used for type of a given column
     */
    public ProducerSubscription_states(Map schema_)
    {
        // Found by reflection for packet type "subscription_states". Only the first letter is
        // capitalised, so the underscore and lower-case rest must match exactly.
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
