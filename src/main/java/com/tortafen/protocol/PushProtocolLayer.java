package com.tortafen.protocol;

/**
 * A layer that pushes output to its sinks instead of being polled.
 */
public interface PushProtocolLayer extends SinkProtocolLayer {
    /**
     * Connects a SinkProtocolLayer to this ProtocolLayer
     * @param sink The SinkProtocolLayer to connect to
     */
    void        connect(SinkProtocolLayer sink);
}
