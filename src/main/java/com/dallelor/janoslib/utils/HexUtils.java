package com.dallelor.janoslib.utils;

import java.util.HexFormat;

public class HexUtils {

    /** Gives two upper-case hex digits a byte, e.g. {0x1A, 0x02} gives "1A02". */
    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
