package com.velvino.khachack;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
