/*
 * Holds a table of bufferSize byte-array slots, each null until a row is assigned.
 */
package com.tortafen.protocol.sliding;

public class InboundSlidingWindow {

    private int bufferSize;
    private byte[][] buffer;

    public InboundSlidingWindow(int bufferSize) {
        this.bufferSize = bufferSize;
        this.buffer = new byte[this.bufferSize][];

    }



}
