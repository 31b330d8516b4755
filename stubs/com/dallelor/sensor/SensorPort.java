/*
 * Stand-in for the controller's runtime class SensorPort: the 1-wire bus of external devices.
 * On the controller the runtime supplies this class itself; this file is not part of the program.
 * It answers the read-memory command (0xF0, address low, address high) from the devices that the
 * JANOS stand-in holds.
 */
package com.dallelor.sensor;

import com.dallelor.system.JANOS;

import java.io.IOException;

public class SensorPort {

    private boolean _open;
    private long _selected;

    public static long[] externalDeviceList() throws IOException {
        return JANOS.getExternalDeviceList();
    }

    public void open() throws IOException {
        _open = true;
    }

    public void select(long address) throws IOException {
        if (!_open) {
            throw new IOException("sensor port not open");
        }
        JANOS.readDeviceBlock(address);
        _selected = address;
    }

    /** Sends the command in data and puts the device's answer in the bytes after it. */
    public void data(byte[] data, int offset, int length) throws IOException {
        if (!_open || data[offset] != (byte) 0xF0) {
            throw new IOException("sensor port command not supported");
        }
        byte[] memory = JANOS.readDeviceBlock(_selected);
        int address = (data[offset + 1] & 0xFF) | ((data[offset + 2] & 0xFF) << 8);
        for (int i = 3; i < length && address + i - 3 < memory.length; i++) {
            data[offset + i] = memory[address + i - 3];
        }
    }

    public void close() throws IOException {
        _open = false;
    }
}
