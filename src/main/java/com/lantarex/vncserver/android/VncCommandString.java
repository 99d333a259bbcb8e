package com.lantarex.vncserver.android;

import android.util.Base64;

import com.lantarex.vncserver.android.implementation.Base64Decoder;
import com.lantarex.vncserver.core.VncCommandStringBase;
import com.lantarex.vncserver.core.VncException;

/*******************************************************************
 * This class handles parsing a "VNC Command String" into
 * its component parts.
 *
 *******************************************************************/
public class VncCommandString extends VncCommandStringBase
{

    /*******************************************************************
     * Factory method to obtain an instance of the VncCommandString.  Parse
     * failures will throw an exception.
     *
     * @param commands
     *  The command string to parse.
     *
     * @return
     *  An instance of a {@link VncCommandString}.
     *******************************************************************/
    static public VncCommandString fromString (String commands) throws VncException
    {
        VncCommandString vsc = new VncCommandString();
        vsc.parse(commands);
        return vsc;
    }

    /*******************************************************************
     * Decode a base64 encoded string.
     * 
     * @param data
     *  A base64 encoded string.
     * 
     * @return
     *  A byte array containing the decoded string.
     * 
     * @throws
     *  Any exception encountered.
     *******************************************************************/
    @Override
    protected byte[] decodeBase64(String data) throws Exception
    {
        // getBytes() uses the platform default charset. Base64 text is ASCII, so the bytes come
        // out the same under any ASCII-compatible charset.
        byte[] dataB = data.getBytes();

        // Pad the data with '=' up to a multiple of 4 bytes, in case
        // the trailing padding was left off.
        int paddingToAdd = (dataB.length % 4);
        // A remainder of 0 means the input is already a multiple of 4 bytes, so it is passed on
        // unchanged.
        if (paddingToAdd != 0)
        {
            // Rounds the length up to the next multiple of 4. For example, 10 bytes give a 12-byte
            // array.
            byte[] tmp = new byte[dataB.length + 4 - paddingToAdd];
            tmp[tmp.length - 1] = (byte)'=';
            tmp[tmp.length - 2] = (byte)'=';
            tmp[tmp.length - 3] = (byte)'=';
            // The copy must come after the '=' writes. For 10 bytes, index 9 gets '=' first and is
            // then overwritten by data, which leaves '=' only at 10 and 11.
            System.arraycopy(dataB, 0, tmp, 0, dataB.length);
            dataB = tmp;
        }

        return Base64Decoder.decode(dataB, 0, dataB.length, Base64.NO_CLOSE);
    }
}
