package com.lantarex.vncserver.core;

///
/// Information required to identify and describe a bearer.
///
public interface VncBearerInfo
{
    ///
    /// Returns a short name identifying the bearer.
    ///
    public String getName();

    ///
    /// Returns a human-readable name for the bearer.
    ///
    public String getFullName();

    ///
    /// Returns a human-readable description of the bearer.
    ///
    public String getDescription();

    ///
    /// Returns the version string of the bearer.
    ///
    public String getVersionString();
}
