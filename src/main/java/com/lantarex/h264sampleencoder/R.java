package com.lantarex.h264sampleencoder;

/**
 * Empty resource class.
 */
public final class R {
    private R() {}
}
