package com.lantarex.license;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Parser for license files.  This is an abstract class that
 * needs to be subclassed in order to provide a method of decrypting
 * the encrypted block at the heart of the file.
 */

public abstract class LicenseParser {
    /**
     * Default list of known features.
     */

    public static final FeatureEntry knownFeatures[] = new FeatureEntry[]{
            ConstantCodes.CODE_0,
            ConstantCodes.CODE_1,
            ConstantCodes.CODE_2,
            ConstantCodes.CODE_3,
            ConstantCodes.CODE_4,
            ConstantCodes.CODE_5,
            ConstantCodes.CODE_6,
            ConstantCodes.CODE_7,
            ConstantCodes.CODE_8,
            ConstantCodes.CODE_9,
            ConstantCodes.CODE_10,
            ConstantCodes.CODE_11,
            ConstantCodes.CODE_12,
            ConstantCodes.CODE_13,
            ConstantCodes.CODE_14,
            ConstantCodes.CODE_15,
            ConstantCodes.CODE_16,
            ConstantCodes.CODE_17,
            ConstantCodes.CODE_18,
            ConstantCodes.CODE_356,
            ConstantCodes.CODE_19,
            ConstantCodes.CODE_20,
            ConstantCodes.CODE_21,
            ConstantCodes.CODE_22,
            ConstantCodes.CODE_448,
            ConstantCodes.CODE_23,
            ConstantCodes.CODE_24,
            ConstantCodes.CODE_25,
            ConstantCodes.CODE_26,
            ConstantCodes.CODE_27,
            ConstantCodes.CODE_34,
            ConstantCodes.CODE_250,
            ConstantCodes.CODE_284,
            ConstantCodes.CODE_285,
            ConstantCodes.CODE_334,
            ConstantCodes.CODE_377,
            ConstantCodes.CODE_447
    };

    /**
     * Decoded once at class load with the platform default charset. They are matched byte by byte
     * against the armored text to find the header and the end of the body.
     */
    private static final byte[] startMarker = decodeString(0, 168).getBytes();
    private static final byte[] endMarker = decodeString(1, 27).getBytes();

    /**
     * Format version taken from the digits after the start marker; -1 while the header line is
     * being scanned.
     */
    private int version;
    private KeyInfo keyInfo;
    /**
     * Product header of the first frame; every later frame must repeat it.
     */
    private ProductHeader serialNumber;
    private CalendarDate expiry;
    private FeatureEntry[] features;
    private int[][] requires;
    private int[] provides;
    private int[] propertyKeys;
    private int[] propertyValues;

    /**
     * Creates a new parser, initialised to it's default state.
     */

    protected LicenseParser() {
    }

    /**
     * Parse a license from the given stream.
     *
     * @param in The input stream from which to read the license file.
     * @throws LicenseException The read license is malformed, or an IO
     *                          error occurred.
     */

    public void parse(InputStream in)
            throws LicenseException {
        try {
            // Order matters: constructing ArmorStream reads the whole armored body and sets
            // version. ValidatingStream's constructor needs that version to pick the key.
            InputStream str = new ArmorStream(in);
            str = new Base64InputStream(str);
            str = new ValidatingStream(str);
            DataInputStream pstr = new DataInputStream(str);

            // Keep this order: requires and provides are checked against features, so features
            // must be read first.
            expiry = new CalendarDate(pstr);
            readFeatures(pstr);
            readRequires(pstr);
            readProvides(pstr);
            readProperties(pstr);
            /*
             * Trailing data is invalid.
             */
            int n = str.read();
            if (-1 != n) {
                throw new LicenseException(LicenseException.ERR_TRAILING_DATA);
            }
        } catch (IOException exception) {
            // I/O and frame errors become LicenseException with the first frame's header as
            // context, or null if none was read yet. LicenseException from the armor stage passes
            // through unchanged.
            throw new LicenseException(exception.getMessage(), serialNumber);
        }
    }

    /**
     * Get the textual representation of the license.
     *
     * @return The textual representation of the license suitable
     * for display/logging
     */

