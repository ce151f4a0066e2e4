package com.epson.mobilephone.cameracopy;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
