package com.tortafen.bit;

import com.tortafen.logging.Logger;

public class Twiddling
{

    public static Logger logger = Logger.getLogger();

    /** Mask out any-upper bits in an int. */
    private static final int MASK = 255;             // mask out bits 8..31

    /** For BE/LE conversions */
    public static final int BITS_IN_BYTE = 8;

    public static final int SIZE_OF_BYTE = 1;
    public static final int SIZE_OF_SHORT = 2;
    public static final int SIZE_OF_INT = 4;
    public static final int SIZE_OF_LONG = 8;
    public static final int SIZE_OF_FLOAT = 4;
    public static final int SIZE_OF_DOUBLE = 8;

    /** Constants for manipulating nibbles. */
    public static final int HIGH_NIBBLE = 0xf0;
    public static final int LOW_NIBBLE  = 0x0f;

    public static final int SECOND_BYTE_PLACE_VALUE = 256;

    /**
     * Unsigned int to byte.
     *
     * @param unsignedInt
     *            the unsigned int 0..255 gets mapped to -128..127.
     * @return
     *      the byte
     */
    public static byte unsignedIntToByte( int unsignedInt ) {
        if ( unsignedInt < 0 || unsignedInt > 255 ) {
            logger.exit( "Programmer Error: Argument out of range 0..255 inclusive." );
        }
        if ( unsignedInt < 128 ) {
            return (byte) unsignedInt;
        } else {
            return (byte) ( unsignedInt - 256 );
        }
    }

    /**
     * Map -128..127 to 0..255
     *
     * @param b
     *            the byte
     * @return
     *      the int
     */
    public static int byteToUnsignedInt( byte b ) {
        if ( b < 0 ) {
            return b + 256;
        } else {
            return b;
        }
    }

    /**
     * Unsigned int to short.
     *
     * @param unsignedInt
     *            the unsigned int
     * @return
     *      the short
     */
    public static short unsignedIntToShort( int unsignedInt ) {
        if ( unsignedInt < 0 || unsignedInt > 65535 ) {
            logger.exit( "Programmer Error: Argument out of range 0..65535 inclusive." );
        }
        if ( unsignedInt < 32768 ) {
            return (short) unsignedInt;
        } else {
            return (short) ( unsignedInt - 65536 );
        }
    }

    /**
     * Unsigned long to int.
     *
     * @param unsignedLong
     * @return
     */
    public static int unsignedLongToInt( long unsignedLong ) {
        if ( unsignedLong < 0 || unsignedLong > 4294967295L ) {
            logger.exit( "Programmer Error: Argument out of range 0..4294967295 inclusive." );
        }
        if ( unsignedLong < 2147483648L ) {
            return (int) unsignedLong;
        } else {
            return (int) ( unsignedLong - 4294967296L );
        }
    }

    /**
     * Map -32768..32767 to 0..65535
     *
     * @param s
     *            the short
     * @return
     *      the int
     */
    public static int shortToUnsignedInt( short s ) {
        if ( s < 0 ) {
            return s + 65536;
        } else {
            return s;
        }
    }

    /** write a short into an array of bytes in Big Endian order. */
    static public void shortIntoBytesBE( byte[] object, int offset, short item ) {

        int p = shortToUnsignedInt( item );
        int byteIndex;

        for ( byteIndex = 0; byteIndex < SIZE_OF_SHORT; byteIndex++ ) {
            object[byteIndex + offset] = (byte) ( ( p >>> ( ( SIZE_OF_SHORT - 1 - byteIndex ) * BITS_IN_BYTE ) ) & MASK );
        }
    }


    /** write a short into an array of bytes in Little Endian order. */
    static public void shortIntoBytesLE( byte[] object, int offset, short item ) {

        int byteIndex;
        int p = shortToUnsignedInt( item );

        for ( byteIndex = 0; byteIndex < SIZE_OF_SHORT; byteIndex++ ) {
            object[byteIndex + offset] = (byte) ( ( p >>> ( byteIndex * BITS_IN_BYTE ) ) & MASK );
        }
    }


    /** Write an int to an array of bytes in Big Endian order. */
    static public void intIntoBytesBE( byte[] object, int offset, int item ) {
        int byteIndex;

        for ( byteIndex = 0; byteIndex < SIZE_OF_INT; byteIndex++ ) {
            object[byteIndex + offset] = (byte) ( ( item >>> ( ( SIZE_OF_INT - 1 - byteIndex ) * BITS_IN_BYTE ) ) & MASK );
        }
    }

