package com.lantarex.license;

/**
 * Details of an additional feature that is also enabled by this
 * product key.
 */

public class FeatureEntry {
    private final byte[] digest;
    private int featureId;

    /**
     * Create a new feature-key entry with the given parameters.
     *
     * @param featureId The feature's identifier.
     * @param digest The feature's key digest.
     * @throws IllegalArgumentException The length of <code>digest</code>
     * is neither 16 bytes nor 0 (a digest ConstantCodes hides, kept empty).
     */

    public FeatureEntry(int featureId, byte[] digest) {
        // The digest is copied, so later changes to the caller's array do not alter this entry. A
        // null digest fails here with NullPointerException.
        this.featureId = featureId;
        if (digest.length != 16 && digest.length != 0) {
            throw new IllegalArgumentException();
        }
        this.digest = digest.clone();
    }

    /**
     * Get the textual representation of the feature.
     *
     * @return The textual representation of the feature suitable
     * for display/logging.
     */

    @Override
    public String toString() {
        StringBuffer stringRep = new StringBuffer();
        int id = featureId;

        stringRep.append("0x");
        /* One hex digit per nibble of the identifier. */
        for (int i = 0; i < Integer.SIZE / 4; i++) {
            // Takes the top nibble, then shifts it out, so the identifier always prints as eight
            // digits with leading zeros; for example 0x12 gives 0x00000012.
            stringRep.append(ProductHeader.HEX_DIGITS[id >>> (Integer.SIZE - 4)]);
            id <<= 4;
        }
        stringRep.append(':');
        // The 16 digest bytes print as eight groups of two bytes, each group led by a space, for
        // example ": 0102 0304 ...".
        for (int i = 0; i < digest.length; ) {
            stringRep.append(' ');
            for (int j = i; j < (i + 2) && (j < digest.length); j++) {
                stringRep.append(ProductHeader.HEX_DIGITS[(digest[j] >> 4) & 0xf]);
                stringRep.append(ProductHeader.HEX_DIGITS[digest[j] & 0xf]);
            }
            i += 2;
        }
        return stringRep.toString();
    }

    /**
     * Return the feature's identifier.
     *
     * @return The feature's identifier.
     */

    public int getFeatureId() {
        return featureId;
    }
}
