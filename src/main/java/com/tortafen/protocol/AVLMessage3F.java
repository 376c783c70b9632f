/*
 * Encodes and decodes the fixed six-byte AVL message 0x3F, which is laid out as opcode, direction
 * (PING 0x00 or REPLY 0x01), a little-endian seq and a little-endian fcs. The byte-array
 * constructor checks the size, reads the fields in wire order, asserts the opcode and rejects the
 * packet when the fcs does not match the first four bytes. serialise writes the same layout back
 * and stores the fcs it computes.
 */
package com.tortafen.protocol;

import com.tortafen.bit.FCS;
import com.tortafen.bit.Twiddling;
import com.tortafen.logging.Logger;

/** AVLMessage3F
<P>AVL Message 0x3F</P>
<P>Its direction is either REPLY 0x01 or PING 0x00.</P>
*/

public class AVLMessage3F extends AVLMessage implements AVL  {
  private Logger logger = Logger.getLogger();
  
  public String className() { return "AVLMessage3F"; }

  /** PING
  <P>Direction value for a ping.</P>
  */
  public static final byte PING = (byte)0x00;
  /** REPLY
  <P>Direction value for a reply.</P>
  */
  public static final byte REPLY = (byte)0x01;
  /** TYPE3F
  <P>AVLMessage3F</P>
  */
  public static final byte TYPE3F = (byte)0x3F;

  /** LENGTH
  <P>The length of these PMesg types</P>
  */
  public static final int LENGTH = 
    Twiddling.SIZE_OF_BYTE + // opcode
    Twiddling.SIZE_OF_BYTE + // type
    Twiddling.SIZE_OF_SHORT + // seq
    Twiddling.SIZE_OF_SHORT; // fcs

  byte opcode = TYPE3F; // 0x3F
  byte direction;
  short seq;
  short fcs;
  
  /**
   * Any byte is accepted as direction; only PING and REPLY are defined.
   */
  public AVLMessage3F(   
                            byte direction,
                            short seq ) {
    this.direction = direction;
    this.seq = seq;
  }
  
  /** AVLMessage3F
  <P>Used to read in a byte-encoded version of the message.</P>
  */
  public AVLMessage3F( byte[] bytes ) 
    throws MalformedPacketException {
    // Bytes beyond LENGTH are ignored; only a short array is rejected.
    if( bytes.length < LENGTH ) {
      throw new MalformedPacketException();
    }
    int offset = 0;
    opcode = bytes[offset];
    offset++;
    direction = bytes[offset];
    offset++;
    seq = Twiddling.bytesIntoShortLE( bytes, offset );
    offset += Twiddling.SIZE_OF_SHORT;
    
    logger.assert_true( opcode == AVLMessage3F.TYPE3F,
      "Programmer Error: wrong class or message ID, 3F expected." );
    
    logger.assert_true( offset == LENGTH - 
      Twiddling.SIZE_OF_SHORT, // fcs
      		"Programmer Error: incorrect buffer length" );

		logger.assert_true( offset == LENGTH - Twiddling.SIZE_OF_SHORT,
      "Programmer Error: incorrect offset count" );
      
    // The fcs occupies bytes 4 and 5 and is checked against the checksum of bytes 0 to 3.
    fcs = Twiddling.bytesIntoShortLE( bytes, offset );
    offset += Twiddling.SIZE_OF_SHORT;
    if( fcs != FCS.fcsCalc( bytes, LENGTH - Twiddling.SIZE_OF_SHORT ) ) {
      throw new MalformedPacketException();
    }
    logger.assert_true( offset == LENGTH,
      "Programmer Error: incorrect final offset count" );
  }

  public byte[] serialise() {
    byte buf[] = new byte[LENGTH];
    int offset = 0;
    buf[offset] = opcode;
    offset++;
    buf[offset] = direction;
    offset++;
    Twiddling.shortIntoBytesLE( buf, offset, seq );
    offset += Twiddling.SIZE_OF_SHORT;
    
    logger.assert_true( offset == LENGTH - Twiddling.SIZE_OF_SHORT,
      "Programmer Error: incorrect offset count" );
      
    // The computed fcs is also kept in the field, so after serialise the object holds the value it
    // sent.
    fcs = FCS.fcsCalc( buf, LENGTH - Twiddling.SIZE_OF_SHORT );
    Twiddling.shortIntoBytesLE( buf, offset, fcs );
    offset += Twiddling.SIZE_OF_SHORT;
    
    logger.assert_true( offset == LENGTH,
      "Programmer Error: incorrect final offset count" );
    return buf;
  }

  public void setSeq( short seq ) {
    this.seq = seq;
  }

  public short getSeq() {
    return this.seq;
  }
  
  public String toString() {
    return ( "AVLMessage3F(direction: " + direction +
             ", seq: " + seq + ")" );
  }
  
  public void setDirection( byte direction ) {
    this.direction = direction;
  }

  public byte getDirection() {
    return this.direction;
  }
}
