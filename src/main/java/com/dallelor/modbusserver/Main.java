/*
 * Starts the Modbus server process. It registers the application, then records each external
 * device's type byte in the registry and seeds a debug registry default. Finally it starts the
 * server thread and the watchdog, and parks the main thread.
 */
package com.dallelor.modbusserver;

import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.system.RegistryHelper;
import com.dallelor.system.JANOS;

public class Main {

    public static void main(String[] args) {
        // Creating AssemblyInfo runs its static initializer, so the name and version are set
        // before init reads them.
        Application.init(new AssemblyInfo());

        try {
            long[] romIds = JANOS.getExternalDeviceList();
            for(int i = 0;i < romIds.length;i++) {
                // The low byte of each ROM ID is the device type, and the ID is left-padded to 16
                // uppercase hex digits. For example, 0x2A1 becomes 00000000000002A1 with type
                // "a1".
                int deviceType = (int)(romIds[i] & 0xff);
                String busId = "0000000000000000" + Long.toHexString(romIds[i]).toUpperCase();
                busId = busId.substring(busId.length()-16);
                JANOS.setRegistryString("OneWire/"+busId+"/Type", Integer.toHexString(deviceType));
            }

            RegistryHelper.getRegistryKey("AppData/Modbus_Server/Debug/ElapsedTimeTrigger", 750);

            ModbusServer modbusServer = new ModbusServer();
            modbusServer.start();

            Application.enableApplicationWatchdog(0);
            // Keeps main alive while the server thread runs.
            Application.sleepForever();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
