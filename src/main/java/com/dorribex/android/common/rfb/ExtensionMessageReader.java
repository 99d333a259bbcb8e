package com.dorribex.android.common.rfb;

import com.dorribex.android.common.StringUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for reading extension messages.
 */
public class ExtensionMessageReader {

  private final DataInputStream mDataInputStream;

  public ExtensionMessageReader(final InputStream inputStream) {
    mDataInputStream = new DataInputStream(inputStream);
  }

  /**
   * Reads an unsigned 8-bit integer from the data stream.
   *
   * @return unsigned 8-bit integer read as an {@code int}
   * @throws IOException in case of problems with reading from the underlying stream
   */
  public int readU8() throws IOException {
    return mDataInputStream.readUnsignedByte();
  }

  /**
   * Reads an unsigned 16-bit integer from the data stream.
   *
   * @return unsigned 16-bit integer read as an {@code int}
   * @throws IOException in case of problems with reading from the underlying stream
   */
  public int readU16() throws IOException {
    return mDataInputStream.readUnsignedShort();
  }

  /**
   * Reads an unsigned 32-bit integer from the data stream.
   *
   * @return unsigned 32-bit integer read as a {@code long}
   * @throws IOException in case of problems with reading from the underlying stream
   */
  public long readU32() throws IOException {
    // Java only has signed int, so we emulate this by masking off the sign extension.
    return ((long) mDataInputStream.readInt()) & 0xFFFFFFFFL;
  }

  /**
   * Reads multiple 32-bit integers from the data stream.
   *
   * @param count number of 32-bit integers to read.
   * @return unsigned 32-bit integers read
   * @throws IOException in case of problems with reading from the underlying stream
   */
  public long[] readU32Values(final int count) throws IOException {
    // A negative count throws NegativeArraySizeException. If the stream ends partway, the values
    // already read are lost with the EOFException.
    final long[] result = new long[count];
    for (int i = 0; i < count; i++) {
      result[i] = readU32();
    }
    return result;
  }

  /**
   * Reads a string. The bytes are encoded as an unsigned 8-bit integer length of the string
   * followed by bytes describing the string.
   *
   * @return string read
   */
  public String readShortString() throws IOException {
    // The length is 0 to 255. A zero length gives an empty string without reading further, and
    // readFully throws EOFException if the stream ends early.
    final byte[] bytes = new byte[readU8()];
    mDataInputStream.readFully(bytes);
    return new String(bytes, StringUtils.UTF_8);
  }

  /**
   * Reads a string. The bytes are encoded by writing an unsigned 32-bit integer length of the
   * string followed by bytes describing the string.
   *
   * @return string read
   */
  public String readLongString() throws IOException {
    final long length = readU32();
    // The length comes from the stream and can be as large as 4294967295. Checking it before
    // allocating keeps the int cast non-negative and the buffer small. Exactly 4096 is accepted.
    if (length > 4096) {
      throw new IOException("String too long (" + length + " bytes)");
    }
    final byte[] bytes = new byte[(int) length];
    mDataInputStream.readFully(bytes);
    return new String(bytes, StringUtils.UTF_8);
  }

  /**
   * Reads all remaining bytes from the underlying stream and writes them to {@code os}. Stops
   * as soon as a read returns no bytes.
   *
   * @param os the output stream to write the read bytes to
   * @throws IOException in case of problems with reading from the underlying stream
   */
  public void consumeAllRemainingBytesInto(final OutputStream os) throws IOException {
    final byte[] buffer = new byte[4096];
    int readBytes;
    do {
      // With a non-empty buffer, read returns at least one byte or -1 at end of stream, so the
      // loop ends only at end of stream. os is neither flushed nor closed here.
      readBytes = mDataInputStream.read(buffer);
      if (readBytes > 0) {
        os.write(buffer, 0, readBytes);
      }
    } while (readBytes > 0);
  }

}
