/*
 * Times the interval between startTiming and stopTiming on the uptime clock and smooths the
 * samples. It passes 80% of the smoothed value to ServerThread.setMoveThreshold whenever the value
 * drifts far enough from the last report. The lifecycle hooks do nothing.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.SystemClock;

import java.util.logging.Logger;

final class LatencyTracker
{
    private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

    /**
     * setMoveThreshold receives 80% of the smoothed latency.
     */
    private static final float BUFFER_FACTOR = 0.8F;
    private long startTime;
    private float smoothedLatency;
    private float lastReportedLatency;
    private ServerThread listener;

    LatencyTracker(ServerThread listener)
    {
        smoothedLatency = Float.NaN;
        lastReportedLatency = Float.NaN;
        this.listener = listener;
    }

    void onCreate()
    {
    }

    void onDestroy()
    {
    }

    void onStart()
    {
    }

    void onStop()
    {
    }

    void onResume()
    {
    }

    void onPause()
    {
    }

    /**
     * Only the latest start counts; a second start before stopTiming overwrites the first.
     */
    void startTiming(boolean incremental)
    {
        startTime = SystemClock.uptimeMillis();
    }

    void stopTiming()
    {
        long delta = SystemClock.uptimeMillis() - startTime;
        // Zero-length intervals are dropped, so a round trip under one millisecond leaves the
        // average unchanged.
        if(delta > 0L && delta < Integer.MAX_VALUE)
            recordSample((int)delta);
    }

    /**
     * Only the average is cleared; lastReportedLatency stays. With a last report of 50, a next
     * sample of 20 gives smoothed 20 and delta (20-50)/20 = -1.5, so 16 is reported.
     */
    void reset()
    {
        smoothedLatency = Float.NaN;
    }

    /**
     * Moving average with weight 0.05, capped at 80 ms. It is reported only after moving more than
     * 30% from the last report. With last 50: smoothed 70 gives 0.29, not reported; smoothed 72
     * gives 0.31, reported as setMoveThreshold(57).
     */
    private void recordSample(int latency)
    {
        if(Float.isNaN(smoothedLatency))
            smoothedLatency = latency;
        else
            smoothedLatency = (smoothedLatency * (1.0F - 0.05F)) + (latency * 0.05F);
        if(smoothedLatency > 80F)
            smoothedLatency = 80F;
        float deltaPercent = (smoothedLatency - lastReportedLatency) / smoothedLatency;
        if(Float.isNaN(lastReportedLatency) || deltaPercent > 0.3F || -deltaPercent > 0.3F)
        {
            lastReportedLatency = smoothedLatency;
            int bufLatency = (int)(BUFFER_FACTOR * smoothedLatency);
            listener.setMoveThreshold(bufLatency);
        }
    }
}
