package com.tortafen.protocol;

/**
 * A layer that also buffers its output for the layer above to poll.
 */
public interface ProtocolLayer extends SinkProtocolLayer {
    void        connect(ProtocolLayer protocolLayer);
    
    /**
     * @return True if there is data to be sent to the ProtocolLayer above
     */
    boolean     isOutputAvailable();
    
    /**
     * Gets data from this ProtocolLayer.  
     * Please ensure that you check {@link #isOutputAvailable()} prior to using this method
     * 
     * @return Array of bytes to be used by the ProtocolLayer above
     */
    byte[]      getOutput();
}
