/*
 * StringCodec that converts nothing: decode and encode always return null.
 */
package com.lantarex.vncserver.android.implementation;

class NullCodec implements StringCodec {
  @Override
  public String decode(byte[] bytes) {
    return null;
  }

  @Override
  public byte[] encode(String string) {
    return null;
  }
}
