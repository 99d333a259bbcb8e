package com.dorribex.android.common.rfb;

import com.dorribex.android.common.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Utility class for building extension messages.
 *
 * @param <E> the type of the concrete extension message builder that extends this class
 */
public abstract class ExtensionMessageBuilder<E extends ExtensionMessageBuilder<E>> {
  /**
   * Bytes accumulate here in write order and are never cleared, so each toBytes call returns
   * everything written so far.
   */
  private final ByteArrayOutputStream mByteStream = new ByteArrayOutputStream();
  private final DataOutputStream mDataOutputStream = new DataOutputStream(mByteStream);

  // This class will be used as a base for classes that represent concrete extension messages.

  /**
   * Constructor which doesn't write a message type.
   */
  public ExtensionMessageBuilder() {
  }

  /**
   * Constructor. Writes the message type as a big-endian 16-bit integer.
   *
   * @param messageType extension message type
   */
  public ExtensionMessageBuilder(final short messageType) {
    // The type takes the first two bytes and counts toward the 4096-byte limit checked in toBytes.
    writeInt16(messageType);
  }

  /**
   * Converts the builder to a byte array.
   *
   * @return a byte array with the extension message contents
   * @throws MessageTooLongException if the message is longer than 4096 bytes
   */
  protected byte[] toBytes() throws MessageTooLongException {
    try {
      mDataOutputStream.flush();
    } catch (IOException e) {
      throw new RuntimeException(e); // Not actually possible. byte[] streams don't close.
    }
    // The size is checked only here, not on each write, so an oversized builder fails only when
    // converted. Exactly 4096 bytes is still accepted.
    if (mByteStream.size() > 4096) {
      throw new MessageTooLongException("Attempted to create extension message of length "
          + mByteStream.size() + " bytes");
    }
    return mByteStream.toByteArray();
  }

  // Write methods for primitive types.

  /**
   * Writes a single 8-bit (1-byte) signed integer.
   *
   * @param value integer to write
   * @return self
   */
  public E writeInt8(final byte value) {
    try {
      mDataOutputStream.writeByte(value);
    } catch (IOException e) {
      throw new RuntimeException(e); // Not actually possible. byte[] streams don't close.
    }
    return self();
  }

  /**
   * Writes a single big-endian 16-bit (2-byte) signed integer.
   *
   * @param value integer to write
   * @return self
   */
  public E writeInt16(final short value) {
    try {
      mDataOutputStream.writeShort(value);
    } catch (IOException e) {
      throw new RuntimeException(e); // Not actually possible. byte[] streams don't close.
    }
    return self();
  }

  /**
   * Writes a single big-endian 32-bit (4-byte) signed integer.
   *
   * @param value integer to write
   * @return self
   */
  public E writeInt32(final int value) {
    try {
      mDataOutputStream.writeInt(value);
    } catch (IOException e) {
      throw new RuntimeException(e); // Not actually possible. byte[] streams don't close.
    }
    return self();
  }

  /**
   * Writes a single big-endian 64-bit (8-byte) signed integer.
   *
   * @param value integer to write
   * @return self
   */
  public E writeInt64(final long value) {
    try {
      mDataOutputStream.writeLong(value);
    } catch (IOException e) {
      throw new RuntimeException(e); // Not actually possible. byte[] streams don't close.
    }
    return self();
  }

  /**
   * Writes a string of UTF-8 bytes. Writes an 8-bit integer length of the byte array, followed by
   * the actual bytes. The string has to be shorter than 256 bytes, so that the length can be
   * represented in one byte.
   * @param value string to be written
   * @return self
   */
  public E writeShortString(final String value) {
    final byte[] bytes = value.getBytes(StringUtils.UTF_8);
    // The length must fit one unsigned byte, so 255 bytes is the most allowed. Any larger length
    // would wrap when cast below.
    if (bytes.length >= 256) {
      throw new RuntimeException("String too long: '" + value + "'");
    }
    try {
      // The cast keeps the low 8 bits. For example, a length of 200 is stored as the byte -56
      // (0xC8), which an unsigned read returns as 200.
      mDataOutputStream.writeByte((byte) bytes.length);
      mDataOutputStream.write(bytes);
    } catch (IOException e) {
      throw new RuntimeException(e); // Not actually possible. byte[] streams don't close.
    }
    return self();
  }

  /**
   * Writes a string of UTF-8 bytes. Writes an 32-bit integer length of the byte array, followed by
   * the actual bytes. The string has to be shorter than 4096 bytes.
   *
   * @param value string to be written
   * @return self
   */
  public E writeLongString(final String value) {
    final byte[] bytes = value.getBytes(StringUtils.UTF_8);
    // Up to 4095 bytes pass. With the 4-byte length prefix, such a string alone nearly fills the
    // 4096-byte message limit.
    if (bytes.length >= 4096) {
      throw new RuntimeException("String too long: '" + value + "'");
    }
    try {
      mDataOutputStream.writeInt(bytes.length);
      mDataOutputStream.write(bytes);
    } catch (IOException e) {
      throw new RuntimeException(e); // Not actually possible. byte[] streams don't close.
    }
    return self();
  }

  /**
   * Writes a short string of UTF-8 bytes. Writes an 8-bit integer length of the byte array,
   * followed by the actual bytes. UTF-8 string has to be shorter than 256 bytes.
   *
   * @param utf8Bytes UTF-8 bytes of the string to be written
   * @return self
   */
  public E writeShortStringUTF8Bytes(final byte[] utf8Bytes) {
    // The bytes are written as given and are not checked to be valid UTF-8. They are only decoded
    // to build the error text.
    if (utf8Bytes.length >= 256) {
      throw new RuntimeException("String too long: '"
          + new String(utf8Bytes, StringUtils.UTF_8) + "'");
    }
    try {
      mDataOutputStream.writeByte((byte) utf8Bytes.length);
      mDataOutputStream.write(utf8Bytes);
    } catch (IOException e) {
      throw new RuntimeException(e); // Not actually possible. byte[] streams don't close.
    }
    return self();
  }

  /**
   * Writes an array of raw bytes.
   *
   * @param bytes raw bytes to write
   * @return self
   */
  public E writeRawBytes(final byte[] bytes) {
    // A null array throws NullPointerException here, before anything is written.
    return writeRawBytes(bytes, 0, bytes.length);
  }

  /**
   * Writes part of an array of raw bytes.
   *
   * @param bytes raw bytes to write
   * @param offset the offset to start reading the bytes from
   * @param length the number of bytes to write
   * @return self
   */
  public E writeRawBytes(final byte[] bytes, final int offset, final int length) {
    try {
      mDataOutputStream.write(bytes, offset, length);
    } catch (IOException e) {
      throw new RuntimeException(e); // Not actually possible. byte[] streams don't close.
    }
    return self();
  }

  /**
   * This unchecked cast is only correct when the subclass passes itself as E, as in class Foo
   * extends ExtensionMessageBuilder<Foo>.
   */
  private E self() {
    // We are not aware of a better typing way to implement fluent interface.
    return (E) this; // unchecked cast
  }

}
