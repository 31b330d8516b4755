package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

/**
 * The unit's details, read from the device's registry.
 */
public class UnitConfig {

    public static final String SERIAL_NUMBER = JANOS.getRegistryString("$SerialNumber", "");
    public static final String MODEL = JANOS.getRegistryString("$Model", "");
}
