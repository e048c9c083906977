package com.lanmenia.mapontracker;

/**
 * Written by hand: the Maven build has no Android plugin to generate it.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lanmenia.mapontracker";
}
