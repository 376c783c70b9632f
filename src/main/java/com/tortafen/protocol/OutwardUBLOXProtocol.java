/*
 * Frames each block of bytes it receives as a UBX packet and queues it for a reader to drain.
 * insertData wraps the payload in the two sync characters and a two-byte checksum. available
 * reports the size of the oldest queued packet, and read copies out as much of it as fits.
 * Messages and connect calls are ignored.
 */
package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;
import com.tortafen.logging.Logger;

import java.util.Vector;

public class OutwardUBLOXProtocol implements ReadableSinkProtocolLayer {
    final Logger logger =           Logger.getLogger();
    private Vector buffers =        new Vector();
    
    
    public void connect(SinkProtocolLayer sink) {
        return;
    }
    
    public boolean isUp() {
        // nothing to switch off
        return false;
    }
    
    public void insertData(int n, byte[] v) {
        logger.debug("OutwardUBLOXProtocol::insertData(" + n + ", " +   Twiddling.bytesToHexStringBE(n,v));
        // UBX sync characters 0xB5 0x62
        byte[] preBuffer = {Twiddling.unsignedIntToByte(181), 98};
        UBLOXChecksum checksum = new UBLOXChecksum(n, v);

        byte[] postBuffer = {checksum.getCK_A(),checksum.getCK_B()};

        byte[] temp = new byte[preBuffer.length+v.length+postBuffer.length];
        
        System.arraycopy(preBuffer,0,temp,0,preBuffer.length);
        System.arraycopy(v,0,temp,preBuffer.length,v.length);
        System.arraycopy(postBuffer,0,temp,preBuffer.length+v.length,postBuffer.length);
        buffers.addElement(temp);
    }
    
    
    public void insertMessage(Message m) {
        // this protocol should only insert u-blox messages
        return;
    }
    
    /**
     * Only the head packet counts, not the total of all queued bytes.
     */
    public int available() {
        if(buffers.size() == 0)
            return 0;
        
        return ((byte[])buffers.elementAt(0)).length;
    }
    
    
    public int read(byte[] b) {
        if(buffers.size() == 0) {
            return 0;
        }
        
        byte[] temp = (byte[])buffers.elementAt(0);
        buffers.removeElementAt(0);
        
        // A packet larger than b is split: the first b.length bytes go out now and the rest goes
        // back at the head of the queue. A 10-byte packet read with a 4-byte array yields 4, 4,
        // then 2.
        if(b.length < temp.length) {
            System.arraycopy(temp,0,b,0,b.length);
            
            // there was too much data to fit into b
            // the remainder must be requeued.
            byte[] remainder = new byte[temp.length - b.length];
            System.arraycopy(temp,b.length,remainder,0,remainder.length);
            buffers.insertElementAt(remainder, 0);
            return b.length;
        }
        
        // otherwise they can all be returned
        System.arraycopy(temp,0,b,0,temp.length);
        return temp.length;
    }
    
}
