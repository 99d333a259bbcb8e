package com.lantarex.license;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads a stream of base-64 bytes and returns
 * the corresponding decoded binary data.
 */

class Base64InputStream
  extends InputStream
{
  /**
   * Mapping from base-64 characters to binary values.
   */
  private static final byte[] DECODE_TABLE = new byte[256];

  /**
   * Decoder state.
   */
  private int bitBuffer = 0;
  /**
   * bitBuffer keeps only its low bitCount bits meaningful. charCount includes '=' characters.
   */
  private int bitCount = 0;
  private int charCount = 0;
  private boolean paddingSeen = false;

  private InputStream source;

  /**
   * Decoding status values. Non-negative bytes are positive characters
   * encoded in 6 bits.
   */
  private static final byte BAD   = -2;

  /**
   * Maps each alphabet character to 0..63 and every other byte, including '=', to BAD. Padding is
   * handled before the lookup.
   */
  static
  {
    /* Construct DECODE_TABLE.
     */

    /* All unrecognised characters result in BAD.
     */
    for (int i = 0; i < DECODE_TABLE.length; ++i)
      DECODE_TABLE[i] = BAD;

    /* Explicitly mapped characters.
     */
    final byte[] from =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    for (byte to = 0; to < from.length; ++to)
      DECODE_TABLE[from[to]] = to;
  }

  public Base64InputStream(InputStream source)
  {
    this.source = source;
  }

  @Override
  public int read()
    throws IOException
  {
    for (;;)
    {
      /* Get the next character
       */
      int ch = source.read();

      if (ch == -1)
      {
        // The total character count must be a multiple of four, so unpadded input such as "QQ"
        // fails.
        if (charCount % 4 != 0)
        {
          throw new IOException("Invalid padding in base-64 stream");
        }
        return -1;
      }

      if (ch == '=')
      {
        // '=' may appear only in the third or fourth place of a group, and only '=' may follow it.
        if (charCount % 4 < 2)
        {
          throw new IOException("Invalid padding in base-64 stream");
        }
        paddingSeen = true;
      }
      else if (paddingSeen)
      {
        throw new IOException("Invalid padding in base-64 stream");
      }
      charCount++;

      if (!paddingSeen)
      {
        byte val = (byte)ch;
        if (ch < 0 || ch >= DECODE_TABLE.length) val = BAD;
        else                                     val = DECODE_TABLE[ch];
        if (val == BAD)
        {
          throw new IOException("Invalid character in base-64 stream");
        }
        else
        {
          /* Insert the bits into the bit buffer
           */
          bitBuffer = (bitBuffer << 6) | val;
          // Older bits shift out of the int, but the 0xff mask reads only the newest ones.
          bitCount += 6;
          break;
        }
      }
    }

    // Example: "QQ" gives 16 and 16, which is 12 bits. That yields 0x41 and leaves 4 bits unused.
    if (bitCount >= 8)
    {
      bitCount -= 8;
      return (bitBuffer >> bitCount) & 0xff;
    }
    else
    {
      // Fewer than 8 bits are buffered, so another character is needed.
      return read();
    }
  }

  /**
   * Returns -1 only if nothing was read, and 0 when len is 0. An IOException partway through loses
   * the count of bytes already copied.
   */
  @Override
  public int read(byte[] b, int off, int len)
    throws IOException
  {
    int nread = 0;
    while (nread < len)
    {
      int res = read();
      if (res == -1) return nread > 0 ? nread : -1;
      b[off++] = (byte)res;
      ++nread;
    }
    return nread;
  }

}
