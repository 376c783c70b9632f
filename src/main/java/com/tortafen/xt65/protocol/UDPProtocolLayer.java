/*
 * Acts as a sink protocol layer that passes raw bytes to the GPRS manager as UDP sends to one
 * destination set at construction.
 */
package com.tortafen.xt65.protocol;

import com.tortafen.logging.Logger;
import com.tortafen.protocol.Message;
import com.tortafen.protocol.SinkProtocolLayer;
import com.tortafen.xt65.manager.GPRSManager;

public class UDPProtocolLayer implements SinkProtocolLayer {
	final static Logger logger = Logger.getLogger();

	/**
	 * Destination for every send from insertData.
	 */
	String AVL_URL;
	GPRSManager gprsManager;
	
	public UDPProtocolLayer(GPRSManager gprsManager, String avlUrl) {
		this.gprsManager = gprsManager;
		this.AVL_URL = avlUrl;
	}
	
	public void insertMessage(Message message) {}

	public void insertData(int length, byte[] data) {
		gprsManager.sendUDP(length, data, AVL_URL);
	}

	public boolean isUp() {return false;}
}
