package com.dallelor.janoslib.debug;

/**
 * Switches the debug output on or off at build time.
 */
public class DEBUG {

    public static final boolean ON = false;
}
