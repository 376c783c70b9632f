/*
 * Holds one 40-byte position report with opcode 0x14 and converts it to and from its little-endian
 * wire form. The byte-array constructor reads the fields at fixed offsets and rejects the record
 * if its trailing two-byte check value differs from FCS.fcsCalc over the first 38 bytes.
 * serialise14 writes the same fields in the same order and appends a freshly computed check value,
 * while the other constructors and the setters fill fields in between.
 */
package com.tortafen.protocol;

import com.tortafen.bit.FCS;
import com.tortafen.bit.Twiddling;
import com.tortafen.logging.Logger;

public class AVLMessage14 extends AVLMessage implements AVL  {
	private Logger logger = Logger.getLogger();
	public String className() { return "AVLMessage14"; }

	public final static byte TYPE14 = (byte) 0x14;

	public final static int DOING_POSITION_FIXES	= 0x00000000;
	public final static int NO_GPS_TIME				= 0x00000001;
	public final static int NO_USABLE_SATELLITES	= 0x00000008;
	public final static int ONLY_THREE_USABLE_SATELLITES= 0x0000000B;

	/**
	 * 1 opcode + 2 seq + 4 tom + 4 tof + 6 floats of 4 + 3 single bytes + 2 check = 40.
	 */
	public final static int LENGTH = 40;

	/**
	 * Defaults to TYPE14; the byte-array constructor overwrites it with buf[0], and serialise14
	 * writes this field, not the constant.
	 */
	byte opcode=TYPE14;
	short seq;
	
	int tom;	// Time of message
	int tof;	// Time of fix (if available, else zero)
	float lat;
	float lng;
	float alt;
	float speed;
	float heading;
	float pdop;
	byte health;
	byte reason;
	byte inputs;
	/**
	 * Only the parsing constructor sets this; serialise14 computes a new check value and never
	 * reads it.
	 */
	short fcs;

	/**
	 * Sets every field except fcs, which stays zero because the check value is only produced when
	 * serialise14 runs.
	 */
	public AVLMessage14(short seq, int tom, int tof, float lat, float lng,
			float alt, float speed, float heading, float pdop, byte health,
			byte reason, byte inputs) {
		super();
		this.seq = seq;
		this.tom = tom;
		this.tof = tof;
		this.lat = lat;
		this.lng = lng;
		this.alt = alt;
		this.speed = speed;
		this.heading = heading;
		this.pdop = pdop;
		this.health = health;
		this.reason = reason;
		this.inputs = inputs;
	}

	protected AVLMessage14() {
		super();
	}
	
	public AVLMessage14(short seq) {
		this.seq = seq;
	}
	
	/**
	 * Reads from index 0 of buf, so buf must hold at least LENGTH bytes: seq at 1, tom at 3, tof
	 * at 7, six floats from 11 to 34, health 35, reason 36, inputs 37, check 38.
	 */
	public AVLMessage14(byte[] buf) throws MalformedPacketException {
		int p;
		p=0;
		opcode = buf[p]; p++;
		logger.assert_true( opcode == TYPE14, "Programmer Error: wrong class or message ID, 3F expected.");
		seq = Twiddling.bytesIntoShortLE(buf, p); p=p+2;
		tom = Twiddling.bytesIntoIntLE(buf, p); p=p+4;
		tof = Twiddling.bytesIntoIntLE(buf, p); p=p+4;
		lat = Twiddling.bytesIntoFloatLE(buf, p); p=p+4;
		lng = Twiddling.bytesIntoFloatLE(buf, p); p=p+4;
		alt = Twiddling.bytesIntoFloatLE(buf, p); p=p+4;
		speed = Twiddling.bytesIntoFloatLE(buf, p); p=p+4;
		heading = Twiddling.bytesIntoFloatLE(buf, p); p=p+4;
		pdop = Twiddling.bytesIntoFloatLE(buf, p); p=p+4;
		health = buf[p]; p++;
		reason = buf[p]; p++;
		inputs = buf[p]; p++;
		fcs =  Twiddling.bytesIntoShortLE(buf, p); p=p+2;
		// A mismatch throws before the constructor finishes, so a damaged record never yields an
		// object.
		if (fcs != FCS.fcsCalc(buf, LENGTH-2))
			throw new MalformedPacketException();
		
		logger.assert_true( p==LENGTH, "Programmer Error: incorrect final offset count");
	}

