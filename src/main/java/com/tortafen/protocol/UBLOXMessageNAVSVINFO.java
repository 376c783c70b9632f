/*
 * Parses a NAV-SVINFO satellite report: an 8-byte header with time of week, channel count and
 * global flags, followed by one 12-byte block per channel. Each per-channel field goes into its
 * own array indexed by channel, so all eight arrays have length numCh and the package-private
 * getters expect an index below it. toString renders the header and every channel on
 * CRLF-separated lines, while toTable gives a fixed-width column view.
 */
package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;
import com.tortafen.util.Util;

public class UBLOXMessageNAVSVINFO extends UBLOXMessage {

    public String className() {
	return "UBLOXMessageNAVSVINFO";
    }

		
    /**
     * These are bit masks for testing one channel's flags entry, for example (getFlags(i) &
     * SVUSED_MASK) != 0.
     */
    public static final byte SVUSED_MASK	 =   0x01;	// Kind of an abuse of terms as a normal SV has this bit set if it is "isUsed".
    public static final byte DIFFCORR_MASK       =   0x02;
    public static final byte ORBITAVAIL_MASK = 0x04;
    public static final byte ORBITEPH_MASK         = 0x08;
    public static final byte UNHEALTHY_MASK        =  0x10;	// Invert this bit to get "SVHealthy"
    public static final byte ORBITALM_MASK      =  0x20;
    public static final byte ISU5_MASK      =  0x01;

    
    int iTOW;
    byte numCh;
    byte globalFlags;
    short res2;

    byte chn[];
    byte svid[];
    byte flags[];
    byte quality[];
    byte cno[]; 
    short elev[];
    short azim[];
    int prRes[];
    
    public UBLOXMessageNAVSVINFO(byte[] b) {
        super(b);
        
	logger.assert_true(classId == NAV && messageId == SVINFO, "Programmer Error: wrong class or message ID.");

	int offs = 4;
	iTOW   = Twiddling.bytesIntoIntLE(data, offs); 		offs += 4;
	numCh  = data[offs];					offs += 1;
	globalFlags  = data[offs];				offs += 1;
	res2    = Twiddling.bytesIntoShortLE(data, offs);    	offs += 2;

	// The bytes after the 12-byte header can hold at most (length - 12) / 12 channels. With a
	// 40-byte buffer that is 2, so a claimed count of 5 is replaced by 2 with a warning, and so is
	// a negative count from a byte above 127. The loop therefore never reads past the end.
	int maxCh = Math.max(0, (data.length - offs) / 12);
	if (numCh < 0 || numCh > maxCh) {
		logger.warn("UBLOXMessageNAVSVINFO: channel count " + numCh + " does not fit payload.");
		numCh = (byte) Math.min(maxCh, Byte.MAX_VALUE);
	}

	chn    = new byte[numCh];
	svid    = new byte[numCh];
	flags    = new byte[numCh];
	quality    = new byte[numCh];
	cno    = new byte[numCh];
	elev    = new short[numCh];
	azim    = new short[numCh];
	prRes    = new int[numCh];
	
	// Each block advances offs by exactly 12 bytes: five single bytes, elev as one signed byte
	// widened to short, a 2-byte little-endian azim and a 4-byte little-endian prRes.
	for(int i=0; i<numCh; i++) { // Repeated block, one entry per channel.
		chn[i]  = data[offs];					offs += 1;
		svid[i]  = data[offs];					offs += 1;
		flags[i]  = data[offs];					offs += 1;
		quality[i]  = data[offs];				offs += 1;
		cno[i]  = data[offs];					offs += 1;
		elev[i]  = data[offs];		offs += 1;	// signed degrees
		azim[i]  = Twiddling.bytesIntoShortLE(data, offs);    	offs += 2;
		prRes[i]  = Twiddling.bytesIntoIntLE(data, offs);    	offs += 4;
	}
	

	logger.assert_true(offs == 12+numCh*12, "Programmer Error: incorrect buffer length");

		logger.tmp("MONHW Message: " + this);

    }

    public int length() {
	return 0;
    }

    public byte[] serialise() {
	return null;
    }
    
    public int getITOW(){
	return iTOW;
    }

    public byte getNumCh(){
	return numCh;
    }

    public byte getGlobalFlags(){
	return globalFlags;
    }

    public short getRes2(){
	return res2;
    }
    
    byte getChn(int index){
	return chn[index];
    }
    
    byte getSvid(int index){
	return svid[index];
    }
    
    byte getFlags(int index){
	return flags[index];
    }
    
    byte getQuality(int index){
	return quality[index];
    }
    
    byte getCno(int index){
	return cno[index];
    }
    
    short getElev(int index){
	return elev[index];
    }
    
    short getAzim(int index){
	return azim[index];
    }
    
    int getPrRes(int index){
	return prRes[index];
    }


    public String toString() {
	String s = "UBLOXMessageNAVSVINFO("
	    + "iTOW:" + iTOW
	    + ", "
	    + "numCh:" + numCh
	    + ", "
	    + "globalFlags:" + globalFlags
	    + ", "
	    + "res2:" + res2
	    + ","
	    +"\r\n"  ;
	for (int i=0; i<numCh; i++){
		s += "("
		    +"\r\n";
		s += "chn:"   + chn[i]
			+", svid:" + svid[i]
			+", flags:"+ flags[i]
			+", quality:"+ quality[i]
			+", cno:"+ cno[i]
			+", elev:"+ elev[i]
			+", azim:"+ azim[i]
			+", prRes:"+ prRes[i]
		    + "),"
		    +"\r\n"
		    ;
	}
	s += ")"
	    +"\r\n";

	return s;
    }
    
    /**
     * Each row left-pads channel, satellite ID, cno, elevation and azimuth to three characters
     * under the header line. Flags, quality and prRes are not shown here.
     */
    public String toTable(){
	String s = "";
	s +=	
	      "CHN SID CNO ELV AZM"
	    ;
		for (int i=0; i<numCh; i++){
	
		s +="\r\n" +
		Util.leftPadWithSpaces(3, chn[i]+"")
		    +" " +	
		Util.leftPadWithSpaces(3, svid[i]+"")
		    +" " +	
		Util.leftPadWithSpaces(3, cno[i]+"")
		    +" " +	
		Util.leftPadWithSpaces(3, elev[i]+"")
		    +" " +	
		Util.leftPadWithSpaces(3, azim[i]+"")
		    ;
	}
	return s;
    }

    
}
