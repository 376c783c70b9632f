/*
 * Parses a NAV-VELNED frame of nine little-endian 32-bit integers: time of week, north, east and
 * down velocity, speed, ground speed, heading and two accuracy values. getSpeed and getHeading
 * convert the raw integers to floats using scale constants inherited from the superclass side.
 */
package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;

public class UBLOXMessageNAVVELNED extends UBLOXMessage {

    public String className() {
	return "UBLOXMessageNAVVELNED";
    }

    
    int iTOW ;
    int velN ;
    int velE ;
    int velD ;
    int speed ;
    int gSpeed ;
    int heading ;
    int sAcc ;
    int cAcc ;

    
    /**
     * This uses gSpeed, not speed, divided by HUNDRED_D in double precision before narrowing to
     * float.
     */
    public float getSpeed() {
	return (float)(gSpeed/HUNDRED_D);
    }
    
    /**
     * heading is divided by HUNDRED_THOUSAND_D as a double, then narrowed to float.
     */
    public float getHeading() {
	return (float)(heading/HUNDRED_THOUSAND_D);
    }

    public String toString() {
        return "UBLOXMessageNAVVELNED("+
            idsToString() +
          ", iTOW=" + iTOW    +
          ", velN=" + velN    +
          ", velE=" + velE    +
          ", velD=" + velD    +
          ", speed=" + speed    +
          ", gSpeed=" + gSpeed    +
          ", heading=" + heading    +
          ", sAcc=" + sAcc    +
          ", cAcc=" + cAcc    +
            ")";
    }

    
    public UBLOXMessageNAVVELNED(byte[] b) {
        super(b);
        
	logger.assert_true(classId == NAV && messageId == VELNED, "Programmer Error: wrong class or message ID.");

        // Nine 4-byte reads after the 4-byte frame header must end exactly at offset 40.
        int offs = 4;
        iTOW    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
        velN    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
        velE    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
        velD    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
        speed    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
        gSpeed    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
        heading    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
        sAcc    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
        cAcc    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
	

	logger.assert_true(offs == 40, "Programmer Error: incorrect buffer length");

    }

    public int length() {
	return 0;
    }

    public byte[] serialise() {
	return null;
    }
    
    
}
