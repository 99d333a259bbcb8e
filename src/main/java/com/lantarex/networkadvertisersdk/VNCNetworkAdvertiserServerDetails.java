/*
 * Plain mutable holder of the advertised server's name, version and manufacturer.
 */
package com.lantarex.networkadvertisersdk;

/**
 * The advertised server, given to setGlobalServerDetails.
 */
public class VNCNetworkAdvertiserServerDetails {
    public String name;
    public String version;
    public String manufacturer;
}
