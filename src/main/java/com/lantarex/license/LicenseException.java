package com.lantarex.license;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Exception thrown when an invalid license file or license content
 * is found.
 */

public class LicenseException extends Exception
{
    /* Error messages. */
    public static final String ERR_MISSING_HEADER_END = decodeString(0, 163);
    public static final String ERR_UNEXPECTED_EOF_BODY = decodeString(1, 107);
    public static final String ERR_UNSUPPORTED_KEY = decodeString(2, 133);
    public static final String ERR_BAD_VERSION = decodeString(3, 111);
    public static final String ERR_BAD_FRAME = decodeString(4, 109);
    public static final String ERR_BAD_SIGNATURE = decodeString(5, 94);
    public static final String ERR_UNKNOWN_FEATURE = decodeString(6, 216);
    public static final String ERR_TRUNCATED_FRAME = decodeString(7, 29);
    public static final String ERR_TRAILING_DATA = decodeString(8, 45);

    /**
     * Frame header supplied by the thrower; null when the message-only constructor is used.
     */
    private ProductHeader context = null;


    /**
     * Creates an exception with no context and a given string message.
     *
     * @param message The string message for the exception.
     */

    public LicenseException(String message)
    {
        this(message, null);
    }

    /**
     * Creates an exception with a given context and a given string message.
     *
     * @param message The string message for the exception.
     * @param context The context (frame header) for the exception.
     */

    public LicenseException(String message, ProductHeader context)
    {
        super(message);
        this.context = context;
    }

    /**
     * Rebuilds a message from table index (0 to 8) and offset. Codes are taken in ascending order,
     * each is XORed with the offset and complemented, and its low eight bits form one UTF-8 byte.
     * The order of numbers within a table does not matter.
     */
    private static String decodeString(int index, int offset)
    {
        // The tables are rebuilt on every call, so the in-place sort below never affects a later
        // call.
        int[][] codes = new int[9][];
        codes[0] = new int [] { 1148,530,4654,5427,2873,1589,3901,4409,1855,3380,819,5673,6200,4152,5178,2607,4988,1328,3641,2105,2354,5938,3196};
        codes[1] = new int [] { 2791,2554,5857,4320,4593,3835,3057,4091,4838,1204,1019,5362,6138,730,1528,5627,3570,1789,3252,5044,6384,2039,2289};
        codes[2] = new int [] { 1055,4373,1546,4954,1282,7694,3162,5395,8725,7451,2591,2318,5919,6409,4636,3870,9236,559,8975,1823,2846,5657,7002,5142,2073,3604,6164,4186,788,8476,7198,7963,8282,9502,6687,3359};
        codes[3] = new int [] { 3298,4095,2292,1254,729,1521,3061,2480,1022,2790,1788,3555,4350,2041,3833};
        codes[4] = new int [] { 1523,1020,5350,4854,4343,3313,5107,2294,1790,731,3067,3836,4065,2482,5619,2814,1252,3575,2043,4530};
        codes[5] = new int [] { 3524,1239,2433,1472,2757,3285,1741,744,2245,3008,1992,975};
        codes[6] = new int [] { 1608,1872,3142,1353,626,2882,3666,3411,2121,4718,2625,4359,4963,2311,3925,841,4162,1100};
        codes[7] = new int [] { 5767,5006,1937,5526,3467,4495,2699,686,5255,3969,1676,4754,3266,4237,2961,1415,2183,1153,907,2498,3724};
        codes[8] = new int [] { 9139,6567,1724,2546,8690,1953,5543,4850,2231,7351,8371,6075,5282,7594,6817,1201,5025,9651,1463,9382,955,3260,4027,8886,7154,7846,6333,2737,8096,5792,670,4284,3763,3005,3494,4513};
        byte deco[] = new byte[codes[index].length];

        Arrays.sort(codes[index]);

        for (int i = 0; i < deco.length; i++)
        {
            deco[i] = (byte) ~(codes[index][i]^offset);
        }

        // Every Java platform must support UTF-8, so the empty-string fallback is not reached in
        // practice.
        try
        {
            return new String(deco, "UTF-8");
        }
        catch (UnsupportedEncodingException grr)
        {
        }
        return "";
    }
}
