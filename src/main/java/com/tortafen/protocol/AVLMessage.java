package com.tortafen.protocol;

/**
 * Base of the AVL messages sent to and received from the AVL server.
 */
public abstract class AVLMessage extends Message {
}
