package net.torverex.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
