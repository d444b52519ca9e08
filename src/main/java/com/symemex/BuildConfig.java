package com.symemex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
