package com.lantarex.vncserver.android;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Abstract class for H264 encoders.
 */
public abstract class VncH264Encoder
{

	/**
	 * Passed as the profile argument of startEncoder.
	 */
	public static final int H264_PROFILE_BASELINE = 1;
	/**
	 * The level is its dotted number times ten, so level 3.1 is 31. Passed as the level argument
	 * of startEncoder.
	 */
	public static final int H264_LEVEL_3_1  	= 31;
	/**
	 * By the same rule, level 4.1 is 41.
	 */
	public static final int H264_LEVEL_4_1  	= 41;
	
    
    /** Implements a callback for the constructed stream
     */
    public interface BufferOwner {
       /**
        * Receives the encoded output produced during encodeFrame.
        */
       void giveBuffer(ByteBuffer buffer);
    }
    
    /** 
     * Allows the encoder to request a screen grab.
     */
    public interface ScreenGrabHelper {
        /** 
         * Requests a screen grab.
         * @return
         *  True if a screen grab is being done, false otherwise
         */
        boolean forceScreenGrab();
    }
    
    /**
     * Returned by encodeFrame. The requested type is passed in as a plain int, not as this enum.
     */
    public enum FrameType {
        FRAME_TYPE_IFRAME_AND_PS,
        FRAME_TYPE_PFRAME
    };

    /** 
     * Encodes a frame.
     * @param grabHelper
     *    Helper used to request a screen grab.
     * @param bufferOwner
     *    Receives the encoded buffers.
     * @param requestedFrameType
     *    The requested encode type.
     * @return
     *    The type of frame that was encoded.
     */
    public abstract FrameType encodeFrame(ScreenGrabHelper grabHelper, BufferOwner bufferOwner, int requestedFrameType);
    
    /** Get the amount of pipeline lag
     * @return
     *  The current pipeline lag.
     */
    public abstract int getCurrentPipelineLag();
    
    //Trigger point to allow the implementation to setup the pipeline. 
    public abstract Surface startEncoder(int width, int height, int profile, int level);
    
    //Trigger point to allow the implementation to tear-down the pipeline. 
    public abstract void stopEncoder();

    public abstract boolean onIFrameRequired();
    
    /**
     * Queries whether the candidate resolution is supported.
     *
     * @return
     *   true if supported
     */
    abstract public boolean queryResolutionSupport(int candidateResolutionWidth, int candidateResolutionHeight, int surfaceWidth, int surfaceHeight);

    /**
     * Finds the nearest supported resolution to the candidate resolution.
     *
     * @return
     *   The resolution supported
     */
    public abstract VncSizeInt getNearestSupportedResolution(int candidateResolutionWidth, int candidateResolutionHeight, int maxSurfaceWidth, int maxSurfaceHeight);
}
