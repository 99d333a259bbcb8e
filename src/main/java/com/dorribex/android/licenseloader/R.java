package com.dorribex.android.licenseloader;

public final class R {

  private R() {
    // Prevents instantiation.
  }

}
