package com.lantarex.android.remote.view;

public final class R {
    private R() {}
}
