/*
 * Reassembles UBX frames from a byte stream with a byte-at-a-time state machine. It waits for the
 * 0xB5 0x62 sync pair, then collects class ID, message ID, a little-endian length, that many
 * payload bytes and two checksum bytes. A complete frame is rebuilt as class, ID, length and
 * payload, checked against the received checksum, and passed on with send only if it matches.
 * Counters track discarded bytes, malformed and bad-checksum frames and good frames. The parser
 * state persists across insertData calls, so one frame may span several chunks.
 */
package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;
import com.tortafen.logging.Logger;

public class UBLOXProtocolL0 extends DefaultPushProtocolLayer {

    static final Logger logger = Logger.getLogger();
    
    final static String stateNames[] = {
	"WAITING_FOR_B5",
	"WAITING_FOR_62",
	"WAITING_FOR_CLASS_ID",
	"WAITING_FOR_MESSAGE_ID",
	"WAITING_FOR_LOW_LENGTH",
	"WAITING_FOR_HIGH_LENGTH",
	"WAITING_FOR_DATA",
	"WAITING_FOR_CK_A",
	"WAITING_FOR_CK_B",
	"WAITING_FOR_VALIDATION"
    };    // 10 states.
    
    // States
    static final int WAITING_FOR_B5 		= 0;
    static final int WAITING_FOR_62		= 1;
    static final int WAITING_FOR_CLASS_ID	= 2;
    static final int WAITING_FOR_MESSAGE_ID	= 3;
    static final int WAITING_FOR_LOW_LENGTH	= 4;
    static final int WAITING_FOR_HIGH_LENGTH	= 5;
    static final int WAITING_FOR_DATA		= 6;
    static final int WAITING_FOR_CK_A		= 7;
    static final int WAITING_FOR_CK_B		= 8;
    static final int WAITING_FOR_VALIDATION	= 9;

    static final byte B5 = Twiddling.unsignedIntToByte(0xB5);
    
    int state;
    byte class_id;
    byte message_id;
    byte length[];
    int expected_data;
    int received_data;
    byte data[]; 
    byte ck_a;
    byte ck_b;
    
    byte outGoingData[];

    private int badPackets;  // A bad packet is one that was badly formed to the degree that it's problem can be identified without looking at the data.
    private int badBytes;  // Bytes discarded while waiting for the 0xB5 sync byte.
    private int badChecksums;
    private int goodPackets;

	/**
	 * Both constructors call this. processByte writes into length, so the array must exist before
	 * the first byte arrives.
	 */
	private void init (){
		state = WAITING_FOR_B5;
		badPackets = 0;
		length = new byte[2]; 
	}

	public UBLOXProtocolL0(){
		super();
		init();
	}
    
	public UBLOXProtocolL0(SinkProtocolLayer sink){
		super(sink);
		init();
	}

	public boolean isUp() {
		return  goodPackets > 0;
	}

	void setState(int newState){
	    state = newState;
	}


	public String getState(){
	    return stateNames[state];
	}
    
	void processByte(byte b){
	    switch(state) {
		case WAITING_FOR_B5:
			if(b == B5) {
				setState(WAITING_FOR_62);
			} else {
			    badBytes++;
			}
			break;
		// A byte that fails to match 0x62 is counted as a bad packet and dropped; it is not tested
		// as a new 0xB5.
		case WAITING_FOR_62:
			if(b == (byte) 0x62) {
				setState(WAITING_FOR_CLASS_ID);
			} else {
				badPackets++;
				setState(WAITING_FOR_B5);// Check for 0xB5 again.
			}
			break;
		case WAITING_FOR_CLASS_ID:
			class_id = b;
			setState(WAITING_FOR_MESSAGE_ID);
			break;
		case WAITING_FOR_MESSAGE_ID:
			message_id = b;
			setState(WAITING_FOR_LOW_LENGTH);
			break;
		case WAITING_FOR_LOW_LENGTH:
			length[0] = b;
			setState(WAITING_FOR_HIGH_LENGTH);
			break;
		case WAITING_FOR_HIGH_LENGTH:
			length[1] = b;
			// The low byte comes first, so 0x10 then 0x01 gives 272 payload bytes. A length of
			// zero skips straight to the checksum states.
			expected_data = Twiddling.LEBytesToUnsignedShortAsInt(length);
			received_data = 0;
			data = new byte[expected_data];
			if(expected_data > 0) {
				setState(WAITING_FOR_DATA);
			} else {
				setState(WAITING_FOR_CK_A);
			}
			break;
		case WAITING_FOR_DATA:
			data[received_data++] = b;
			if(received_data == expected_data) {
				setState(WAITING_FOR_CK_A);
			}
			break;
		case WAITING_FOR_CK_A:
			ck_a = b;
			setState(WAITING_FOR_CK_B);
			break;
		case WAITING_FOR_CK_B:
			ck_b = b;
			setState(WAITING_FOR_VALIDATION);
			
			// outGoingData must be built before valid() because the checksum is computed over it.
			// The state returns to WAITING_FOR_B5 whether or not the frame passes.
			assembleOutgoingData();
			if(valid()) {
				send(outGoingData.length, outGoingData);
				goodPackets++;
			} else {
				badChecksums++;
				badPackets++;
				logger.warn("UBLOXProtocolL0: bad checksum.");
			}
			
					
			setState(WAITING_FOR_B5);// Check for 0xB5 again.
			break;
		}
	
	}

    
	/**
	 * The copied frame is the four header bytes followed by the payload, so a 16-byte payload
	 * yields a 20-byte array.
	 */
	void assembleOutgoingData(){
		int start = 4;
		outGoingData = new byte[start+received_data];
		outGoingData[0] = class_id;
		outGoingData[1] = message_id;
		outGoingData[2] = length[0];
		outGoingData[3] = length[1];
		System.arraycopy(data, 0, outGoingData, start, data.length);
	}
    
    boolean valid() {
		logger.assert_true(state == WAITING_FOR_VALIDATION, "Programmer Error: valid() should only be called when state == WAITING_FOR_VALIDATION.");
		UBLOXChecksum checksum = new UBLOXChecksum(outGoingData.length, outGoingData);
		return checksum.getCK_A() == ck_a && checksum.getCK_B() == ck_b;
    }

    public void insertData(int len, byte[] dataIn) {
		for(int i=0; i<len; i++){
		    processByte(dataIn[i]);
		}
	}

	public int getBadPackets() {
		return badPackets;
	}

	public int getBadBytes() {
		return badBytes;
	}

	public int getBadChecksums() {
		return badChecksums;
	}

	public int getGoodPackets() {
		return goodPackets;
	}
}
