package com.lantarex.vncserver.android.implementation;

/**
 * Marks the native core object, whose monitor ActivityMonitor takes as its lock.
 */
public interface CoreLock {
}
