package com.dallelor.modbusserver;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.system.RegistryHelper;
import com.dallelor.sensor.SensorPort;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class ExternalModuleConfig {

    public static void init() {
        // Find all the external one-wire devices connected
        // and resolve the modbus address of each one.

        try {
            final long[] modules = SensorPort.externalDeviceList();

            for (long module : modules) {
                // Left-pads to 16 hex digits, e.g. 0xabc becomes "0000000000000abc" (lowercase).
                String ROMID = "0000000000000000" + Long.toHexString(module);
                ROMID = ROMID.substring(ROMID.length()-16);
                // Result discarded; the call is made for its registry moves.
                getModbusAddressForModule(ROMID);
            }
        }
        catch(IOException ex) {
            AppLog.error("Error enumerating externaldevices", ex);
        }

    }

    public static int getModbusAddressForModule(String ROMID) {
        // Move the address from the old OneWire key to the Externals key
        String MODBUS_ADDRESS_REGISTRY_KEY_STRING ="OneWire/" + ROMID + "/ModbusAddress";
        // The old OneWire value, or -1 when absent, becomes the default for the Externals key. The
        // old key is then blanked.
        int storeAddress = JANOS.getRegistryInt(MODBUS_ADDRESS_REGISTRY_KEY_STRING, -1);
        JANOS.setRegistryString(MODBUS_ADDRESS_REGISTRY_KEY_STRING, "");

        MODBUS_ADDRESS_REGISTRY_KEY_STRING ="Externals/" + ROMID + "/ModbusAddress";
        return RegistryHelper.getRegistryKey(MODBUS_ADDRESS_REGISTRY_KEY_STRING, storeAddress);
    }
}
