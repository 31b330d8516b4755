package com.dallelor.janoslib.system;

import java.util.UUID;

/**
 * The application's identity, set by the static block of its AssemblyInfo subclass.
 */
public abstract class AssemblyBase {

    protected static String NAME;
    /** May hold a build tool's comment markers between its numbers. */
    protected static String VERSION;
    protected static String BUILD_TIME = "";

    public static String getName() {
        return NAME;
    }

    /** The version without the build tool's markers, e.g. "1.5.220". */
    public static String getVersion() {
        return VERSION.replaceAll("/\\*.*?\\*/", "");
    }

    /** A UUID derived from the application's name, the same on every run. */
    public static String getUUID() {
        return UUID.nameUUIDFromBytes(NAME.getBytes()).toString();
    }

    public static String getBuildTime() {
        return BUILD_TIME;
    }
}
