package com.dallelor.modbusserver;

import com.dallelor.system.JANOS;

import java.util.Base64;

public class Utils {

    /**
     * Decodes Base64 text; text that is not Base64 gives "".
     */
    public static String decode64(String text) {
        try {
            return new String(Base64.getDecoder().decode(text.trim()));
        } catch (IllegalArgumentException ex) {
            return "";
        }
    }

    /**
     * Checks a Base64 "name:password" against the device's accounts: gives the account's id, or
     * 0xFF when the check fails.
     */
    public static int decodeAuthorization(String authorization) {
        String credentials = decode64(authorization);
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return 0xFF;
        }
        int id = JANOS.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
        return id < 0 ? 0xFF : id;
    }
}
