/*
 * Decodes NAV-DOP: a 4-byte iTOW followed by seven 16-bit dilution values, all read little-endian
 * from offset 4, with a check that the cursor ends at 22. The getters divide each stored value by
 * 100 to give a double. toString prints the raw stored numbers.
 */
package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;

public class UBLOXMessageNAVDOP extends UBLOXMessage {
   public     String className()           { return "UBLOXMessageNAVDOP"; }
   
   int iTOW;
   short gDop;
   short pDop;
   short tDop;
   short vDop;
   short hDop;
   short nDop;
   short eDop;

   public UBLOXMessageNAVDOP(int iTOW, short gDop, short pDop, short tDop, short vDop, short hDop, short nDop, short eDop) {
      this.iTOW = iTOW;
      this.gDop = gDop;
      this.pDop = pDop;
      this.tDop = tDop;
      this.vDop = vDop;
      this.hDop = hDop;
      this.nDop = nDop;
      this.eDop = eDop;
   }

   public UBLOXMessageNAVDOP(byte[] data) {
      super(data);

      // Checks the id bytes read by the superclass constructor against NAV/DOP, the pair that
      // bytesToMessage uses to choose this class.
      logger.assert_true(classId == NAV && messageId == DOP, "Programmer Error: wrong class or message ID.");
      int cur = 4;

      iTOW = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      gDop = Twiddling.bytesIntoShortLE(data, cur); cur += 2;
      pDop = Twiddling.bytesIntoShortLE(data, cur); cur += 2;
      tDop = Twiddling.bytesIntoShortLE(data, cur); cur += 2;
      vDop = Twiddling.bytesIntoShortLE(data, cur); cur += 2;
      hDop = Twiddling.bytesIntoShortLE(data, cur); cur += 2;
      nDop = Twiddling.bytesIntoShortLE(data, cur); cur += 2;
      eDop = Twiddling.bytesIntoShortLE(data, cur); cur += 2;

      // 22 = 4 header bytes + 4 for iTOW + 7 shorts of 2 bytes each.
      logger.assert_true(cur == 22, "Programmer Error: incorrect buffer length"); // header and checksum are not included in the data
   }

   public int length() { return 0; }
   public byte[] serialise() { return null; }

   /**
    * Stored values are hundredths, so 156 gives 1.56. Because the fields are signed shorts, a wire
    * value of 40000 is stored as -25536 and gives -255.36.
    */
   public double getGDop() { return gDop / HUNDRED_D; }
   public double getPDop() { return pDop / HUNDRED_D; }
   public double getTDop() { return tDop / HUNDRED_D; }
   public double getVDop() { return vDop / HUNDRED_D; }
   public double getHDop() { return hDop / HUNDRED_D; }
   public double getNDop() { return nDop / HUNDRED_D; }
   public double getEDop() { return eDop / HUNDRED_D; }

   public String toString() {
      return "UBLOXMessageNAVDOP("+idsToString()+", "
         +"iTOW = "+iTOW+", "
         +"gDop = "+gDop+", "
         +"pDop = "+pDop+", "
         +"tDop = "+tDop+", "
         +"vDop = "+vDop+", "
         +"hDop = "+hDop+", "
         +"nDop = "+nDop+", "
         +"eDop = "+eDop
         +")";
   }
}