    /** Write an int to an array of bytes in Little Endian order. */
    static public void intIntoBytesLE( byte[] object, int offset, int item ) {
        int byteIndex;

        for ( byteIndex = 0; byteIndex < SIZE_OF_INT; byteIndex++ ) {
            object[byteIndex + offset] = (byte) ( ( item >>> ( byteIndex * BITS_IN_BYTE ) ) & MASK );
        }
    }

    /**
     * Write a long to an array of bytes in Little Endian order.
     *
     * @param object
     *            - the array of bytes.
     * @param offset
     *            - the offset into an array of bytes.
     * @param item
     *            - the long to be written into the array of bytes.
     */
    static public void longIntoBytesLE( byte[] object, int offset, long item ) {
        int byteIndex;

        for ( byteIndex = 0; byteIndex < SIZE_OF_LONG; byteIndex++ ) {
            object[byteIndex + offset] = (byte) ( ( item >>> ( byteIndex * BITS_IN_BYTE ) ) & MASK );
        }
    }


    /** Extract an int from offset in object. Bytes are stored in Little Endian
     * format.
     *
     * @param object
     *      the object
     * @param offset
     *      the offset
     * @return
     *      the int
     */
    static public int bytesIntoIntLE( byte[] object, int offset ) {
        long num = 0L;
        // use long, since int ends up signed.
        int byteIndex;

        for ( byteIndex = 0; byteIndex < SIZE_OF_INT; byteIndex++ ) {
            num += byteToUnsignedInt( object[byteIndex + offset] )
            * ( 1L << ( byteIndex * BITS_IN_BYTE ) );
        }
        return unsignedLongToInt( num );
    }

    /**
     * Read a long of 8 bytes from an array in Little Endian order.
     *
     * @param object
     * @param offset
     * @return
     */
    static public long bytesIntoLongLE( byte[] object, int offset ) {
        logger.assert_true( byteToUnsignedInt( object[ offset + 7 ] ) < 128,
            "Programming Error: Java's long cannot represent numbers >= 2^63" );

        long num = 0L;
        int byteIndex;

        for ( byteIndex = 0; byteIndex < SIZE_OF_LONG; byteIndex++ ) {
            num += byteToUnsignedInt( object[byteIndex + offset] )
            * ( 1L << ( byteIndex * BITS_IN_BYTE ) );
        }
        return num;
    }


    /**
     * Read a short from an array of Bytes in Little Endian order.
     *
     * @param object
     * @param offset
     * @return
     */
    static public short bytesIntoShortLE( byte[] object, int offset ) {
        int num = 0;
        int byteIndex;

        for ( byteIndex = 0; byteIndex < SIZE_OF_SHORT; byteIndex++ ) {
            num += byteToUnsignedInt( object[byteIndex + offset] )
            * ( 1L << ( byteIndex * BITS_IN_BYTE ) );
        }
        return unsignedIntToShort( num );
    }


    /** write a float into an array of bytes in Big Endian order. */
    static public void floatIntoBytesBE( byte[] object, int offset, float item ) {
        intIntoBytesBE( object, offset, Float.floatToIntBits( item ) );
    }


    /** write a float into an array of bytes in Little Endian order. */
    static public void floatIntoBytesLE( byte[] object, int offset, float item ) {
        intIntoBytesLE( object, offset, Float.floatToIntBits( item ) );
    }


    /** Read a float into an array of bytes in Little Endian order. */
    static public float bytesIntoFloatLE( byte[] object, int offset ) {
        return Float.intBitsToFloat( bytesIntoIntLE( object, offset ) );
    }

