package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;
import com.tortafen.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Filters out telnet control codes from the given stream.
 */
public class TelnetStripper extends InputStream {
   final Logger logger = Logger.getLogger();

   /**
    * Each input byte yields at most one output value, so an output buffer the same size as the
    * read buffer cannot overflow during one slurp.
    */
   final int BUF_SIZE = 1024;

   /**
    * 0xff is the telnet IAC byte, and 0xfa after it opens a subnegotiation.
    */
   final int 
      DATA_MODE           = 0,
      ESCAPED             = 1,
      AWAITING_ANY_CHAR   = 3,
      SUBOPTION_NEG       = 4,
      WAITING_FOR_F5      = 5;

   void state(int s) {
      logger.debug("TelnetStripper changed from "+state+" to "+s);
      state = s;
   }

   private int state = DATA_MODE;

   final byte[] inbuf  = new byte[BUF_SIZE];
   final int[] output_buffer = new int[BUF_SIZE];
   /**
    * output_level counts the values waiting in output_buffer, and op is the next one to hand out;
    * 0 <= op <= output_level holds between calls.
    */
   int output_level = 0, op = 0;

   InputStream istream;

   public TelnetStripper(InputStream is) {
      this.istream = is;
   }

   /**
    * Called only once op has caught up with output_level, because insert appends without checking
    * the buffer end. At end of stream n is -1 and nothing is inserted.
    */
   int slurp() throws IOException {
      int n = istream.read(inbuf, 0, BUF_SIZE);
      for (int i=0; i<n; i++)
         insert( Twiddling.byteToUnsignedInt(inbuf[i]) );
      return n;
   }

   /**
    * c is unsigned (0 to 255), so comparing it with 0xff works.
    */
   void insert(int c) {
      switch (state) {
         case DATA_MODE:
            if (c == 0xff)
               state(ESCAPED);
            else 
               output_buffer[output_level++] = c;
         break;

         case ESCAPED:
            // A doubled 0xff, or 0xff then 0xf5, passes the second byte through as data.
            if (c == 0xff || c == 0xf5) {
               output_buffer[output_level++] = c;
               state(DATA_MODE);
            } else if (c == 0xfa) {
               state(SUBOPTION_NEG);
            } else if (c >= 0xfb && c <= 0xfe) {
               // WILL, WONT, DO and DONT take one more byte, the option, and that byte is dropped
               // too.
               state(AWAITING_ANY_CHAR);
            } else {
               // Any other command is the one byte after 0xff.
               state(DATA_MODE);
            }
         break;

         case AWAITING_ANY_CHAR:
            state(DATA_MODE);
         break;

         // Everything inside a subnegotiation is dropped until the next 0xff.
         case SUBOPTION_NEG:
            if (c == 0xff) state(WAITING_FOR_F5);
         break;

         // The byte after that 0xff is dropped, and data mode resumes whatever it is.
         case WAITING_FOR_F5:
            if (c == 0xf5) {
               state(DATA_MODE);
            } else {
               state(DATA_MODE);
            }
         break;
      }
   }


   
   public int read() throws IOException {
      logger.debug("Xread called: op == "+op+", ol == "+output_level);
      if (output_level > op) {
         return output_buffer[op++];
      } else {
         // Reset to the buffer start before refilling so insert writes from index 0. A chunk of
         // telnet controls alone yields nothing, so reading goes on until data or end of stream.
         op = output_level = 0;
         while (slurp() > 0 && output_level == 0);
         logger.debug("Xafter slurp: op == "+op+", ol == "+output_level);
         if (output_level > op) {
            return output_buffer[op++];
         } else {
            return -1;
         }
      }
   }

   /**
    * Narrows each value back to a byte; 255 becomes (byte)-1, the same bit pattern that was read.
    */
   private void arraycopyI2B(int[] src, int srcPos, byte[] dest, int destPos, int num) {
      for (int i=0; i<num; i++)
         dest[destPos+i] = (byte)src[srcPos+i];
   }

   public int read(byte[] buf, int st, int num) throws IOException {
      logger.debug("read called: op == "+op+", ol == "+output_level);
      // A refill happens only once the buffer is empty, so a call may return fewer than num bytes;
      // with 3 buffered and num 10 it returns 3.
      if (output_level >= (op + num)) {
         logger.debug("arraycopy("+output_buffer+","+op+","+buf+","+st+","+num+")");
         arraycopyI2B(output_buffer, op, buf, st, num);
         op += num;
         return num;
      } else if (output_level > op) {
         int   num_ = output_level - op; // there are less than num bytes left
         logger.assert_true(num_ < num, "num_ >= num");
         logger.assert_true(num_ > 0, "num_ <= 0");
         logger.debug("arraycopy2("+output_buffer+","+op+","+buf+","+st+","+num_+")");
         arraycopyI2B(output_buffer, op, buf, st, num_);
         op += num_;
         return num_;
      } else {
         op = output_level = 0;
         int n = slurp();
         logger.debug("after slurp: op == "+op+", ol == "+output_level);
         if (output_level >= (op+num)) {
            logger.debug("arraycopy2("+output_buffer+","+op+","+buf+","+st+","+num+")");
            arraycopyI2B(output_buffer, op, buf, st, num);
            op += num;
            return num;
         } else if (output_level > op) {
            int   num_ = output_level - op; // there are less than num bytes left
            logger.assert_true(num_ < num, "num_ >= num");
            logger.assert_true(num_ > 0, "num_ <= 0");
            logger.debug("arraycopy3("+output_buffer+","+op+","+buf+","+st+","+num_+")");
            arraycopyI2B(output_buffer, op, buf, st, num_);
            op += num_;
            return num_;
         } else {
            // Only end of stream is -1; a chunk of telnet controls alone gives 0 bytes.
            return n < 0 ? -1 : 0;
         }
      }
   }

   public void close() throws IOException {
      istream.close();
   }
}
