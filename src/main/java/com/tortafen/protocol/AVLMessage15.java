/*
 * Encodes and decodes AVL message 0x15, a little-endian packet that extends the 0x14 fields with
 * id_types, two analogue inputs, an odometer and up to five optional ID subfields, followed by a
 * two-byte fcs. id_types is the hub of the class: length() sums ID_LEN for each of its low five
 * bits, and both the byte-array constructor and serialise15 use those same bits to decide which
 * subfields are on the wire, always in the order ipv4, imei, imsi, pin, custom. Accessors for the
 * optional fields assert that their bit is enabled, so id_types should be set before they are
 * used.
 */
package com.tortafen.protocol;

import com.tortafen.bit.FCS;
import com.tortafen.bit.Twiddling;
import com.tortafen.logging.Logger;

/** AVLMessage15
<P>AVLMessage15 has type 21 (0x15). It carries the fields of AVLMessage14
plus id_types, two analogue inputs, an odometer and up to 5 optional
ID subfields selected by the bits of id_types.</P>
*/

public class AVLMessage15 extends AVLMessage14  implements AVL  {
  private Logger logger = Logger.getLogger();
  
  public String className() { return "AVLMessage15"; }

  /** TYPE15
  <P>AVL Message 0x15.</P>
  */
  public static final byte TYPE15 = (byte)0x15;
  /** ID_IPV4
  <P>Index corresponding to bit flag in id_types field.</P>
  */
  public static final short ID_IPV4 = 0;
  /** ID_IMEI
  <P>Index corresponding to bit flag in id_types field.</P>
  */
  public static final short ID_IMEI = 1;
  /** ID_IMSI
  <P>Index corresponding to bit flag in id_types field.</P>
  */
  public static final short ID_IMSI = 2;
  /** ID_PIN
  <P>Index corresponding to bit flag in id_types field.</P>
  */
  public static final short ID_PIN = 3;
  /** ID_CUSTOM
  <P>Index corresponding to bit flag in id_types field.</P>
  */
  public static final short ID_CUSTOM = 4;
  /** ID_IPV4_MASK
  <P>Bitmask to check if ipv4 exists id_types field.</P>
  */
  public static final short ID_IPV4_MASK = 1;
  /** ID_IMEI_MASK
  <P>Bitmask to check if imei exists id_types field.</P>
  */
  public static final short ID_IMEI_MASK = 2;
  /** ID_IMSI_MASK
  <P>Bitmask to check if imsi exists id_types field.</P>
  */
  public static final short ID_IMSI_MASK = 4;
  /** ID_PIN_MASK
  <P>Bitmask to check if pin exists id_types field.</P>
  */
  public static final short ID_PIN_MASK = 8;
  /** ID_CUSTOM_MASK
  <P>Bitmask to check if custom exists id_types field.</P>
  */
  public static final short ID_CUSTOM_MASK = 16;
  /** ID_NUM_TYPES
  <P>How many ID types are currently supported.</P>
  */
  public static final int ID_NUM_TYPES = 5;
  /** ID_LEN
  <P>How much space in the buffer do the sub-parts of the
  id types need.</P>
  */
  public static final int[] ID_LEN = { 
    4, 
    8, 
    8, 
    2, 
    8
  };

  /** BASE_LENGTH
  <P>The length of all mandatory parts of 0x15, including the fcs</P>
  */
  public static final int BASE_LENGTH = 50;
  /** MAX_LENGTH
  <P>The maximum length of all parts of 0x15</P>
  */
  public static final int MAX_LENGTH = BASE_LENGTH +
    ID_LEN[ID_IPV4] +
    ID_LEN[ID_IMEI] +
    ID_LEN[ID_IMSI] +
    ID_LEN[ID_PIN] +
    ID_LEN[ID_CUSTOM];

