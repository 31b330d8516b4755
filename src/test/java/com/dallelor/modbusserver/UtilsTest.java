package com.dallelor.modbusserver;

import static org.junit.Assert.assertEquals;

import java.util.Base64;

import org.junit.Test;

public class UtilsTest {

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @Test
    public void base64LoginIsCheckedAgainstAccounts() {
        assertEquals(1, Utils.decodeAuthorization(base64("admin:admin")));
        assertEquals(0xFF, Utils.decodeAuthorization(base64("admin:wrong")));
        assertEquals(0xFF, Utils.decodeAuthorization("not base64!"));
    }
}
