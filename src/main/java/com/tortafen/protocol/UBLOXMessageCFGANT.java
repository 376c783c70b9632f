/*
 * Builds and parses CFG-ANT, which carries a 16-bit flags word and a 16-bit pins word. An empty
 * instance serialises to the 4-byte header alone, with length byte 0. A filled instance writes
 * length 4 and adds flags and pins as little-endian shorts at offsets 4 and 6.
 */
package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;

public class UBLOXMessageCFGANT extends UBLOXMessage {
   public     String className()           { return "UBLOXMessageCFGANT"; }

   private int NORMAL_LENGTH = 8;
   private int EMPTY_LENGTH  = 4;

   private boolean empty;
   private short flags;
   private short pins;

   public UBLOXMessageCFGANT() {
      classId   = CFG;
      messageId = ANT;
      empty = true;
   }

   public UBLOXMessageCFGANT(short flags, short pins) {
      classId   = CFG;
      messageId = ANT;
      this.flags = flags;
      this.pins  = pins;
      this.empty = false;
   }

   /**
    * Each true argument adds its own power of two to flags, so preset and svcs alone give 1 + 8 =
    * 9.
    */
   public UBLOXMessageCFGANT(boolean presetBit, boolean pinSwitchBit, boolean pinSenseBit, boolean svcsBit, boolean reconfigBit, short pins) {
      classId   = CFG;
      messageId = ANT;
      this.pins  = pins;
      this.empty = false;
      flags = 0;
      if (presetBit)     flags += 1;
      if (pinSwitchBit)  flags += 2;
      if (pinSenseBit)   flags += 4;
      if (svcsBit)       flags += 8;
      if (reconfigBit)   flags += 16;
   }

   /**
    * Expects exactly 8 bytes: the two ids, the two length bytes, then flags at offset 4 and pins
    * at offset 6, both little-endian.
    */
   public UBLOXMessageCFGANT(byte[] buf) {
      logger.assert_true(buf.length == NORMAL_LENGTH, "Error: Invalid CFGANT length.");
      classId   = CFG;
      messageId = ANT;
      this.empty = false;
      flags = Twiddling.bytesIntoShortLE(buf, 4);
      pins  = Twiddling.bytesIntoShortLE(buf, 6);
   }

   public short getFlags() { return flags; }
   public short getPins() { return pins; }

   public byte[] serialise() {
      byte buffer[] = new byte[length()];
      buffer[0] = classId;
      buffer[1] = messageId;
      // EMPTY_LENGTH also serves as the payload size, since flags and pins take 4 bytes; only the
      // low length byte is set.
      buffer[2] = empty?0:(byte)EMPTY_LENGTH;
      buffer[3] = 0;

      if (!empty) {
         Twiddling.shortIntoBytesLE(buffer, 4, flags);
         Twiddling.shortIntoBytesLE(buffer, 6, pins);
      }

      return buffer;
   }

   public int length() {
      if (empty)
         return EMPTY_LENGTH;
      else
         return NORMAL_LENGTH;
   }

   public String toString() { 
      return "UBLOXMessageCFGANT("+flags+", "+pins+")";
   }
}
