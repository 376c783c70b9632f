/*
 * Builds the 7-byte CFG-MSG message: a header whose payload length is 3, then the class id,
 * message id and rate to apply.
 */
package com.tortafen.protocol;

public class UBLOXMessageCFGMSG extends UBLOXMessage {
   public     String className()           { return "UBLOXMessageCFGMSG"; }

   private int LENGTH = 7;

   private byte rate_class_id;
   private byte rate_message_id;
   private byte rate;

   public UBLOXMessageCFGMSG(byte rate_class_id, byte rate_message_id, byte rate) {
      classId   = CFG;
      messageId = MSG;
      this.rate_class_id   = rate_class_id;
      this.rate_message_id = rate_message_id;
      this.rate            = rate;
   }

   public UBLOXMessageCFGMSG(byte[] buf) {
   }

   public byte getRateClassId() { return rate_class_id; }
   public byte getRateMessageId() { return rate_message_id; }
   public byte getRate() { return rate; }

   public byte[] serialise() {
      byte buffer[] = new byte[LENGTH];
      buffer[0] = classId;
      buffer[1] = messageId;
      // A length of 3 covers the three rate bytes that follow, so the high length byte stays 0.
      buffer[2] = 3;
      buffer[3] = 0;

      buffer[4] = rate_class_id;
      buffer[5] = rate_message_id;
      buffer[6] = rate;

      return buffer;
   }

   public int length() {
      return LENGTH;
   }
}
