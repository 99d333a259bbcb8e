/*
 * Plain mutable holder of an icon's MIME type, size and depth.
 */
package com.lantarex.networkadvertisersdk;

/**
 * What iconCreate needs to know of an icon's data.
 */
public class VNCNetworkAdvertiserIconDetails {
    public String mimeType;
    public int width;
    public int height;
    public int depth;
}