  /**
   * Fixed to 0x15 on construction; only the byte-array constructor overwrites it with the received
   * opcode byte.
   */
  byte opcode = AVLMessage15.TYPE15; // 0x15
  /**
   * Bit i enables the subfield at index i, so each *_MASK equals 1 << index; length() and the
   * parsers ignore bits above bit 4.
   */
  short id_types = 0x00;
  short analogue0 = 0x00;
  short analogue1 = 0x00;
  int odometer = 0x00;
  int ipv4 = 0x00; // Optional when id_types & ID_IPV4_MASK
  long imei = 0x00L; // Optional when id_types & ID_IMEI_MASK
  long imsi = 0x00L; // Optional when id_types & ID_IMSI_MASK
  short pin = 0x0000; // Optional when id_types & ID_PIN_MASK
  long custom = 0x00L; // Optional when id_types & ID_CUSTOM_MASK

  /**
   * antennaStatus and svInfo live only in memory: serialise15 never writes them and the byte-array
   * constructor never reads them, so a decoded message keeps the defaults ("" and null).
   */
  String antennaStatus = "";
	private UBLOXMessageNAVSVINFO svInfo;
  
  /** AVLMessage15
  <P>Sets all fields; optional ID fields not enabled in id_types
  must be passed as 0.</P>
  */
  public AVLMessage15(  				  
				            short id_types,
				            short seq,
				            int tom,
				            int tof,
				            float lat,
				            float lng,
				            float alt,
				            float speed,
				            float heading,
				            float pdop,
				            byte health,
				            byte reason,
				            byte inputs,
				            short analogue0,
				            short analogue1,
				            int odometer,
				            int ipv4,
				            long imei,
				            long imsi,
				            short pin,
				            long custom,
				            String antennaStatus,
				            UBLOXMessageNAVSVINFO svInfo ) {
    super(  seq,
    				tom,
    				tof,
    				lat,
    				lng,
    				alt,
    				speed,
    				heading,
    				pdop,
    				health,
    				reason,
    				inputs );
    
    // id_types has to be stored before the checks below, because each check reads this.id_types to
    // decide whether the matching argument may be non-zero.
    this.id_types = id_types;
    this.analogue0 = analogue0;
    this.analogue1 = analogue1;
    this.odometer = odometer;
    this.antennaStatus = antennaStatus;
    this.svInfo = svInfo;
    // An enabled subfield takes the argument value; a disabled one keeps its default 0 and the
    // argument is only asserted to be 0. For example, id_types = 0x02 stores imei but leaves ipv4
    // at 0.
    if( ( this.id_types & ID_IPV4_MASK ) != 0 ) { 
      this.ipv4 = ipv4;
    }
    else {
      logger.assert_true( ipv4 == 0x00,
        "Programming Error: attempted to set ipv4 when not enabled in id_types." );
    }
    if( ( this.id_types & ID_IMEI_MASK ) != 0 ) { 
      this.imei = imei;
    }
    else {
      logger.assert_true( imei == 0x00L,
        "Programming Error: attempted to set imei when not enabled in id_types." );
    }
    if( ( this.id_types & ID_IMSI_MASK ) != 0 ) { 
      this.imsi = imsi;
    }
    else {
      logger.assert_true( imsi == 0x00,
        "Programming Error: attempted to set imsi when not enabled in id_types." );
    }
    if( ( this.id_types & ID_PIN_MASK ) != 0 ) { 
      this.pin = pin;
    }
    else {
      logger.assert_true( pin == 0x0000,
        "Programming Error: attempted to set pin when not enabled in id_types." );
    }
    if( ( this.id_types & ID_CUSTOM_MASK ) != 0 ) { 
      this.custom = custom;
    }
    else {
      logger.assert_true( custom == 0x00L,
        "Programming Error: attempted to set custom when not enabled in id_types." );
    }
  }

  /** AVLMessage15
  <P>Sets only the fields shared with AVLMessage14.</P>
  */
  public AVLMessage15(  
                            short seq,
                            int tom,
                            int tof,
                            float lat,
                            float lng,
                            float alt,
                            float speed,
                            float heading,
                            float pdop,
                            byte health,
                            byte reason,
                            byte inputs) {
    super(  seq,
            tom,
            tof,
            lat,
            lng,
            alt,
            speed,
            heading,
            pdop,
            health,
            reason,
            inputs );
  }

