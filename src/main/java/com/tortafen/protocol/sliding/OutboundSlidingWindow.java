/*
 * An inner push layer, held in ack, copies each payload it is sent into the shared responses
 * vector, and the outer layer keeps a buffer table with windowSize rows.
 */
package com.tortafen.protocol.sliding;

import com.tortafen.protocol.DefaultPushProtocolLayer;

import java.util.Vector;

public class OutboundSlidingWindow extends DefaultPushProtocolLayer {
    class ResponseReceiver extends DefaultPushProtocolLayer {
        void send(int length, byte[] data) {
            // Stores its own copy of the first length bytes, so a caller reusing data cannot alter
            // the queued entry; a length beyond data.length throws.
            byte[] safeData = new byte[length];
            System.arraycopy(data, 0, safeData, 0, length);
            // TODO: If we do out of order-aggregate then we probably 
            // need to remove old values from this vector.
            responses.addElement(safeData);
        }
    }

    private int bufferSize;
    private byte[][] buffer;
    private int windowSize;
    private Vector responses = new Vector();
    private long timeout;

    private ResponseReceiver ack;

    public OutboundSlidingWindow(int bufferSize, int windowSize, long timeout) {
        this.bufferSize = bufferSize;
        this.windowSize = windowSize;
        this.timeout = timeout;

        this.buffer = new byte[this.windowSize][];


        ack = new ResponseReceiver();


    }
}
