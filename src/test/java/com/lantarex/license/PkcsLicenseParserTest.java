/*
 * Builds licences the parser accepts and feeds them back to it. A body of expiry, features and
 * provides is framed, padded into one 128-byte block, and raised to the private exponent of an RSA
 * key made at class load. The result is wrapped in Base64 between the parser's own markers.
 * TestKeyParser verifies with that key, so made licences parse, while the stock parser refuses
 * them. ProjectionRemoteControlTest uses the same helpers to make valid and invalid licences.
 */
package com.lantarex.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

/** Licences made with a key made here, read through the parser's own frames and armour. */
public class PkcsLicenseParserTest {
    /**
     * One 1024-bit key for the whole run; the stock parser checks with its own key and so refuses
     * whatever this key signs.
     */
    static final RSAPrivateCrtKey KEY;

    static {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            KEY = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The parser with the test key in place of DefaultKeyInfo; the version rule still applies. */
    public static class TestKeyParser extends PkcsLicenseParser {
        @Override
        public KeyInfo getKeyInfo() throws LicenseException {
            // super is called only for its checks, and its result is dropped.
            super.getKeyInfo();
            return new KeyInfo() {
                public int getKeyBits() { return 1024; }
                // BigInteger.toByteArray may add a leading zero byte to keep the value positive,
                // so the modulus can come out as 129 bytes.
                public byte[] getModulus() { return KEY.getModulus().toByteArray(); }
                public byte[] getExponent() { return KEY.getPublicExponent().toByteArray(); }
            };
        }
    }

    /** Licence text with one frame: expiry, one feature, no requires, the provides, no properties. */
    public static String licence(int version, int year, int[] provides, int extra, boolean tamper)
            throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        d.writeShort(year);
        // With year 0 the month and day are 0 too, and such licences stay valid; year 2001 with
        // December 31 is past, and parses as invalid.
        d.writeByte(year == 0 ? 0 : 12);
        d.writeByte(year == 0 ? 0 : 31);
        d.writeShort(1);
        d.writeInt(ConstantCodes.REMOTE_VIEW.getFeatureId());
        d.write(new byte[16]);
        d.writeShort(0);
        d.writeShort(provides.length);
        for (int p : provides) d.writeInt(p);
        d.writeShort(0);
        // extra appends that many bytes after the body, which the parser must refuse as trailing
        // data.
        d.write(new byte[extra]);

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frame);
        f.writeInt(0x564E4324);
        f.writeInt(1);
        f.write("serial-of-test!!".getBytes(StandardCharsets.US_ASCII));
        f.writeByte(0);
        // The frame is a header int, version 1, a 16-character ASCII serial and a zero byte, then
        // the body.
        body.writeTo(f);

        byte[] block = new byte[128];
        // The padding is built by hand: 00 01, then pad FF bytes, then 00, then the frame, filling
        // 128 bytes. With two provides the body is 40 bytes and the frame 65, so pad is 128 - 3 -
        // 65 = 60.
        int pad = 128 - 3 - frame.size();
        block[1] = 1;
        Arrays.fill(block, 2, 2 + pad, (byte) 0xFF);
        System.arraycopy(frame.toByteArray(), 0, block, 3 + pad, frame.size());
        // The block raised to the private exponent is the signature; toByteArray may be a byte
        // longer with a leading zero or shorter for a small value, so it is right-aligned into
        // exactly 128 bytes.
        byte[] sig = new BigInteger(1, block).modPow(KEY.getPrivateExponent(), KEY.getModulus())
                .toByteArray();
        byte[] cipher = new byte[128];
        System.arraycopy(sig, Math.max(0, sig.length - 128), cipher,
                Math.max(0, 128 - sig.length), Math.min(128, sig.length));
        // Flipping one bit of the signature makes verification fail.
        if (tamper) cipher[40] ^= 1;

        // The number after each marker is what getVersion later reports; 2 is refused as a bad
        // version.
        return marker("startMarker") + version + "\n"
                + Base64.getMimeEncoder().encodeToString(cipher) + "\n"
                + marker("endMarker") + version + "\n";
    }

    /** The parser's own armour markers, as it decodes them at class load. */
    private static String marker(String name) throws Exception {
        // Reads the markers from the parser's private static byte fields, so this code does not
        // repeat them.
        Field field = LicenseParser.class.getDeclaredField(name);
        field.setAccessible(true);
        return new String((byte[]) field.get(null));
    }

    static LicenseParser parse(LicenseParser parser, String text) throws LicenseException {
        parser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
        return parser;
    }

    @Test
    public void madeLicenceParsesAndDefaultKeyRefusesIt() throws Exception {
        int[] provides = {ConstantCodes.REMOTE_VIEW.getFeatureId(), ConstantCodes.CODE_3.getFeatureId()};
        String text = licence(1, 0, provides, 0, false);

        LicenseParser parser = parse(new TestKeyParser(), text);
        assertEquals(1, parser.getVersion());
        // The provides come back in the order they were written.
        assertArrayEquals(provides, parser.getProvides());
        assertTrue(parser.isValid());

        // The stock parser checks with its own key and throws.
        assertThrows(LicenseException.class, () -> parse(new PkcsLicenseParser(), text));
    }

    @Test
    public void brokenLicencesFail() throws Exception {
        int[] provides = {ConstantCodes.REMOTE_VIEW.getFeatureId()};
        // A flipped bit, version 2, three trailing bytes and the unknown feature id 501 each
        // throw, and all but the first carry their matching message.
        assertThrows(LicenseException.class, () -> parse(new TestKeyParser(), licence(1, 0, provides, 0, true)));
        assertEquals(LicenseException.ERR_BAD_VERSION, assertThrows(LicenseException.class,
                () -> parse(new TestKeyParser(), licence(2, 0, provides, 0, false))).getMessage());
        assertEquals(LicenseException.ERR_TRAILING_DATA, assertThrows(LicenseException.class,
                () -> parse(new TestKeyParser(), licence(1, 0, provides, 3, false))).getMessage());
        assertEquals(LicenseException.ERR_UNKNOWN_FEATURE, assertThrows(LicenseException.class,
                () -> parse(new TestKeyParser(), licence(1, 0, new int[] {501}, 0, false))).getMessage());

        // Expiry is not a parse error: an expired licence parses and reports itself invalid.
        assertFalse(parse(new TestKeyParser(), licence(1, 2001, provides, 0, false)).isValid());
    }
}
