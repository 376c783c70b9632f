/*
 * Sink whose queued output is polled with available, then read.
 */
package com.tortafen.protocol;

public interface ReadableSinkProtocolLayer extends SinkProtocolLayer {
    abstract int available();
    abstract int read(byte[] b);
}
