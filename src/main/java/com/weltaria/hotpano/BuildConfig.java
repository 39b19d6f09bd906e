package com.weltaria.hotpano;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
