/*
 * Each getter first writes its default, as a string, to a key that is absent, so the key then
 * shows in the registry. It then reads the key back through JANOS.
 */
package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

/**
 * Reads registry keys, adding a key that is missing with its default.
 */
public class RegistryHelper {

    public static int getRegistryKey(String key, int defaultValue) {
        addIfMissing(key, String.valueOf(defaultValue));
        return JANOS.getRegistryInt(key, defaultValue);
    }

    public static boolean getRegistryKey(String key, boolean defaultValue) {
        addIfMissing(key, String.valueOf(defaultValue));
        // Any stored text other than "true", ignoring case and surrounding spaces, reads as false,
        // even when the default was true.
        return JANOS.getRegistryString(key, "").trim().equalsIgnoreCase("true");
    }

    private static void addIfMissing(String key, String defaultValue) {
        if (null == JANOS.getRegistryKey(key)) {
            JANOS.setRegistryString(key, defaultValue);
        }
    }
}
