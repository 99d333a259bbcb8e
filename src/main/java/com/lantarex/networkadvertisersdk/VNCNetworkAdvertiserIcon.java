package com.lantarex.networkadvertisersdk;

/**
 * An icon made by VNCNetworkAdvertiser.iconCreate, given back to setGlobalServerDetails and
 * iconRelease.
 */
public interface VNCNetworkAdvertiserIcon {
}
