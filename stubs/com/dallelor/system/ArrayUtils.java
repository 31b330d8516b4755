/*
 * Stand-in for the controller's runtime class ArrayUtils: big-endian values in byte arrays.
 * On the controller the runtime supplies this class itself; this file is not part of the program.
 */
package com.dallelor.system;

public class ArrayUtils {

    public static short getShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static void setShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static void setInt(byte[] data, int offset, int value) {
        setShort(data, offset, (short) (value >> 16));
        setShort(data, offset + 2, (short) value);
    }

    public static short swapEndian(short value) {
        return Short.reverseBytes(value);
    }

    public static void arraycopy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
}
