package com.dallelor.janoslib.system;

import static org.junit.Assert.assertEquals;

import com.dallelor.system.JANOS;

import org.junit.Test;

public class RegistryHelperTest {

    @Test
    public void missingKeyIsAddedWithDefault() {
        assertEquals(42, RegistryHelper.getRegistryKey("Test/Missing/Int", 42));
        assertEquals("42", JANOS.getRegistryString("Test/Missing/Int", null));
        assertEquals(false, RegistryHelper.getRegistryKey("Test/Missing/Bool", false));
        assertEquals("false", JANOS.getRegistryString("Test/Missing/Bool", null));

        JANOS.setRegistryString("Test/Set/Int", "7");
        assertEquals(7, RegistryHelper.getRegistryKey("Test/Set/Int", 42));
        JANOS.setRegistryString("Test/Set/Bool", "true");
        assertEquals(true, RegistryHelper.getRegistryKey("Test/Set/Bool", false));
    }
}
