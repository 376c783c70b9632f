package com.tortafen.protocol;

/**
 * The receiving side of every layer: accepts either raw bytes or a whole Message.
 */
public interface SinkProtocolLayer {
    
    /**
     * Checks if the ProtocolLayer is currently active(ie, connected, up)
     * 
     * @return True if the ProtocolLayer is active
     */
    boolean     isUp();  
    
   public void insertData(int n, byte [] v);  
    
   public void insertMessage(Message m);  
}
