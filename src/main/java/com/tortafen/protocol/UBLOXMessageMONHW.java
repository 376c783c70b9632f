/*
 * Decodes a MON-HW payload into fields kept in wire order. The byte-array constructor moves a
 * cursor from offset 4, reading ints and shorts little-endian through Twiddling and single bytes
 * directly. It then checks that the cursor ended at 72. The field constructor stores each value
 * exactly as given.
 */
package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;

public class UBLOXMessageMONHW extends UBLOXMessage {
   public     String className()           { return "UBLOXMessageMONHW"; }

   public static final byte ANTENNA_INIT       = 0x00;
   public static final byte ANTENNA_DONT_KNOW  = 0x01;
   public static final byte ANTENNA_OK         = 0x02;
   public static final byte ANTENNA_SHORT      = 0x03;
   public static final byte ANTENNA_OPEN       = 0x04;

   public static final byte ANTENNA_POWER_OFF       = 0x00;
   public static final byte ANTENNA_POWER_ON        = 0x01;
   public static final byte ANTENNA_POWER_DONT_KNOW = 0x02;

   /**
    * Size of the VP block, which is copied out of the payload byte for byte.
    */
   static final int NUMBER_OF_PINS = 25;

   int pinSel;
   int pinBank;
   int pinDir;
   int pinVal;
   short noisePerMS;
   short agcCnt;
   byte aStatus;
   byte aPower;
   byte flags;
   byte res1;
   int usedMask;
   byte[] VP;
   int jamInd;
   byte res2a;
   byte res2b;
   int pinIrq;
   int pullH;
   int pullL;

   /**
    * VP is kept by reference, so later changes to the caller's array show through.
    */
   public UBLOXMessageMONHW(int pinSel, int pinBank, int pinDir, int pinVal, 
         short noisePerMS, short agcCnt, byte aStatus, byte aPower, byte flags, byte res1, 
         int usedMask, byte[] VP, int jamInd, byte res2a, byte res2b, int pinIrq, int pullH, int pullL) {
      this.pinSel = pinSel;
      this.pinBank = pinBank;
      this.pinDir = pinDir;
      this.pinVal = pinVal;
      this.noisePerMS = noisePerMS;
      this.agcCnt = agcCnt;
      this.aStatus = aStatus;
      this.aPower = aPower;
      this.flags = flags;
      this.res1 = res1;
      this.usedMask = usedMask;
      this.VP = VP;
      this.jamInd = jamInd;
      this.res2a = res2a;
      this.res2b = res2b;
      this.pinIrq = pinIrq;
      this.pullH = pullH;
      this.pullL = pullL;
   }

   public UBLOXMessageMONHW(byte[] data) {
      super(data);

      logger.assert_true(classId == MON && messageId == HW, "Programmer Error: wrong class or message ID.");
      // Offset 4 skips the class id, the message id and the two length bytes.
      int cur = 4;

      pinSel = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      pinBank = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      pinDir = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      pinVal = Twiddling.bytesIntoIntLE(data, cur); cur += 4;

      noisePerMS = Twiddling.bytesIntoShortLE(data, cur); cur += 2;
      agcCnt = Twiddling.bytesIntoShortLE(data, cur); cur += 2;
      aStatus = data[cur++];
      aPower = data[cur++];
      flags = data[cur++];
      res1 = data[cur++];

      usedMask = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      // VP gets a fresh array, so it does not share storage with the input buffer.
      VP = new byte[NUMBER_OF_PINS];
      System.arraycopy(data, cur, VP, 0, NUMBER_OF_PINS);

      cur += NUMBER_OF_PINS;
      // jamInd is one signed byte widened to int, so wire values above 0x7f come out negative; for
      // example 0xc8 reads as -56.
      jamInd = data[cur++];

      res2a = data[cur++];
      res2b = data[cur++];

      pinIrq = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      pullH = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      pullL = Twiddling.bytesIntoIntLE(data, cur); cur += 4;

      // 72 = 4 header bytes + 16 for four pin words + 4 for two shorts + 4 single bytes + 4 for
      // usedMask + 25 for VP + 3 single bytes + 12 for three ints.
      logger.assert_true(cur == 72, "Programmer Error: incorrect buffer length"); // header and checksum are not included in the data
   }

   public int length() { return 0; }
   public byte[] serialise() { return null; }

   public String toString() {
      return "UBLOXMessageMONHW("+idsToString()+", "
         +"pinSel = "+pinSel+", "
         +"pinBank = "+pinBank+", "
         +"pinDir = "+pinDir+", "
         +"pinVal = "+pinVal+", "
         +"noisePerMS = "+noisePerMS+", "
         +"agcCnt = "+agcCnt+", "
         +"aStatus = "+aStatus+", "
         +"aPower = "+aPower+", "
         +"flags = "+flags+", "
         +"res1 = "+res1+", "
         +"usedMask = "+usedMask+", "
         +"VP = "+VP+", "
         +"jamInd = "+jamInd+", "
         +"res2a = "+res2a+", "
         +"res2b = "+res2b+", "
         +"pinIrq = "+pinIrq+", "
         +"pullH = "+pullH+", "
         +"pullL = "+pullL
         +")";
   }
}
