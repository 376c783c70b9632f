/*
 * Turns each chunk it receives into a UBLOXMessage and forwards it, dropping chunks that
 * bytesToMessage maps to null; len is not used.
 */
package com.tortafen.protocol;

import com.tortafen.logging.Logger;

public class UBLOXProtocolL1 extends DefaultPushProtocolLayer {

    static Logger logger = Logger.getLogger();
    

	public UBLOXProtocolL1(){
		super();
	}
    
	public UBLOXProtocolL1(SinkProtocolLayer sink){
		super(sink);
	}

	public void insertData(int len, byte[] dataIn) {
		UBLOXMessage msg = UBLOXMessage.bytesToMessage(dataIn);
		if(msg != null) {
			send(msg);
		}
	}
}
