package com.welvizo.hindisongs;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
