package com.jaltatia.ses.ds.converter;

import com.jaltatia.ses.ds.data.DataPacket;

import java.util.Map;

/**
 * This class can be created by an instance of the producer factory.
 * It is the producer of persistentfilter objects.
 */
public class ProducerPersistentfilter extends ProducerBase
    implements CanonicalProducer
{
    /**
     * Constructor
     * 
     * @param aSchema Map
     *  Used for type of a given column
     */
    public ProducerPersistentfilter(Map aSchema)
    {
        // ConverterFactory looks up this single-Map constructor for packet type
        // "persistentfilter". Without it createProducer returns null.
        super(aSchema);
    }
    
    /**
     * Returns the data packet unchanged.
     *
     * @param aDataPacket DataPacket
     * input packet
     */
    public DataPacket convert(DataPacket aDataPacket)
    {
        return aDataPacket;
    }
}
