/*
 * Reasons a check request can fail, each with a label that toString returns; failRequest maps
 * codes 100 to 104 onto them.
 */
package com.lantarex.vncserver.android.implementation;

public enum ServerFailureReason {
  LICENSE_REVOKED("Revoked"),
  SERVER_UNREACHABLE("Server unreachable"),
  SERVER_ERROR("Server error"),
  INVALID_REQUEST("Invalid request"),
  INTERRUPTED("Interrupted");

  final String label;

  private ServerFailureReason(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return this.label;
  }
}
