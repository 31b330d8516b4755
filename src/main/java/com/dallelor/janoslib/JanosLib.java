package com.dallelor.janoslib;

/**
 * The library's own version, logged in the banner and kept in the registry.
 */
public class JanosLib {

    private static final String VERSION = "1.0";

    public static String getVersion() {
        return VERSION;
    }
}
