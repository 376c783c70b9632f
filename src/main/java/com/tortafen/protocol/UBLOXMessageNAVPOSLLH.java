/*
 * Decodes NAV-POSLLH as seven little-endian 32-bit ints (iTOW, lon, lat, height, hMSL, hAcc, vAcc)
 * read from offset 4, checking that the cursor ends at 32. The getters turn longitude and latitude
 * into radians and height into metres; hMSL, hAcc and vAcc have no getters.
 */
package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;

public class UBLOXMessageNAVPOSLLH extends UBLOXMessage {
   public     String className()           { return "UBLOXMessageNAVPOSLLH"; }
   
   int iTOW;
   int lon, lat, height;
   int hMSL;
   int hAcc, vAcc;
   
   public UBLOXMessageNAVPOSLLH(int iTOW, int lon, int lat, int height, int hMSL, int hAcc, int vAcc) {
      this.iTOW = iTOW;
      this.lon = lon;
      this.lat = lat;
      this.height = height;
      this.hMSL = hMSL;
      this.hAcc = hAcc;
      this.vAcc = vAcc;
   }

   public UBLOXMessageNAVPOSLLH(byte[] data) {
      super(data);

      logger.assert_true(classId == NAV && messageId == POSLLH, "Programmer Error: wrong class or message ID.");
      int cur = 4;

      iTOW   = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      lon    = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      lat    = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      height = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      hMSL   = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      hAcc   = Twiddling.bytesIntoIntLE(data, cur); cur += 4;
      vAcc   = Twiddling.bytesIntoIntLE(data, cur); cur += 4;

      // 32 = 4 header bytes + 7 ints of 4 bytes each.
      logger.assert_true(cur == 32, "Programmer Error: incorrect buffer length"); // header and checksum are not included in the data
   }

   public int length() { return 0; }
   public byte[] serialise() { return null; }

   // lon/lat are in units of 1e-7 degrees and are returned in radians; height is in mm and returned in metres
   public double getLongitude() { return lon / TEN_MILLION_D / DEGREES_180_D * Math.PI; }
   /**
    * For example, lat 515000000 gives 51.5 degrees, and 51.5 / 180 * pi ≈ 0.8988 radians.
    */
   public double getLatitude()  { return lat / TEN_MILLION_D / DEGREES_180_D * Math.PI; }
   /**
    * Reads height rather than hMSL: 12345 mm gives 12.345 m.
    */
   public double getAltitude()  { return height / MMS_IN_METRE_D; }

   public String toString() {
      return "UBLOXMessageNAVPOSLLH("+idsToString()+", "
         +"iTOW="+iTOW+", "
         +"lon="+lon+", "
         +"lat="+lat+", "
         +"height="+height+", "
         +"hMSL="+hMSL+", "
         +"hAcc="+hAcc+", "
         +"vAcc="+vAcc
         +")";
   }
}
