package com.jaltatia.ses.ds.converter;

import java.util.Map;

/**
 * Base for producers. It keeps the table-to-column-type map the factory passes in.
 */
public class ProducerBase
{
    /** Map
     *  Used for type of a given column
     */
    protected Map mSchema;
    
    /**
     * Constructor
     * @param aSchema Map
     *  Used for type of a given column
     * 
     */
    public ProducerBase(Map aSchema)
    {
        mSchema = aSchema;
    } 
}
