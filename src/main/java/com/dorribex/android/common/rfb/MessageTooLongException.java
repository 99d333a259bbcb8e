package com.dorribex.android.common.rfb;

/**
 * Signals that an extension message is longer than allowed.
 */
public class MessageTooLongException extends Exception {

  /**
   * This exception is checked, so callers of toBytes must catch or declare it.
   */
  public MessageTooLongException(final String msg) {
    super(msg);
  }

}
