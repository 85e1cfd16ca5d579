package com.cyteno.bterm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
