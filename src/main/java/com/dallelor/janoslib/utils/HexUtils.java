package com.dallelor.janoslib.utils;

public class HexUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Gives two upper-case hex digits a byte, e.g. {0x1A, 0x02} gives "1A02". */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }
}