	public byte[] serialise14() {
		int p;
		byte[] buf = new byte[LENGTH];
		p=0;
		buf[p] = opcode; p++;
		Twiddling.shortIntoBytesLE(buf, p, seq); p=p+2;
		Twiddling.intIntoBytesLE(buf, p, tom); p=p+4;
		Twiddling.intIntoBytesLE(buf, p, tof); p=p+4;
		Twiddling.floatIntoBytesLE(buf, p, lat); p=p+4;
		Twiddling.floatIntoBytesLE(buf, p, lng); p=p+4;
		Twiddling.floatIntoBytesLE(buf, p, alt); p=p+4;
		Twiddling.floatIntoBytesLE(buf, p, speed); p=p+4;
		Twiddling.floatIntoBytesLE(buf, p, heading); p=p+4;
		Twiddling.floatIntoBytesLE(buf, p, pdop); p=p+4;
		buf[p] = health; p++;
		buf[p] = reason; p++;
		buf[p] = inputs; p++;
		// p is now 38, exactly the bytes the check value must cover.
		logger.assert_true( p==LENGTH-2, "Programmer Error: incorrect offset count");
		// Computed last because it covers every byte written before it; a field changed afterwards
		// needs a new call to serialise14.
		Twiddling.shortIntoBytesLE(buf, p, FCS.fcsCalc(buf, p)); p=p+2;
		logger.assert_true( p==LENGTH, "Programmer Error: incorrect final offset count");
		return buf;
	}

	
	public void setSeq(short seq) {
		this.seq = seq;
	}
	public short getSeq() {
		return seq;
	}
	public void setTom(int tom) {
		this.tom = tom;
	}
	public int getTom() {
		return tom;
	}
	public void setTof(int tof) {
		this.tof = tof;
	}
	public int getTof() {
		return tof;
	}
	public void setLat(float lat) {
		this.lat = lat;
	}
	public float getLat() {
		return lat;
	}
	public void setLng(float lng) {
		this.lng = lng;
	}
	public float getLng() {
		return lng;
	}
	public void setAlt(float alt) {
		this.alt = alt;
	}
	public float getAlt() {
		return alt;
	}
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	public float getSpeed() {
		return speed;
	}
	public void setHeading(float heading) {
		this.heading = heading;
	}
	public float getHeading() {
		return heading;
	}
	public void setPdop(float pdop) {
		this.pdop = pdop;
	}
	public float getPdop() {
		return pdop;
	}
	public void setHealth(byte health) {
		this.health = health;
	}
	public byte getHealth() {
		return health;
	}
	public void setReason(byte reason) {
		this.reason = reason;
	}
	public byte getReason() {
		return reason;
	}
	public void setInputs(byte inputs) {
		this.inputs = inputs;
	}
	public byte getInputs() {
		return inputs;
	}

	public String toString() {
		return toString14();
	}
	
	/**
	 * Prints fields in wire order without opcode or check value; bytes print as signed numbers, so
	 * a health byte of 0xFF shows as -1.
	 */
	public String toString14() {
		return new StringBuffer()
			.append("AVLMessage14(")
			.append("seq: ").append(seq)
			.append(", tom: ").append(tom)
			.append(", tof: ").append(tof)
			.append(", lat: ").append(lat)
			.append(", lng: ").append(lng)
			.append(", alt: ").append(alt)
			.append(", speed: ").append(speed)
			.append(", heading: ").append(heading)
			.append(", pdop: ").append(pdop)
			.append(", health: ").append(health)
			.append(", reason: ").append(reason)
			.append(", inputs: ").append(inputs)
			.append(")")
			.toString();
	}
}
