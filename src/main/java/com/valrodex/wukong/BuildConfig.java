package com.valrodex.wukong;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