    @Override
    public String toString() {
        // Only call this after a successful parse(). Before that the arrays are null and this
        // throws NullPointerException.
        StringBuffer rep;

        rep = new StringBuffer("License v" + getVersion() + "\n");
        rep.append("serial-number: " + serialNumber + "\n");
        rep.append("not-valid-after: " + expiry + "\n");
        rep.append("features:" + "\n");
        for (int i = 0; i < features.length; i++) {
            rep.append("  - " + features[i] + "\n");
        }
        rep.append("requires:" + "\n");
        for (int i = 0; i < requires.length; i++) {
            StringBuffer tmp = new StringBuffer();
            for (int j = 0; j < requires[i].length; j++) {
                tmp.append("0x" + Integer.toHexString(requires[i][j]) + " ");
            }
            rep.append("  - " + tmp + "\n");
        }
        rep.append("provides:" + "\n");
        for (int i = 0; i < provides.length; i++) {
            rep.append("  - " + "0x" + Integer.toHexString(provides[i]) + "\n");
        }
        rep.append("properties:" + "\n");
        for (int i = 0; i < propertyKeys.length; i++) {
            rep.append("  - " + "0x" + Integer.toHexString(propertyKeys[i]) + ":0x" + Integer.toHexString(propertyValues[i]) + "\n");
        }
        return rep.toString();
    }

    /**
     * Return the version of the license file.
     *
     * @return The version of the license file format.
     */

    public int getVersion() {
        return version;
    }

    /**
     * Determine the key format (and provide necessary key data) for
     * the current license.
     *
     * @return An object representing the key format for the current
     * license.
     * @throws LicenseException Thrown when an unknown or
     *                          unsupported key format is encountered.
     */

    public KeyInfo getKeyInfo()
            throws LicenseException {
        // Only format version 1 maps to a key, which is created once and cached. Any other nonzero
        // version raises ERR_BAD_VERSION.
        if (0 != version && null == keyInfo) {
            if (1 != version) {
                throw new LicenseException(LicenseException.ERR_BAD_VERSION);
            }
            keyInfo = new DefaultKeyInfo();
        }

        return keyInfo;
    }

    /**
     * Return the list of additionally enabled features.
     *
     * @return The list of additionally enabled features.
     */

    public int[] getProvides() {
        // Returns a copy, so callers cannot alter the parser's list.
        int[] vals = provides;
        int[] copy = new int[vals.length];
        System.arraycopy(vals, 0, copy, 0, vals.length);
        return copy;
    }

    /**
     * Check that the license currently in-use is still valid (i.e. it
     * hasn't expired).
     *
     * @return <code>true</code> if the license file is valid.
     */

    public boolean isValid() {
        return !expiry.isExpired();
    }

    /**
     * Determine whether the given feature is part of this license.
     *
     * @return <code>true</code> if <code>featureId</code> has been defined
     * as a feature to be contained in the license. Otherwise, <code>false</code>
     * will be returned.
     */

