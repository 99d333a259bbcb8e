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
   * Priority and scale mode are both asked for an encoding.
   */
  public Priority getPriority(int encoding);

  public ScaleMode getScaleMode(int encoding);

  public void moveCursor(long width, long height);

  public void setOrientation(int encoding);

  public void setPriority(int transformation);

  /**
   * Size and position each arrive as a long.
   */
  public int updateRegion(long frameWidth, long frameHeight, long xpos,
      long ypos, int encoding, int blockSize);

  public int getRotation();

  public void setEnabled(boolean blanked);

  public boolean isSupported(int encoding);

  public boolean checkKeyState(int encoding, int width, int height);
}