  /**
   * Builds a message holding only seq; id_types stays 0, so length() is BASE_LENGTH and no
   * optional subfield is serialised.
   */
  public AVLMessage15( short seq ) {
    super( seq );
    this.seq = seq;
  }

  /** AVLMessage15
  <P>Used to read in a byte-encoded version of the message.</P>
  */
  public AVLMessage15( byte[] bytes ) 
    throws MalformedPacketException {
    // Fields are read in the order serialise15 writes them. id_types comes right after the opcode
    // and must be read first, because it decides which ID fields follow and what length() returns
    // for the fcs check below. The opcode is only asserted, so parsing continues on a mismatch.
    // A packet shorter than the length its id_types imply is malformed.
    if( bytes.length < BASE_LENGTH ) {
      // The first check only ensures the mandatory 50 bytes exist; the stricter check against
      // length() has to wait until id_types has been read.
      throw new MalformedPacketException();
    }
    int offset = 0;
    opcode = bytes[offset];
    offset++;
    logger.assert_true( opcode == AVLMessage15.TYPE15,
      "Programmer Error: wrong class or message ID, 0x15 expected." );
    id_types = Twiddling.bytesIntoShortLE( bytes, offset );
    offset += Twiddling.SIZE_OF_SHORT;
    // With id_types = 0x05 (ipv4 and imsi), length() is 50 + 4 + 8 = 62, so a 60-byte array is
    // rejected here before any read can run past its end.
    if( bytes.length < length() ) {
      throw new MalformedPacketException();
    }
    seq = Twiddling.bytesIntoShortLE( bytes, offset );
    offset += Twiddling.SIZE_OF_SHORT;
    tom = Twiddling.bytesIntoIntLE( bytes, offset );
    offset += Twiddling.SIZE_OF_INT;
    tof = Twiddling.bytesIntoIntLE( bytes, offset );
    offset += Twiddling.SIZE_OF_INT;
    lat = Twiddling.bytesIntoFloatLE( bytes, offset );
    offset += Twiddling.SIZE_OF_FLOAT;
    lng = Twiddling.bytesIntoFloatLE( bytes, offset );
    offset += Twiddling.SIZE_OF_FLOAT;
    alt = Twiddling.bytesIntoFloatLE( bytes, offset );
    offset += Twiddling.SIZE_OF_FLOAT;
    speed = Twiddling.bytesIntoFloatLE( bytes, offset );
    offset += Twiddling.SIZE_OF_FLOAT;
    heading = Twiddling.bytesIntoFloatLE( bytes, offset );
    offset += Twiddling.SIZE_OF_FLOAT;
    pdop = Twiddling.bytesIntoFloatLE( bytes, offset );
    offset += Twiddling.SIZE_OF_FLOAT;
    health = bytes[offset];
    offset += Twiddling.SIZE_OF_BYTE;
    reason = bytes[offset];
    offset += Twiddling.SIZE_OF_BYTE;
    inputs = bytes[offset];
    offset += Twiddling.SIZE_OF_BYTE;
    analogue0 = Twiddling.bytesIntoShortLE( bytes, offset );
    offset += Twiddling.SIZE_OF_SHORT;
    analogue1 = Twiddling.bytesIntoShortLE( bytes, offset );
    offset += Twiddling.SIZE_OF_SHORT;
    odometer = Twiddling.bytesIntoIntLE( bytes, offset );
    offset += Twiddling.SIZE_OF_INT;
    // The subfields come in ascending bit order, and offset only advances past enabled ones, so
    // each one starts where the previous enabled one ended.
    if( ( id_types & ID_IPV4_MASK ) != 0 ) {
      ipv4 = Twiddling.bytesIntoIntLE( bytes, offset );
      offset += AVLMessage15.ID_LEN[AVLMessage15.ID_IPV4];
    }
    else {
      // Disabled subfields are set to 0 explicitly, keeping the same invariant the full
      // constructor keeps.
      ipv4 = 0x00;
    }
    if( ( id_types & ID_IMEI_MASK ) != 0 ) {
      imei = Twiddling.bytesIntoLongLE( bytes, offset );
      offset += AVLMessage15.ID_LEN[AVLMessage15.ID_IMEI];
    }
    else {
      imei = 0x00L;
    }
    if( ( id_types & ID_IMSI_MASK ) != 0 ) {
      imsi = Twiddling.bytesIntoLongLE( bytes, offset );
      offset += AVLMessage15.ID_LEN[AVLMessage15.ID_IMSI];
    }
    else {
      imsi = 0x00L;
    }
    if( ( id_types & ID_PIN_MASK ) != 0 ) {
      pin = Twiddling.bytesIntoShortLE( bytes, offset );
      offset += AVLMessage15.ID_LEN[AVLMessage15.ID_PIN];
    }
    else {
      pin = 0;
    }
    if( ( id_types & ID_CUSTOM_MASK ) != 0 ) {
      custom = Twiddling.bytesIntoLongLE( bytes, offset );
      offset += AVLMessage15.ID_LEN[AVLMessage15.ID_CUSTOM];
    }
    else {
      custom = 0x00L;
    }
    // After the optional subfields, offset points at the fcs, which should be exactly length() -
    // 2.
    fcs = Twiddling.bytesIntoShortLE( bytes, offset );
    System.out.println( "0 fcsCalc(" + bytes + ", " + offset + ") == " + fcs );
    offset += Twiddling.SIZE_OF_SHORT;
    // The checksum covers every byte before the fcs, including the opcode and id_types; a mismatch
    // rejects the packet.
    if( fcs != FCS.fcsCalc( bytes, length() - Twiddling.SIZE_OF_SHORT ) ) {
      throw new MalformedPacketException();
    }
    logger.assert_true( offset == length(),
      "Programmer Error: incorrect final offset count, " +
      "offset: " + offset +  ", length(): " + length() );
  }

