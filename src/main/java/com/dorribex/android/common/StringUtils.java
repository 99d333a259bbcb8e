package com.dorribex.android.common;

import java.nio.charset.Charset;

/** String utilities */
public class StringUtils {

    /**
     * UTF-8 charset.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");


    /**
     * Joins an iterable of items with a separator.
     *
     * @param tokens The input items.
     * @param separator The separator to use between items.
     * @return The input items interleaved by the separator.
     */
    public static <T>
    String join(final Iterable<T> tokens, final String separator) {
        // A null iterable yields an empty string rather than throwing.
        if (tokens == null) {
            return "";
        }
        String separatorUsed = separator;
        // A null separator joins the items with nothing between them.
        if (separatorUsed == null) {
            separatorUsed = "";
        }

        // Starts empty so no separator comes before the first item. Null items are appended as
        // "null". For example, a, b, c joined with "," gives "a,b,c".
        String delimiter = "";
        StringBuilder stringBuilder = new StringBuilder();
        for (T token : tokens) {
            stringBuilder.append(delimiter);
            stringBuilder.append(token);
            delimiter = separatorUsed;
        }
        return stringBuilder.toString();
    }

    /**
     * Convert a hexadecimal string to a binary data
     * @param inputString hexadecimal string
     * @return byte array
     */
    public static byte[] hexToBin(final String inputString) {
        // Remove non-hexadecimal characters
        String str = inputString.replaceAll("[^A-Fa-f0-9]", "");
        // Ensure the string is even-length
        final int strLength = str.length();
        // Stripping makes the input tolerant of separators: "0a:FF" gives {0x0a, (byte) 0xff}. An
        // odd digit count after stripping is rejected. A null input throws NullPointerException.
        if (strLength < 0 || strLength % 2 != 0) {
            throw new IllegalArgumentException("Invalid hexadecimal string");
        }
        final byte[] bytes = new byte[strLength / 2];
        for(int i = 0; i < strLength; i += 2) {
            final int pos = i / 2;
            // Every character is a hex digit after stripping, so Character.digit never returns -1
            // here.
            bytes[pos] = (byte)((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return bytes;
    }

    /**
     * Convert a binary data to hexadecimal string
     * @param inputData byte array
     * @return hexadecimal string
     */
    public static String binToHex(final byte[] inputData) {
        final char[] hexChars = new char[inputData.length * 2];
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        for (int i = 0; i < inputData.length; i++) {
            final int v = inputData[i];
            final int pos = i << 1;
            // The mask after the shift undoes sign extension. For (byte) 0xF0, v is -16, v >> 4 is
            // -1, and & 0x0F gives 15, so 'f'. Output is lowercase.
            hexChars[pos] = hexArray[(v >> 4) & 0x0F];
            hexChars[pos + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Check if the string contains only numeric integers
     * @param inputString input string
     * @return boolean result
     */
    public static boolean isNumericDecimalInteger(final CharSequence inputString) {
        // An empty sequence returns true. Signs, spaces and non-ASCII digits make the result
        // false.
        for (int i = 0; i < inputString.length(); i++) {
            if (!isNumericDecimalInteger(inputString.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Check if the ASCII char is numeric
     * @param c char
     * @return boolean result
     */
    public static boolean isNumericDecimalInteger(final char c) {
        return (c >= '0' && c <= '9');
    }
}
