package com.lantarex.vncserver.android.implementation;

/**
 * Returns null in both directions, whatever the input.
 */
class NullCodec implements StringCodec {
  @Override
  public String encodeBytes(byte[] bytes) {
    return null;
  }

  @Override
  public byte[] decodeString(String string) {
    return null;
  }
}
