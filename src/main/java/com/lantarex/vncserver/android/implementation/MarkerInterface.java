package com.lantarex.vncserver.android.implementation;

/**
 * An empty marker interface.
 */
public interface MarkerInterface {
}
