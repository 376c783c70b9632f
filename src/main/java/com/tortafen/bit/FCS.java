package com.tortafen.bit;

public class FCS {

    /**
     * Calculates the 16 bit frame check sequence over a byte stream using
     * the mtab lookup table. The result is complemented before it is
     * returned.
     *
     * @param cp
     *      input bytes, starting with 0 index.
     * @param len
     *      length of bytes that are to be CRC'd.
     * @return
     *      the CRC
     */

    public static short fcsCalc(byte[] cp, int len)
    {
        short fcs;
        fcs = Twiddling.unsignedIntToShort(0xffff);

        int count = len;
        int byteIndex = 0;
    
        while (count-- != 0) {
            int mtabIndex = Twiddling.byteToUnsignedInt(cp[byteIndex]) ^
                Twiddling.shortToUnsignedInt(fcs) >>> 8;
            
            short mtabEntry = mtab[mtabIndex];
            
            fcs = (short) ((fcs << 8) ^
                    (mtabEntry  & Twiddling.unsignedIntToShort(0xff00)) |
                    (mtabEntry &      0x00ff));
            byteIndex++;
        }
        
        return (short) (fcs ^ Twiddling.unsignedIntToShort(0xffff)); /* complement */
    }

    /** Lookup table length. */
    static final int MTAB_LENGTH = 256;
    /** The initializer for the table itself. These are integers with high bits
     * set that must be masked off explicitly.
     */
    static final int[] mtabInts = new int [] {
        0, 49600, 33217, 16385, 451, 49155, 32770, 16834, 454, 49158, 32775, 16839, 5, 49605,
        33220, 16388, 460, 49164, 32781, 16845, 15, 49615, 33230, 16398, 10, 49610, 33227, 16395, 457, 49161, 32776,
        16840, 472, 49176, 32793, 16857, 27, 49627, 33242, 16410, 30, 49630, 33247, 16415, 477, 49181, 32796, 16860,
        20, 49620, 33237, 16405, 471, 49175, 32790, 16854, 466, 49170, 32787, 16851, 17, 49617, 33232, 16400, 496,
        49200, 32817, 16881, 51, 49651, 33266, 16434, 54, 49654, 33271, 16439, 501, 49205, 32820, 16884, 60, 49660,
        33277, 16445, 511, 49215, 32830, 16894, 506, 49210, 32827, 16891, 57, 49657, 33272, 16440, 40, 49640, 33257,
        16425, 491, 49195, 32810, 16874, 494, 49198, 32815, 16879, 45, 49645, 33260, 16428, 484, 49188, 32805,
        16869, 39, 49639, 33254, 16422, 34, 49634, 33251, 16419, 481, 49185, 32800, 16864, 416, 49248, 32865, 16801,
        99, 49571, 33186, 16482, 102, 49574, 33191, 16487, 421, 49253, 32868, 16804, 108, 49580, 33197, 16493, 431,
        49263, 32878, 16814, 426, 49258, 32875, 16811, 105, 49577, 33192, 16488, 120, 49592, 33209, 16505, 443,
        49275, 32890, 16826, 446, 49278, 32895, 16831, 125, 49597, 33212, 16508, 436, 49268, 32885, 16821, 119,
        49591, 33206, 16502, 114, 49586, 33203, 16499, 433, 49265, 32880, 16816, 80, 49552, 33169, 16465, 403,
        49235, 32850, 16786, 406, 49238, 32855, 16791, 85, 49557, 33172, 16468, 412, 49244, 32861, 16797, 95, 49567,
        33182, 16478, 90, 49562, 33179, 16475, 409, 49241, 32856, 16792, 392, 49224, 32841, 16777, 75, 49547, 33162,
        16458, 78, 49550, 33167, 16463, 397, 49229, 32844, 16780, 68, 49540, 33157, 16453, 391, 49223, 32838, 16774,
        386, 49218, 32835, 16771, 65, 49537, 33152, 16448
    };

    /** The lookup table as signed shorts. */
    static final short[] mtab = new short [MTAB_LENGTH];

    /**
     * Initializer for the mtab short[]. mtabInts[] must first be initialized.
     */
    static {
        int i;
        for (i = 0; i < MTAB_LENGTH; i++) {
            mtab[i] = Twiddling.unsignedIntToShort(mtabInts[i]);
        }
    }
}
