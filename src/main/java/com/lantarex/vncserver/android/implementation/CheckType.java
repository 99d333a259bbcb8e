/*
 * Kinds of check; each carries the periodic flag passed to the native check call.
 */
package com.lantarex.vncserver.android.implementation;

public enum CheckType {
  CONNECTION(false),
  PERIODIC(true);

  final boolean periodic;

  private CheckType(boolean periodic) {
    this.periodic = periodic;
  }
}
