/*
 * Base for UBX messages held as a byte array whose first two bytes are the class id and message
 * id. The byte-array constructor reads those two ids. bytesToMessage switches on the same two
 * bytes to build a concrete subclass, and returns null for any pair that has no subclass.
 * idsToString names a pair for logs and text. Subclasses supply length and serialise, and use the
 * shared constants here to scale fixed-point fields into units.
 */
package com.tortafen.protocol;

import com.tortafen.logging.Logger;

public abstract class UBLOXMessage extends Message {
   static final Logger logger = Logger.getLogger();

   public     String className()           { return "UBLOXMessage"; }

   public static final double DEGREES_180_D = 180.0;
   public static final double TEN_MILLION_D  = 10000000.0;
   public static final double MMS_IN_METRE_D = 1000.0;
   public static final int    TEN_THOUSAND_I = 10000;
   public static final double HUNDRED_THOUSAND_D = 100000.0;
   public static final double HUNDRED_D = 100.0;
   
   /**
    * Class ids and message ids share one list but are only matched in their own role, so MSG and
    * NAV can both be 0x01 without clashing; a message id only has meaning once the class id is
    * known.
    */
   public static final byte
      NAV    = 0x01,
      RXM    = 0x02,
      INF    = 0x04,
      ACK    = 0x05,
      CFG    = 0x06,
      AID    = 0x08,
      MON    = 0x0a,
      TIM    = 0x0d,

	MSG    = 0x01, 
	POSLLH = 0x02, 
	STATUS = 0x03, 
	DOP    = 0x04, 
   HW     = 0x09,
   VELNED = 0x12,
   ANT    = 0x13,
   TIMEGPS= 0x20,
   SVINFO = 0x30
   ;
   
   /**
    * These stay 0 until a constructor sets them; subclasses that build from fields assign them
    * directly.
    */
   byte classId; 
   byte messageId;
   
   /**
    * This is set only by the byte-array constructor, so messages built from fields, and CFGANT's
    * byte constructor, which does not call it, leave it null.
    */
   byte[] data;
   
   public abstract   int length();
   public abstract   byte[] serialise();

   public UBLOXMessage() { }

   /**
    * Keeps the caller's array reference; data must hold at least two bytes, or indexing throws
    * ArrayIndexOutOfBoundsException.
    */
   public UBLOXMessage(byte[] data) {
      this.data = data;
      this.classId   = this.data[0];
      this.messageId = this.data[1];
   }

   /**
    * Unnamed message ids fall back to the bare class name, and unknown classes give UNKNOWN; for
    * example (0x06, 0x13) gives CFG-ANT and (0x06, 0x08) gives CFG.
    */
   public static String idsToString(byte classId, byte messageId) {
      if (classId == NAV) {
         if (messageId == POSLLH)      return "NAV-POSLLH";
         if (messageId == VELNED)      return "NAV-VELNED";
         if (messageId == TIMEGPS)     return "NAV-TIMEGPS";
         if (messageId == STATUS)      return "NAV-STATUS";
         if (messageId == DOP)         return "NAV-DOP";
         if (messageId == SVINFO)      return "NAV-SVINFO";
         return "NAV";
      } else if (classId == RXM) {
         return "RXM";
      } else if (classId == INF) {
         return "INF";
      } else if (classId == ACK) {
         return "ACK";
      } else if (classId == CFG) {
         if (messageId == MSG) return "CFG-MSG";
         if (messageId == ANT) return "CFG-ANT";
         return "CFG";
      } else if (classId == AID) {
         return "AID";
      } else if (classId == MON) {
         if (messageId == HW)          return "MON-HW";
         return "MON";
      } else if (classId == TIM) {
         return "TIM";
      } else {
         return "UNKNOWN";
      }
   }

   public String idsToString() {
      return idsToString(classId, messageId);
   }

   /**
    * Callers must handle null for every pair without a subclass, including whole classes such as
    * RXM and ACK. The chosen subclass constructor then parses payload fields from offset 4, after
    * the two ids and bytes 2 and 3.
    */
   public static UBLOXMessage bytesToMessage(byte[] bytes) {
      byte classId   = bytes[0];
      byte messageId = bytes[1];

      if (classId == NAV) {
         if (messageId == POSLLH)      return new UBLOXMessageNAVPOSLLH(bytes);
         if (messageId == VELNED)      return new UBLOXMessageNAVVELNED(bytes);
         if (messageId == TIMEGPS)     return new UBLOXMessageNAVTIMEGPS(bytes);
         if (messageId == STATUS)      return new UBLOXMessageNAVSTATUS(bytes);
         if (messageId == DOP)         return new UBLOXMessageNAVDOP(bytes);
         if (messageId == SVINFO)      return new UBLOXMessageNAVSVINFO(bytes);
         return null;
      } else if (classId == RXM) {
         return null;
      } else if (classId == INF) {
         return null;
      } else if (classId == ACK) {
         return null;
      } else if (classId == CFG) {
         if (messageId == MSG) return new UBLOXMessageCFGMSG(bytes);
         if (messageId == ANT) return new UBLOXMessageCFGANT(bytes);
         return null;
      } else if (classId == AID) {
         return null;
      } else if (classId == MON) {
         if (messageId == HW)          return new UBLOXMessageMONHW(bytes);
         return null;
      } else if (classId == TIM) {
         return null;
      } else {
         return null;
      }
   }
}
