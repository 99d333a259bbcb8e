/*
 * Target environments; each carries the production flag passed to the native check request.
 */
package com.lantarex.vncserver.android.implementation;

public enum Environment {
  PRODUCTION(true),
  STAGING(false);

  final boolean production;

  private Environment(boolean production) {
    this.production = production;
  }
}
