package com.lantarex.vncserver.android;

public final class R
{
    private R() {}
}
