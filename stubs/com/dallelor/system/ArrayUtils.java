/*
 * Stand-in for the controller's runtime class ArrayUtils: big-endian values in byte arrays.
 * On the controller the runtime supplies this class itself; this file is not part of the program.
 */
package com.dallelor.system;

import java.nio.ByteBuffer;

public class ArrayUtils {

    public static short getShort(byte[] data, int offset) {
        return ByteBuffer.wrap(data).getShort(offset);
    }

    public static void setShort(byte[] data, int offset, short value) {
        ByteBuffer.wrap(data).putShort(offset, value);
    }

    public static void setInt(byte[] data, int offset, int value) {
        ByteBuffer.wrap(data).putInt(offset, value);
    }

    public static short swapEndian(short value) {
        return Short.reverseBytes(value);
    }

    public static void arraycopy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
}
