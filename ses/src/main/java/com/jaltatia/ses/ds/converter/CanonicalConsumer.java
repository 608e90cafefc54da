package com.jaltatia.ses.ds.converter;

import com.jaltatia.ses.ds.data.DataPacket;

/**
* This interface defines the methods that must be implemented by a consumer capable of converting a canonical
* schema/DataPacket into a target schema/DataPacket.
*/
public interface CanonicalConsumer {

    /**
    * This method is responsible for converting the contents of the given packet as specified by the consumer's 
    * target schema.
    * Currently a consumer will only be converting to the canonical schema, however, ideally consumer will convert any
    * schema (e.g. a pre-release or a Cisco schema) to any other schema.  
    * Filtering (if any) should be applied in this method.
    * 
    * @param  packet_   an instance of the DataPacket class.
    * @return a DataPacket conforming to the target schema specified by the consumer and ready to be sent over an MC bus.
    */
    public DataPacket convert( DataPacket packet_ );
 
}
