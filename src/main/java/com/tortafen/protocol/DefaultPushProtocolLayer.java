/*
 * Fans out whatever is inserted to every connected sink, in the order the sinks were connected,
 * either as raw bytes or as a whole message. insertData and insertMessage pass straight to the
 * matching send. A layer built with the no-argument constructor logs and drops everything until
 * connect is called.
 */
package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;
import com.tortafen.logging.Logger;

import java.util.Vector;

public abstract class DefaultPushProtocolLayer implements PushProtocolLayer {
    final Logger    logger =        Logger.getLogger();
    /**
     * Holds SinkProtocolLayer objects, cast back on each send; a sink connected twice receives
     * every item twice.
     */
    Vector           listeners;

    
    public DefaultPushProtocolLayer() {
        this.listeners = new Vector();
    }
    
    public DefaultPushProtocolLayer(SinkProtocolLayer sink) {
        this();
        connect(sink);
    }
    
    public void connect(SinkProtocolLayer sink) {
        listeners.addElement(sink);
    }

    public boolean isUp() {
        return false;
    }

    public void insertData(int n, byte[] v) {
        this.send(n, v);
    }
    
    public void insertMessage(Message m) {
        this.send(m);
    }
    
    void send(int n, byte[] v) {
        // An empty list is only logged, and the loop below then does nothing, so the data is lost.
        if(listeners.size() == 0) {
            logger.warn("DefaultPushProtocolLayer::send is dumping data due to a dearth of listeners.");
            logger.debug("DefaultPushProtocolLayer: numBytes = " + n);
            logger.debug("DefaultPushProtocolLayer: data = " + Twiddling.bytesToHexStringBE(n,v));
        }
            
        for(int i=0;i<listeners.size();i++) {
            ((SinkProtocolLayer)listeners.elementAt(i)).insertData(n, v);
        }
    }
    
    protected void send(Message m) {
        if(listeners.size() == 0) {
            logger.warn("DefaultPushProtocolLayer::send is dumping data due to a dearth of listeners.");
            logger.debug("DefaultPushProtocolLayer: " + m.getClass() + ", " + m);
        }
        
        for(int i=0;i<listeners.size();i++) {
            ((SinkProtocolLayer)listeners.elementAt(i)).insertMessage(m);
        }
    }

}
