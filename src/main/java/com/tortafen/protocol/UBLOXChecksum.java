/*
 * Adds the first num bytes into two wrapping 8-bit sums, ck_b adding each new ck_a; bytes 1,2 give
 * 3 and 4.
 */
package com.tortafen.protocol;

public class UBLOXChecksum {
   private byte ck_a = 0x00;
   private byte ck_b = 0x00;

   public UBLOXChecksum(int num, byte[] buf) {
      for (int i=0; i<num; i++) {
         ck_a = (byte)(ck_a + buf[i]);
         ck_b = (byte)(ck_b + ck_a);
      }
   }

   public byte getCK_A() { return ck_a; }
   public byte getCK_B() { return ck_b; }
}
