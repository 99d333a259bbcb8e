/*
 * Formats a byte array as uppercase two-digit hex values separated by commas, with no comma before
 * the first or after the last value.
 */
package com.lantarex.jvckenwood.util;

public class StringUtility {

    public static final String ByteToHexString(byte[] data) {
        int length = data.length;
        switch (length) {

        case 0: {
            return "";
        }

        case 1: {
            return String.format("%02X", data[0]);
        }

        default: {
            // Each byte takes two digits plus one comma between bytes, so three bytes give 8
            // chars, as in 0A,FF,10.
            StringBuilder sb = new StringBuilder((length * 3) - 1);
            sb.append(String.format("%02X", data[0])); // don't include leading
                                                       // comma

            for (int i = 1; i < length; i++) {
                sb.append(String.format(",%02X", data[i]));
            }

            return sb.toString();
        }
        }
    }
}
