package com.jaltatia.ses.ds.converter;

import com.jaltatia.ses.ds.data.DataPacket;

/**
* This interface defines the methods that must be implemented by a producer capable of converting a schema/DataPacket into
* the canonical schema/DataPacket.
*/
public interface CanonicalProducer {

    /**
    * This method is responsible for converting the contents of this packet to the canonical schema.
    * Currently a producer will only be converting from a subset of canonical schema, however, ideally producer will convert any
    * schema (e.g. a pre-release or a Cisco schema) to any other schema.
    *
    * @param  packet_   a DataPacket.
    * @return a DataPacket conforming to the canonical schema.
    */
    public DataPacket convert( DataPacket packet_ );

}
