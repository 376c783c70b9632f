/*
 * Replays the 40-byte records saved in the binary file as AVLMessage15 messages, one record for
 * each incoming message that carries a time of message. Both constructors call init, so the file
 * is open before the first insertMessage. Each call then reads the next record, parses it with
 * AVLMessage14, moves its times onto the incoming clock and passes it on with send.
 */
package com.tortafen.protocol;

import com.siemens.icm.io.file.FileConnection;
import com.tortafen.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public class AVLMessage14Player extends DefaultPushProtocolLayer {

static final Logger logger = Logger.getLogger();

FileConnection bin;
InputStream binIn;

byte[] buf = new byte[AVLMessage14.LENGTH];

private void init() {
	try {
		bin = (FileConnection) Connector.open("file:///0:/xt65-avl.bin");
		if ( ! bin.exists() || ! bin.canRead() || ! bin.isOpen() ) {
    		logger.exit("Error opening avl.bin.");
    	}
		binIn = bin.openInputStream();
    }
    catch( IOException e){
    	e.printStackTrace();
    	logger.exit("Cannot proceed without opening alv.log and avl.bin.");
    }
}

public AVLMessage14Player() {
	super();
	init();
}

public AVLMessage14Player(SinkProtocolLayer sink) {
	super(sink);
	init();
}

public void insertData(int totalLength, byte[] buf) {
	
}

public void insertMessage(Message message) {
	logger.assert_true(message.className().equals("AVLMessage15"), "Messages must be of type AVLMessage15");
	AVLMessage14 msg14 = (AVLMessage14) message;
	// A zero time of message consumes no record, so playback waits at the same file position.
	if ( msg14.getTom() == 0) {
		logger.debug("AVLMessage14Player: waiting for good GPS time.");
	} else {
		int bytesRead = 0;
		try {
			bytesRead = binIn.read(buf, 0, AVLMessage14.LENGTH);
			// At end of file the buffer still holds the last record, so nothing is parsed or sent.
			if (bytesRead > 0) {
				AVLMessage14 rec = new AVLMessage14(buf);
				// AVLProtocol takes AVLMessage15, with the id types that L2 sets.
				AVLMessage15 out = new AVLMessage15(rec.seq, rec.tom, rec.tof, rec.lat, rec.lng, rec.alt,
						rec.speed, rec.heading, rec.pdop, rec.health, rec.reason, rec.inputs);
				out.setIdTypes((short) 0x1f);
				int offset = 0;									// Shift applied to the recorded times.
				// Example: recorded tom 1000 and incoming tom 5000 give offset 4000, so a recorded
				// tof of 998 becomes 4998, keeping the gap between fix and message; a recorded
				// zero stays zero.
				if (out.tom != 0) { offset = msg14.tom - out.tom; out.tom = msg14.tom; }
				if (out.tof != 0) out.tof = out.tof + offset;
				send(out);
			}
		} catch (IOException e) {
			e.printStackTrace();
			bytesRead = 0;									// Force termination.
		} catch (MalformedPacketException e) {
			e.printStackTrace();
		}
		if (bytesRead <= 0) {
			logger.exit("End of file.");
		}
	}
}

}
