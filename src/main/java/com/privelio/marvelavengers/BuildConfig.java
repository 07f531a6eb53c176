package com.privelio.marvelavengers;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
