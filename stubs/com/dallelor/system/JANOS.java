/*
 * Stand-in for the controller's runtime class JANOS, so that the server runs on an ordinary JVM.
 * On the controller the runtime supplies this class itself; this file is not part of the program.
 *
 * The device is read from the plain properties file named by the system property janos.device:
 *   registry.<key>=<value>              registry keys
 *   input.states=1,0,...                states of inputs 1-16 (1 = on)
 *   input.counters=120,0,...            counters of inputs 1-16
 *   input.usage=3600000,0,...           usage meters of inputs 1-16
 *   account.<name>=<password>,<id>      the accounts a login is checked against
 *   device.<ROMID>=<memory in hex>      external 1-wire devices
 *   version=<text>                      the runtime's version
 * What the program does to the device (outputs, writes to external devices, syslog lines) is
 * printed. The registry and the device are kept in memory only.
 */
package com.dallelor.system;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class JANOS {

    private static final long START = System.currentTimeMillis();
    private static final Properties DEVICE = new Properties();

    /** Registry keys by lower-case name; each holds the name as set and the value. */
    private static final Hashtable<String, String[]> REGISTRY = new Hashtable<>();
    private static final Map<Long, byte[]> DEVICES = new TreeMap<>();
    private static final boolean[] INPUTS = new boolean[16];
    private static final int[] COUNTERS = new int[16];
    /** The program reads usage meters 1-32; those after the inputs' 16 start at 0 here. */
    private static final long[] USAGE = new long[32];
    private static int _outputs = 0;
    private static int _watchdogTimeout = 0;
    private static int _watchdogAction = 0;
    private static long _watchdogFed = 0;

    static {
        String file = System.getProperty("janos.device");
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                DEVICE.load(in);
            } catch (IOException ex) {
                throw new UncheckedIOException("cannot read the device file " + file, ex);
            }
        }
        for (String name : DEVICE.stringPropertyNames()) {
            String value = DEVICE.getProperty(name).trim();
            if (name.startsWith("registry.")) {
                setRegistryString(name.substring(9), value);
            } else if (name.startsWith("device.")) {
                DEVICES.put(Long.parseUnsignedLong(name.substring(7), 16), HexFormat.of().parseHex(value));
            }
        }
        long[] states = seed("input.states");
        long[] counters = seed("input.counters");
        long[] usage = seed("input.usage");
        for (int i = 0; i < 16; i++) {
            INPUTS[i] = states[i] != 0;
            COUNTERS[i] = (int) counters[i];
            USAGE[i] = usage[i];
        }
    }

    private static long[] seed(String name) {
        long[] values = new long[16];
        String[] items = DEVICE.getProperty(name, "").split(",");
        for (int i = 0; i < items.length && i < 16; i++) {
            if (!items[i].trim().isEmpty()) {
                values[i] = Long.parseLong(items[i].trim());
            }
        }
        return values;
    }

    // ---- System

    public static String getVersion() {
        return DEVICE.getProperty("version", "stand-in");
    }

    public static int getProcessID() {
        return (int) ProcessHandle.current().pid();
    }

    public static long uptimeMillis() {
        return System.currentTimeMillis() - START;
    }

    public static void syslog(String line) {
        System.out.println("syslog: " + line);
    }

    public static void flashStatusLED() {
    }

    /** Arms the application watchdog: it must be fed within timeoutMillis, else action is taken. */
    public static synchronized void setWatchdog(int timeoutMillis, int action) {
        _watchdogTimeout = timeoutMillis;
        _watchdogAction = action;
        _watchdogFed = uptimeMillis();
        System.out.println("application watchdog armed: " + timeoutMillis + " ms, action " + action);
    }

    public static synchronized void feedWatchdog() {
        long now = uptimeMillis();
        if (_watchdogTimeout > 0 && now - _watchdogFed > _watchdogTimeout) {
            System.out.println("application watchdog expired: action " + _watchdogAction);
        }
        _watchdogFed = now;
    }

    /** Gives the account's id when the name and password match one, else -1. */
    public static int authenticate(String name, String password) {
        String account = DEVICE.getProperty("account." + name);
        if (account == null) {
            return -1;
        }
        int comma = account.lastIndexOf(',');
        if (!account.substring(0, comma).equals(password)) {
            return -1;
        }
        return Integer.parseInt(account.substring(comma + 1).trim());
    }

    // ---- Registry

    public static String getRegistryString(String key, String defaultValue) {
        String[] entry = REGISTRY.get(key.toLowerCase());
        return entry == null ? defaultValue : entry[1];
    }

    public static int getRegistryInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getRegistryString(key, "").trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /** Gives the key's name as the registry holds it and its value, or null for a key not set. */
    public static String[] getRegistryKey(String key) {
        String[] entry = REGISTRY.get(key.toLowerCase());
        return entry == null ? null : entry.clone();
    }

    /** Sets the key; an empty value removes it. */
    public static boolean setRegistryString(String key, String value) {
        if (value == null || value.isEmpty()) {
            REGISTRY.remove(key.toLowerCase());
        } else {
            REGISTRY.put(key.toLowerCase(), new String[] {key, value});
        }
        return true;
    }

    // ---- Inputs

    public static boolean isInputSet(int index) {
        return INPUTS[index];
    }

    /** The stand-in's inputs do not latch. */
    public static boolean isLatching(int index) {
        return false;
    }

    public static boolean isInputLatched(int index) {
        return INPUTS[index];
    }

    public static synchronized int getInputCounter(int index) {
        return COUNTERS[index];
    }

    public static synchronized void setInputCounter(int index, int count) {
        COUNTERS[index] = count;
    }

    public static synchronized long getUsageMeter(int index) {
        return USAGE[index];
    }

    public static synchronized void resetUsageMeter(int index) {
        USAGE[index] = 0;
    }

    // ---- Outputs: bit 0 is output 1

    public static synchronized int getOutputStates() {
        return _outputs;
    }

    public static synchronized void setOutputStates(int states, int mask) {
        _outputs = (_outputs & ~mask) | (states & mask);
        System.out.println("outputs 1-16: " + outputsText());
    }

    public static void setOutputRelay(int index, boolean state) {
        setOutputStates(state ? 1 << index : 0, 1 << index);
    }

    /** Sets the outputs under mask, and puts them back as they were after ms milliseconds. */
    public static synchronized void setOutputPulsed(int states, int mask, int ms) {
        final int before = _outputs;
        setOutputStates(states, mask);
        Thread restore = new Thread(() -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ex) {
                return;
            }
            setOutputStates(before, mask);
        }, "Output Pulse");
        restore.setDaemon(true);
        restore.start();
    }

    private static String outputsText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            text.append((_outputs >> i) & 1);
        }
        return text.toString();
    }

    // ---- External 1-wire devices

    public static synchronized long[] getExternalDeviceList() throws IOException {
        long[] list = new long[DEVICES.size()];
        int i = 0;
        for (long romId : DEVICES.keySet()) {
            list[i++] = romId;
        }
        return list;
    }

    public static synchronized byte[] readDeviceBlock(long romId) throws IOException {
        return memory(romId).clone();
    }

    /** The stand-in writes the block at the start of the device's memory. */
    public static synchronized void writeDeviceBlock(long romId, byte[] block) throws IOException {
        byte[] memory = memory(romId);
        System.arraycopy(block, 0, memory, 0, Math.min(block.length, memory.length));
        System.out.println(String.format("device %016X written: ", romId)
                + HexFormat.of().withUpperCase().formatHex(block));
    }

    private static byte[] memory(long romId) throws IOException {
        byte[] memory = DEVICES.get(romId);
        if (memory == null) {
            throw new IOException("no device " + Long.toHexString(romId));
        }
        return memory;
    }
}