    /** used to print nibbles in ASCII */
    public static final String[] HEX_DIGITS = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"
    };


    /**
     * Convert len Bytes to a String of Hex characters in
     * Most Significant Byte first Big Endian order.
     * E.g. a = {0xfe, 0x00} becomes "FE00"
     *
     * @param len
     *      Number of bytes to convert
     * @param bytes
     *      Array of bytes to convert to String
     * @return
     *      String containing hex digits of input byte array
     */
    public static String bytesToHexStringBE( int len, byte[] bytes ) {
        int b;
        String result = "";
        for ( int i = 0; i < len; i++ ) {
            b = byteToUnsignedInt( bytes[i] );
            result += HEX_DIGITS[ ( b & HIGH_NIBBLE ) >>> 4 ];
            // careful, ">> 4" treats b as signed MSB 1=-ve
            result += HEX_DIGITS[ b & LOW_NIBBLE ];
        }
        return result;
    }


    /**
     * Convert all of the Bytes to a String of Hex characters
     * in Most Significant Byte first Big Endian order.
     * E.g. a = {0xfe, 0x00} becomes "FE00"
     * @param bytes
     *      Array of bytes to convert to String
     * @return
     *      String containing hex digits of input byte array
     */
    public static String bytesToHexStringBE( byte[] bytes ) {
        return bytesToHexStringBE( bytes.length, bytes );
    }

    /**
     * Converts hex digit (0..'F', 'f') to nibble, e.g. '5' -> 5
     *
     * @param digit
     *            the digit
     * @return
     *      the int
     * @throws Exception
     *      if not a Hex Digit.
     */
    public static int hexDigitToNibble( String digit ) throws Exception {

        String upperDigit = digit.toUpperCase();
        if ( upperDigit.equals( "0" ) ) {
            return 0;
        } else if ( upperDigit.equals( "1" ) ) {
            return 1;
        } else if ( upperDigit.equals( "2" ) ) {
            return 2;
        } else if ( upperDigit.equals( "3" ) ) {
            return 3;
        } else if ( upperDigit.equals( "4" ) ) {
            return 4;
        } else if ( upperDigit.equals( "5" ) ) {
            return 5;
        } else if ( upperDigit.equals( "6" ) ) {
            return 6;
        } else if ( upperDigit.equals( "7" ) ) {
            return 7;
        } else if ( upperDigit.equals( "8" ) ) {
            return 8;
        } else if ( upperDigit.equals( "9" ) ) {
            return 9;
        } else if ( upperDigit.equals( "A" ) ) {
            return 10;
        } else if ( upperDigit.equals( "B" ) ) {
            return 11;
        } else if ( upperDigit.equals( "C" ) ) {
            return 12;
        } else if ( upperDigit.equals( "D" ) ) {
            return 13;
        } else if ( upperDigit.equals( "E" ) ) {
            return 14;
        } else if ( upperDigit.equals( "F" ) ) {
            return 15;
        } else {
            throw new Exception(
                "Invalid hex digit encountered.:"
                + upperDigit
                + ":"
                );
        }
    }

    /**
     * Converts the Hex String of digits as Most Significant Digit First
     * to a byte array, in Most Significant Byte first, BE order.
     * E.g. "FE00" becomes {0xfe, 0x00}
     * @param hex
     *      Hex digit string to convert to bytes, even number of
     *      digits in String (2 digits per byte)
     * @return
     *      Array containing bytes for input hex digits
     */
    public static byte[] hexStringBEToBytes( String hex ) {
        logger.assert_true( hex.length()/2*2 == hex.length(),
        "HexStringBEToBytes: hex must have an even number of characters." );
        int uHighDigit;
        int uLowDigit;
        byte[] bytes = new byte[hex.length()/2];
        try {
            for ( int i = 0; i < hex.length()/2; i++ ) {
                uHighDigit = hexDigitToNibble(hex.substring(2*i, 2*i+1));
                uLowDigit = hexDigitToNibble(hex.substring(2*i+1, 2*i+2));
                bytes[i] = unsignedIntToByte(uLowDigit + (uHighDigit * 16));
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            logger.exit("Twiddling::HexStringBEToBytes - programming error.");
        }
        return bytes;
    }
    /**
     * Converts 2 bytes (array) in Little Endian order to an unsigned
     * short value held in an int.
     *
     * @param bytes
     *      Two unsigned bytes in little endian order
     * @return
     *      Unsigned short value represented by bytes
     */
    public static int LEBytesToUnsignedShortAsInt( byte[] bytes ) {
        logger.assert_true(
            bytes.length == 2,
            "LEBytesToUnsignedShortAsInt only accepts exactly two bytes." );
        return 0
        + byteToUnsignedInt( bytes[ 0 ] ) // low byte first
        + byteToUnsignedInt( bytes[ 1 ] ) * SECOND_BYTE_PLACE_VALUE;
    }
}