  /**
   * Returns the total encoded size, fcs included. For id_types = 0x1F it is 50 + 4 + 8 + 8 + 2 + 8
   * = 80, which equals MAX_LENGTH.
   */
  public int length() {
    int length = BASE_LENGTH;
    for( int i = 0; i < ID_NUM_TYPES; i++ ) {
      // 1 << i matches the mask for index i, so ID_LEN[i] is added only for enabled subfields.
      if( ( id_types & ( 1 << i ) ) != 0 ) {
        length += AVLMessage15.ID_LEN[i];
      }
    }
    return length;
  }

  /**
   * Writes the fields in the same order the byte-array constructor reads them, into a buffer sized
   * by length(); changing id_types between sizing and writing would break the offset assertions.
   */
  public byte[] serialise15() {
    byte buf[] = new byte[length()];
    int offset = 0;
    buf[offset] = opcode;
    offset++;
    Twiddling.shortIntoBytesLE( buf, offset, id_types );
    offset += Twiddling.SIZE_OF_SHORT;
    Twiddling.shortIntoBytesLE( buf, offset, seq );
    offset += Twiddling.SIZE_OF_SHORT;
    Twiddling.intIntoBytesLE( buf, offset, tom );
    offset += Twiddling.SIZE_OF_INT;
    Twiddling.intIntoBytesLE( buf, offset, tof );
    offset += Twiddling.SIZE_OF_INT;
    Twiddling.floatIntoBytesLE( buf, offset, lat );
    offset += Twiddling.SIZE_OF_FLOAT;
    Twiddling.floatIntoBytesLE( buf, offset, lng );
    offset += Twiddling.SIZE_OF_FLOAT;
    Twiddling.floatIntoBytesLE( buf, offset, alt );
    offset += Twiddling.SIZE_OF_FLOAT;
    Twiddling.floatIntoBytesLE( buf, offset, speed );
    offset += Twiddling.SIZE_OF_FLOAT;
    Twiddling.floatIntoBytesLE( buf, offset, heading );
    offset += Twiddling.SIZE_OF_FLOAT;
    Twiddling.floatIntoBytesLE( buf, offset, pdop );
    offset += Twiddling.SIZE_OF_FLOAT;
    buf[offset] = health;
    offset += Twiddling.SIZE_OF_BYTE;
    buf[offset] = reason;
    offset += Twiddling.SIZE_OF_BYTE;
    buf[offset] = inputs;
    offset += Twiddling.SIZE_OF_BYTE;
    
    Twiddling.shortIntoBytesLE( buf, offset, analogue0 );
    offset += Twiddling.SIZE_OF_SHORT;
    Twiddling.shortIntoBytesLE( buf, offset, analogue1 );
    offset += Twiddling.SIZE_OF_SHORT;
    Twiddling.intIntoBytesLE( buf, offset, odometer );
    offset += Twiddling.SIZE_OF_INT;

		// The mandatory fields take 48 bytes, BASE_LENGTH minus the trailing fcs, so optional
		// subfields always start at offset 48.
		logger.assert_true( offset == BASE_LENGTH - Twiddling.SIZE_OF_SHORT,
      "Programmer Error: incorrect base offset count" + 
      "offset: " + offset +
      ", BASE_LENGTH - SIZE_OF_SHORT: " + 
      (BASE_LENGTH - Twiddling.SIZE_OF_SHORT) );
      
    // Only enabled subfields are written, so the layout depends only on id_types and not on
    // whether a stored value is zero.
    if( 0 != ( id_types & ID_IPV4_MASK ) ) {
      Twiddling.intIntoBytesLE( buf, offset, ipv4 );
      offset += AVLMessage15.ID_LEN[AVLMessage15.ID_IPV4];
    }
    if( 0 != ( id_types & ID_IMEI_MASK ) ) {
      Twiddling.longIntoBytesLE( buf, offset, imei );
      offset += AVLMessage15.ID_LEN[AVLMessage15.ID_IMEI];
    }
    if( 0 != ( id_types & ID_IMSI_MASK ) ) {
      Twiddling.longIntoBytesLE( buf, offset, imsi );
      offset += AVLMessage15.ID_LEN[AVLMessage15.ID_IMSI];
    }
    if( 0 != ( id_types & ID_PIN_MASK ) ) {
      Twiddling.shortIntoBytesLE( buf, offset, pin );
      offset += AVLMessage15.ID_LEN[AVLMessage15.ID_PIN];
    }
    if( 0 != ( id_types & ID_CUSTOM_MASK ) ) {
      Twiddling.longIntoBytesLE( buf, offset, custom );
      offset += AVLMessage15.ID_LEN[AVLMessage15.ID_CUSTOM];
    }

    logger.assert_true( offset == length() - Twiddling.SIZE_OF_SHORT,
      "Programmer Error: incorrect offset count" + 
      "offset: " + offset +
      ", length() - SIZE_OF_SHORT: " + 
      (length() - Twiddling.SIZE_OF_SHORT) );
      
    // The fcs is computed over buf[0..offset), which is every byte already written, and stored
    // little-endian in the last two bytes.
    Twiddling.shortIntoBytesLE( buf, offset, FCS.fcsCalc( buf, offset ) );
    offset += Twiddling.SIZE_OF_SHORT;
    logger.assert_true( offset == length(),
      "Programmer Error: incorrect final offset count" );

    return buf;
  }
  
