/*
 * Records each AVLMessage14 it receives twice: as a text line built by toString in one file, and
 * as its 40-byte serialise14 form in a binary file that AVLMessage14Player reads back. The
 * constructor opens both files and calls logger.exit if either is missing or unwritable, so
 * insertMessage works on the open streams.
 */
package com.tortafen.protocol;

import com.siemens.icm.io.file.FileConnection;
import com.tortafen.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;

public class AVLMessage14Logger implements SinkProtocolLayer {

	static final Logger logger = Logger.getLogger();

	FileConnection bin;
	OutputStream binOut;
	
	FileConnection log;
	OutputStreamWriter logOutStream;
	
	public AVLMessage14Logger() {
		
		try {
			bin = (FileConnection) Connector.open("file:///0:/xt65-avl.bin");
			if ( ! bin.exists() || ! bin.canWrite() || ! bin.isOpen() ) {
	    		logger.exit("Error opening avl.bin.");
	    	}
			binOut = bin.openOutputStream();
			
			log = (FileConnection) Connector.open("file:///0:/xt65-avl.log");
			if ( ! log.exists() || ! log.canWrite() || ! log.isOpen() ) {
	    		logger.exit("Error opening avl.log.");
	    	}
			logOutStream = new OutputStreamWriter(log.openOutputStream());
	    	
	    }
	    catch( IOException e){
	    	e.printStackTrace();
	    	logger.exit("Cannot proceed without opening alv.log and avl.bin.");
	    }
		
	}
	
	public void insertData(int totalLength, byte[] buf) {
		
	}

	public void insertMessage(Message message) {
		AVLMessage14 msg = (AVLMessage14) message;
		try {
			logOutStream.write("AVL14: " + msg + "\r\n");
			// Flushed at once, so no line is lost when the program ends.
			logOutStream.flush();
			// Records go back to back with no separator, so a reader splits them by their fixed
			// 40-byte length.
			binOut.write(msg.serialise14());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isUp() {
		return false;
	}

}