    private boolean hasFeature(int featureId) {
        // The license's own feature entries are searched before the built-in list.
        for (int i = 0; i < features.length; i++) {
            if (features[i].getFeatureId() == featureId) {
                return true;
            }
        }
        /*
         * Also treat inbuilt features as valid.
         */
        for (int i = 0; i < knownFeatures.length; i++) {
            if (knownFeatures[i].getFeatureId() == featureId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read the additional feature-keys encoded into the license file.
     *
     * @param in The input stream from which to read the header data.
     */

    void readFeatures(DataInput in)
            throws IOException {
        // The count is an unsigned 16-bit value, so 0 to 65535 entries. Each entry is a 4-byte
        // identifier followed by a 16-byte digest, 20 bytes in all.
        int num = in.readUnsignedShort();
        features = new FeatureEntry[num];

        for (int i = 0; i < num; i++) {
            int n = in.readInt();
            byte[] digest = new byte[16];

            in.readFully(digest);
            features[i] = new FeatureEntry(n, digest);
        }
    }

    /**
     * Reads an unsigned 16-bit group count, then for each group an unsigned 16-bit length and that
     * many 4-byte identifiers. Every identifier must be a license or built-in feature.
     */
    void readRequires(DataInput in)
            throws LicenseException, IOException {
        int num = in.readUnsignedShort();
        requires = new int[num][];

        for (int i = 0; i < num; i++) {
            int subNum = in.readUnsignedShort();
            requires[i] = new int[subNum];
            for (int j = 0; j < subNum; j++) {
                int n = in.readInt();
                if (!hasFeature(n)) {
                    throw new LicenseException(LicenseException.ERR_UNKNOWN_FEATURE);
                }
                requires[i][j] = n;
            }
        }
    }

    /**
     * Unsigned 16-bit count followed by 4-byte identifiers, each of which must be a known feature.
     */
    void readProvides(DataInput in)
            throws LicenseException, IOException {
        int num = in.readUnsignedShort();
        provides = new int[num];
        for (int i = 0; i < num; i++) {
            int n = in.readInt();
            if (!hasFeature(n)) {
                throw new LicenseException(LicenseException.ERR_UNKNOWN_FEATURE);
            }
            provides[i] = n;
        }
    }

    /**
     * Unsigned 16-bit count followed by that many pairs of 4-byte key and value; the two arrays
     * stay index-aligned.
     */
    void readProperties(DataInput in)
            throws IOException {
        int num = in.readUnsignedShort();
        propertyKeys = new int[num];
        propertyValues = new int[num];
        for (int i = 0; i < num; i++) {
            propertyKeys[i] = in.readInt();
            propertyValues[i] = in.readInt();
        }
    }

    /**
     * Uses the same scheme as LicenseException.decodeString: codes sorted ascending, each XORed
     * with the offset and complemented, low byte kept. The index must be 0 or 1.
     */
    static private String
    decodeString(int index, int offset) {
        int[][] codes = new int[2][];
        codes[0] = new int[]{3353, 533, 2322, 2843, 786, 4882, 4628, 4382, 6007, 1040, 1310, 5380, 4123, 3959, 1911, 2053, 3073, 1561, 2582, 6145, 5650, 3604, 5145};
        codes[1] = new int[]{938, 3752, 2738, 4263, 1718, 4513, 1184, 673, 2213, 4013, 5281, 3239, 5047, 2472, 2986, 5810, 1953, 4778, 3524, 5572, 1476};
        byte deco[] = new byte[codes[index].length];

        Arrays.sort(codes[index]);

        for (int i = 0; i < deco.length; i++) {
            deco[i] = (byte) ~(codes[index][i] ^ offset);
        }

        try {
            return new String(deco, "UTF-8");
        } catch (UnsupportedEncodingException grr) {
        }
        return "";
    }

    /**
     * Decrypt a single chunk of license-key data.
     *
     * @param input   The buffer containing the encrypted data.
     * @param output  The buffer into which decrypted data will be
     *                written.
     * @return The offset in <code>output</code> of the first data byte.
     */

    protected abstract int decryptBlock(byte[] input, byte[] output)
            throws IOException;

    /**
     * A data validating input stream, which performs transparent
     * block decryption of the license body, validating frame headers.
     */

    protected class ValidatingStream extends InputStream {
        /**
         * Both buffers are one modulus long (key bits / 8), the size of one encrypted block.
         */
        private byte[] cipherBuffer;
        private byte[] plainBuffer;
        /**
         * Number of frames read so far. Each frame header must carry it as its sequence byte.
         */
        private int counter;
        private int filledLength;
        private int position;
        private InputStream source;

        /**
         * Creates a filter around the given stream.
         *
         * @param in The backing store from which to read.
         */

        public ValidatingStream(InputStream in)
                throws LicenseException, IOException {
            KeyInfo kinfo;
            int keyBytes;

            counter = 0;
            position = 0;
            filledLength = 0;

            source = in;

            kinfo = getKeyInfo();
            keyBytes = kinfo.getKeyBits() / 8;

            cipherBuffer = new byte[keyBytes];
            plainBuffer = new byte[keyBytes];
        }

        @Override
        public int read()
                throws IOException {
            // Each block starts with a frame header at the offset decryptBlock returned. The
            // header is read back through this same stream, so it is consumed here and never
            // reaches the caller.
            if (position >= filledLength) {
                fillBlock();
                // An empty refill means end of stream. Otherwise the block must hold the magic and
                // version ints, 16 more header bytes, the sequence byte and at least one data
                // byte: with 128-byte blocks and data at offset 11, 11 + 25 = 36 must be below
                // 128.
                if (0 == filledLength) {
                    /*
                     * No data available, so EOF.
                     */
                    return -1;
                } else if (position + (4 + 4 + 16 + 1) >= filledLength) {
                    /*
                     * Not enough data to hold a frame header.
                     */
                    throw new EOFException(LicenseException.ERR_BAD_FRAME);
                } else {
                    DataInputStream din = new DataInputStream(this);
                    ProductHeader ph;

                    /* Frame magic "VNC$". */
                    if (0x564E4324 != din.readInt()) {
                        throw new IOException(LicenseException.ERR_BAD_FRAME);
                    } else if (din.readInt() != version) {
                        throw new IOException(LicenseException.ERR_BAD_FRAME);
                    }

                    ph = new ProductHeader(din);
                    // The first frame defines the serial number; later frames must match it.
                    if (0 == counter) {
                        serialNumber = ph;
                    } else if (!ph.equals(serialNumber)) {
                        throw new IOException(LicenseException.ERR_BAD_FRAME);
                    }

                    // The sequence byte is signed, so counts above 127 can never match and at most
                    // 128 frames are accepted.
                    byte num = din.readByte();
                    if (num != counter) {
                        throw new IOException(LicenseException.ERR_BAD_FRAME);
                    }
                    counter += 1;
                }
            }
            // Masking to 0-255 keeps a 0xFF data byte distinct from the -1 end-of-stream value.
            return plainBuffer[position++] & (int) 0xFF;
        }

        private void fillBlock()
                throws IOException {
            // Loops because read may return fewer bytes than requested. End of stream at a block
            // boundary leaves filledLength at 0; a partial block raises ERR_TRUNCATED_FRAME.
            for (filledLength = 0; filledLength < cipherBuffer.length; ) {
                final int n = source.read(cipherBuffer, filledLength, cipherBuffer.length - filledLength);

                if (-1 == n) {
                    if (0 != filledLength) {
                        throw new EOFException(LicenseException.ERR_TRUNCATED_FRAME);
                    } else {
                        /*
                         * No more data, so return.
                         */
                        return;
                    }
                }
                filledLength += n;
            }
            // Sets position to the first plaintext data byte, skipping the padding.
            position = decryptBlock(cipherBuffer, plainBuffer);
        }

    }

    /**
     * An input stream which extracts the 'armored'
     * portion of a license file.
     */

    protected class ArmorStream extends InputStream {
        /**
         * Holds the non-whitespace body characters. Starts at 1024 bytes and doubles whenever it
         * fills.
         */
        private byte[] buffer;
        private int bufferLength;
        private int bufferPos;
        private InputStream source;
        /**
         * States: 0 scanning for the header line, 2 reading the body, 3 serving the buffer, 4
         * exhausted.
         */
        private int state;

        /**
         * Creates a filter around the given stream.
         *
         * @param in The backing store from which to read.
         */

        public ArmorStream(InputStream in)
                throws LicenseException, IOException {
            buffer = new byte[1024];
            bufferLength = 0;
            bufferPos = 0;

            source = in;
            state = 0;

            // Header scanning repeats line by line until the start marker appears. Body reading
            // repeats until the end-marker line ends with a matching version.
            do {
                switch (state) {
                    case 0: {
                        readHeader();
                        break;
                    }
                    case 2: {
                        readBody();
                        break;
                    }
                }
            } while (0 == state || 2 == state);
        }

        @Override
        public int read()
                throws IOException {
            if (3 == state) {
                if (bufferPos < bufferLength) {
                    return buffer[bufferPos++] & 255;
                } else {
                    // Once the buffer is drained, every later read returns -1.
                    state = 4;
                }
            }
            return -1;
        }

        private void readHeader()
                throws LicenseException, IOException {
            int ch;
            int pos = 0;
            int value = 0;

            // -1 marks the version as not yet read. Digits are only collected after the start
            // marker, in state 2.
            version = -1;

            do {
                ch = source.read();
                if (2 == state) {
                    if (-1 == version) {
                        /*
                         * The version number ends at whitespace, a '-' or '_',
                         * or the end of the stream.
                         */
                        if (isWhitespace((char) ch) || isSeparator((char) ch) || -1 == ch) {
                            version = value;
                        } else if (ch >= (int) '0' && ch <= (int) '9') {
                            // Builds the number in decimal; for example "12" gives 1 * 10 + 2 =
                            // 12.
                            value *= 10;
                            value += (int) ch;
                            value -= (int) '0';
                        } else {
                            throw new LicenseException(LicenseException.ERR_BAD_VERSION);
                        }
                    }
                }
                // End of stream while scanning a header line always fails, even after a version
                // was parsed.
                if (-1 == ch) {
                    throw new LicenseException(LicenseException.ERR_MISSING_HEADER_END);
                }
                if (0 == state) {
                    // The marker must appear contiguously within one line, and that line must
                    // still run to its newline before the body starts.
                    if (startMarker[pos] == (byte) ch) {
                        pos += 1;
                    } else {
                        pos = 0;
                    }
                    if (pos == startMarker.length) {
                        state = 2;
                    }
                }
            } while (10 != ch);
        }

        private void readBody()
                throws LicenseException, IOException {
            int ch;
            int pos = 0;
            // Start of this line in the buffer. If the line holds the end marker, the whole line
            // is cut back off.
            int endPos = bufferLength;
            // Version parsed after the end marker. It shadows the field, which holds the header's
            // version.
            int version = 0;

            do {
                ch = source.read();
                if (3 == state) {
                    /*
                     * The end marker's version number ends at whitespace,
                     * a '-' or '_', or the end of the stream, and must match
                     * the header's version.
                     */
                    if (isWhitespace((char) ch) || isSeparator((char) ch) || -1 == ch) {
                        // End of stream right after a matching version is accepted here, before
                        // the end-of-stream check below.
                        if (version == LicenseParser.this.version) {
                            bufferLength = endPos;
                            return;
                        } else {
                            throw new LicenseException(LicenseException.ERR_BAD_VERSION);
                        }
                    } else if (ch >= (int) '0' && ch <= (int) '9') {
                        version *= 10;
                        version += (int) ch;
                        version -= (int) '0';
                    } else {
                        throw new LicenseException(LicenseException.ERR_BAD_VERSION);
                    }
                }
                if (-1 == ch) {
                    throw new LicenseException(LicenseException.ERR_UNEXPECTED_EOF_BODY);
                }
                // All whitespace, newlines included, is dropped, so the body reaches the Base64
                // stage as one unbroken run.
                if (!isWhitespace((char) ch)) {
                    if (bufferLength == buffer.length) {
                        byte tmp[] = new byte[buffer.length * 2];

                        System.arraycopy(buffer, 0, tmp, 0, buffer.length);
                        buffer = tmp;
                    }
                    buffer[bufferLength++] = (byte) ch;
                }
                if (2 == state) {
                    if (endMarker[pos] == (byte) ch) {
                        pos += 1;
                    } else {
                        pos = 0;
                    }
                    if (pos == endMarker.length) {
                        state = 3;
                    }
                }
            } while (10 != ch);
        }

        private boolean isWhitespace(char ch) {
            // Space, tab through carriage return, and 0x1C to 0x1F count as whitespace. Casting -1
            // gives 0xFFFF, which is not whitespace, so callers test -1 separately.
            if ((ch == ' ') || (ch >= '\t' && ch <= '\r') || (ch >= '\u001C' && ch <= '\u001F')) {
                return true;
            }
            return false;
        }

        private boolean isSeparator(char ch) {
            if (ch == '-' || ch == '_') {
                return true;
            }
            return false;
        }
    }
}