  /**
   * Changing id_types alters length() and the serialised layout, but values stored for subfields
   * that are now disabled stay in their fields.
   */
  public void setIdTypes( short id_types ) {
    this.id_types = id_types;
  }

  public short getIdTypes() {
    return this.id_types;
  }

  public void setAnalogue0( short analogue0 ) {
    this.analogue0 = analogue0;
  }

  public short getAnalogue0() {
    return this.analogue0;
  }

  public void setAnalogue1( short analogue1 ) {
    this.analogue1 = analogue1;
  }

  public short getAnalogue1() {
    return this.analogue1;
  }

  public void setOdometer( int odometer ) {
    this.odometer = odometer;
  }

  public int getOdometer() {
    return this.odometer;
  }

  /**
   * This and the other optional accessors below assert that their bit is set in id_types, so
   * enable the bit with setIdTypes before reading or writing the value.
   */
  public void setIPv4( int ipv4 ) {
    logger.assert_true( ( id_types & ID_IPV4_MASK ) != 0, 
      "Programming Error: ipv4 cannot be accessed without " + 
      "enabling this optional field in id_types." );
    this.ipv4 = ipv4;
  }

  public int getIPv4() {
    logger.assert_true( ( id_types & ID_IPV4_MASK ) != 0, 
      "Programming Error: ipv4 cannot be accessed without " + 
      "enabling this optional field in id_types." );
    return this.ipv4;
  }

