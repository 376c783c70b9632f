/*
 * Configures a UBLOX receiver over the serial link GPSManager opens; the base constructor calls
 * initGPS() once gpsOut exists, and manage() calls it again after reopening the link. initGPS
 * builds a list of configuration messages, passes each through OutwardUBLOXProtocol and writes
 * whatever bytes that layer makes available to gpsOut.
 */
package com.tortafen.xt65.manager;

import com.tortafen.protocol.OutwardUBLOXProtocol;
import com.tortafen.protocol.SinkProtocolLayer;
import com.tortafen.protocol.UBLOXMessage;
import com.tortafen.protocol.UBLOXMessageCFGANT;
import com.tortafen.protocol.UBLOXMessageCFGMSG;

import java.io.IOException;
import java.util.Vector;

public class UBLOXGPSManager extends GPSManager {
	OutwardUBLOXProtocol outwardUBLOX;
	
	public UBLOXGPSManager(SinkProtocolLayer protocol) {
		super(protocol);
		logger.tmp("finished UBLOXGPSManager::initGPS(SinkProtocolLayer protocol)");
	}
	
	public UBLOXGPSManager(SinkProtocolLayer protocol, String connectionString){
		super(protocol, connectionString);
		logger.tmp("finsihed UBLOXGPSManager::initGPS(SinkProtocolLayer protocol, String connectionString)");
	}
	
	/**
	 * This GPS module is UBLOX.
	 */
	public void initGPS() throws IOException{
		// A new protocol instance is made on each call, so bytes buffered by an earlier one are
		// not reused.
		outwardUBLOX = new OutwardUBLOXProtocol();
		
		Vector cfg = new Vector();
		
		// Seven CFG-MSG entries name NAV and MON message types; two CFG-ANT entries follow.
		cfg.addElement(new UBLOXMessageCFGMSG(UBLOXMessage.NAV, UBLOXMessage.POSLLH, (byte)1));
		cfg.addElement(new UBLOXMessageCFGMSG(UBLOXMessage.NAV, UBLOXMessage.VELNED, (byte)1));
		cfg.addElement(new UBLOXMessageCFGMSG(UBLOXMessage.NAV, UBLOXMessage.TIMEGPS, (byte)1));
		cfg.addElement(new UBLOXMessageCFGMSG(UBLOXMessage.NAV, UBLOXMessage.STATUS, (byte)1));
		cfg.addElement(new UBLOXMessageCFGMSG(UBLOXMessage.NAV, UBLOXMessage.DOP, (byte)1));
		cfg.addElement(new UBLOXMessageCFGMSG(UBLOXMessage.NAV, UBLOXMessage.SVINFO, (byte)1));
		cfg.addElement(new UBLOXMessageCFGMSG(UBLOXMessage.MON, UBLOXMessage.HW, (byte)1));
		cfg.addElement(new UBLOXMessageCFGANT(true, true, true, true, true, (short)0));
		cfg.addElement(new UBLOXMessageCFGANT());
		
		for(int i = 0; i < cfg.size(); i++){
			UBLOXMessage msg = (UBLOXMessage)cfg.elementAt(i);
			outwardUBLOX.insertData(msg.length(), msg.serialise());
			
			// With no bytes ready, nothing is written for this message and the loop moves on; an
			// IOException from write leaves initGPS, and GPSManager closes or reopens the
			// connection.
			if(outwardUBLOX.available() > 0){
				logger.debug("Sending CFG...");
				// Sized from available() so one read can take all pending bytes.
				byte[] cfg_bytes = new byte[outwardUBLOX.available()];
				outwardUBLOX.read(cfg_bytes);
				gpsOut.write(cfg_bytes);
				logger.debug("Sent " + cfg_bytes.length + " bytes.");
			} else {
				logger.warn("UBLOX Error.");
			}
		}
	}
}
