package com.lantarex.vncserver.android.implementation;

import java.nio.ByteBuffer;

public interface Display {

  public enum ScaleMode {
    NORMAL, FULLSCREEN;
  }

  public enum Priority {
    NORMAL, HIGHEST;
  }

  public void close();

  public void flush();

  public ByteBuffer getFramebuffer();

  /**
   * Priority and scale mode are both read from a caller's flags value.
   */
  public Priority getPriority(int flags);

  public ScaleMode getScaleMode(int flags);

  public void moveCursor(long encodedX, long encodedY);

  public void setOrientation(int orientation);

  public void setPriority(int priority);

  /**
   * Position, size and offset each arrive as a single long.
   */
  public int updateRegion(long regionId, long encodedXY, long encodedSize,
      long encodedOffset, int flags, int scale);

  public int getRotation();

  public void setEnabled(boolean shouldEnable);

  public boolean isSupported(int mode);

  public boolean checkKeyState(int metaState, int mask, int value);
}