  public void setIMEI( long imei ) {
    logger.assert_true( ( id_types & ID_IMEI_MASK ) != 0, 
      "Programming Error: imei cannot be accessed without " + 
      "enabling this optional field in id_types." );
    this.imei = imei;
  }

  public long getIMEI() {
    logger.assert_true( ( id_types & ID_IMEI_MASK ) != 0, 
      "Programming Error: imei cannot be accessed without " + 
      "enabling this optional field in id_types." );
    return this.imei;
  }

  public void setIMSI( long imsi ) {
    logger.assert_true( ( id_types & ID_IMSI_MASK ) != 0, 
      "Programming Error: imsi cannot be accessed without " + 
      "enabling this optional field in id_types." );
    this.imsi = imsi;
  }

  public long getIMSI() {
    logger.assert_true( ( id_types & ID_IMSI_MASK ) != 0, 
      "Programming Error: imsi cannot be accessed without " + 
      "enabling this optional field in id_types." );
    return this.imsi;
  }

  public void setPin( short pin ) {
    logger.assert_true( ( id_types & ID_PIN_MASK ) != 0, 
      "Programming Error: pin cannot be accessed without " + 
      "enabling this optional field in id_types." );
    this.pin = pin;
  }

  /**
   * The short pin is widened to long with its sign kept, so a stored -1 comes back as -1L.
   */
  public long getPIN() {
    logger.assert_true( ( id_types & ID_PIN_MASK ) != 0, 
      "Programming Error: pin cannot be accessed without " + 
      "enabling this optional field in id_types." );
    return this.pin;
  }

  public void setCustom( long custom ) {
    logger.assert_true( ( id_types & ID_CUSTOM_MASK ) != 0, 
      "Programming Error: custom cannot be accessed without " + 
      "enabling this optional field in id_types." );
    this.custom = custom;
  }

  public long getCustom() {
    logger.assert_true( ( id_types & ID_CUSTOM_MASK ) != 0, 
      "Programming Error: custom cannot be accessed without " + 
      "enabling this optional field in id_types." );
    return this.custom;
  }
  
  public String toString() {
    return toString15();
  }
  
  /**
   * Prints every optional field whatever id_types says; disabled ones usually show 0. svInfo is
   * not included.
   */
  public String toString15() {
    return ( "AVLMessage15(id_types: " + id_types +
             ", seq: " + seq +
             ", tom: " + tom +
             ", tof: " + tof +
             ", lat: " + lat +
             ", lng: " + lng +
             ", alt: " + alt +
             ", speed: " + speed +
             ", heading: " + heading +
             ", pdop: " + pdop +
             ", health: " + health +
             ", reason: " + reason +
             ", inputs: " + inputs +
             ", analogue0: " + analogue0 +
             ", analogue1: " + analogue1 +
             ", odometer: " + odometer +
             ", ipv4: " + ipv4 +
             ", imei: " + imei +
             ", imsi: " + imsi +
             ", pin: " + pin +
             ", custom: " + custom + 
             ", antennaStatus: " + antennaStatus + ")" );
  }
  
  public void setAntennaStatus(String antenna) {
  	this.antennaStatus = antenna;
  }
  
  public String getAntennaStatus() {
  	return this.antennaStatus;
  }
  
  /**
   * Returns the object given to the full constructor; the other constructors leave it null.
   */
  public UBLOXMessageNAVSVINFO getSvInfo() {
  	return svInfo;
  }
}
