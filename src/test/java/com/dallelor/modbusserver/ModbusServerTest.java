/*
 * Starts Main once, on a daemon thread shared by all tests, and talks to it as a Modbus TCP
 * client. The tests check the replies and their effects through JANOS: registry setup, login, bit
 * and register reads, writes, pulses, registry access, device identification, mapped modules and
 * stopping. pdu builds a request's bytes, and request wraps them in an MBAP header and unwraps the
 * reply for a byte-by-byte comparison. All tests share one server and one device state, so each
 * sets up the outputs or registers it relies on.
 */
package com.dallelor.modbusserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.system.Application;
import com.dallelor.system.Immutable;
import com.dallelor.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The server started as Main starts it, on the stand-in device, used by a Modbus TCP client.
 */
public class ModbusServerTest {

    /**
     * SWITCH is the module the tests expect at holding register 1100; SENSOR is the one read as
     * floats at register 1000.
     */
    private static final long SWITCH = 0x6D00000017AB4212L;
    private static final long SENSOR = 0xF60000001C7A287EL;

    /**
     * Set once and never cleared, so Main keeps running for the rest of the test JVM.
     */
    private static Thread _main;

    /** Starts Main once for all tests, and connects a client to it. */
    static Socket connect() throws Exception {
        // The class lock keeps tests from starting Main twice.
        synchronized (ModbusServerTest.class) {
            if (_main == null) {
                _main = new Thread(() -> Main.main(new String[0]), "Main");
                _main.setDaemon(true);
                _main.start();
            }
        }
        // The port comes from the registry, 502 if missing. The loop retries every 100 ms, up to
        // 101 attempts or about ten seconds, because the server opens its port some time after
        // Main starts; the last failure is rethrown.
        int port = JANOS.getRegistryInt("ModbusServer/Port", 502);
        for (int tries = 0; ; tries++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                // The 5 second read timeout turns a missing reply into a failed test rather than a
                // hang.
                socket.setSoTimeout(5000);
                return socket;
            } catch (IOException ex) {
                if (tries == 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    /** A client logged in as the sample's admin. */
    static Socket session() throws Exception {
        Socket socket = connect();
        // Function 0x64 with an empty name and Base64 "admin:admin" logs in; this reply is not
        // checked.
        request(socket, pdu(0x64, "", base64("admin:admin")));
        return socket;
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /** The parts as bytes: an Integer is one byte, a Short two, a String its length and its characters. */
    static byte[] pdu(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                byte[] text = ((String) part).getBytes();
                out.write(text.length);
                out.write(text, 0, text.length);
            } else if (part instanceof Short) {
                // Shorts go out big-endian, high byte first: pdu(0x03, (short) 0, (short) 1) gives
                // 03 00 00 00 01.
                out.write((Short) part >> 8);
                out.write((Short) part);
            } else {
                // ByteArrayOutputStream.write keeps only the low eight bits, so any two-byte value
                // must be passed as a Short.
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    /** Sends one request (function code and data) and gives the reply's function code and data. */
    static byte[] request(Socket socket, byte[] pdu) throws IOException {
        // One write a frame: the server takes the MBAP header from a single read.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        // MBAP header: transaction id 1, protocol id 0, a length that counts the unit id plus the
        // PDU, then unit id 1. A 5-byte PDU gives a length of 6.
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(1 + pdu.length);
        out.writeByte(1);
        out.write(pdu);
        socket.getOutputStream().write(frame.toByteArray());

        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Skips the transaction and protocol ids. The length field minus the unit id gives the
        // reply PDU's size.
        in.readFully(new byte[4]);
        byte[] reply = new byte[in.readUnsignedShort() - 1];
        // Discards the reply's unit id.
        in.readFully(new byte[1]);
        in.readFully(reply);
        return reply;
    }

    /** Eight inputs of the stand-in from the given one as a byte, bit 0 the first. */
    static int inputs(int from) {
        int bits = 0;
        for (int i = 0; i < 8; i++) {
            // Bit i holds input from+i: inputs from and from+2 set give 0x05.
            bits |= (JANOS.isInputSet(from + i) ? 1 : 0) << i;
        }
        return bits;
    }

    /** Whether the server holds a session for this client. */
    static boolean connected(Socket client) {
        // toArray takes a snapshot of the shared Vector, so server threads adding or dropping
        // sessions cannot break the loop.
        for (Object comm : ModbusServer.connections.toArray()) {
            // The server-side socket's remote port equals this client's local port.
            if (((ModbusComm) comm).theSocket.getPort() == client.getLocalPort()) {
                return true;
            }
        }
        return false;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 100 tries, about five seconds. It returns quietly on
        // timeout, so the assertion after it reports a condition that never came true.
        for (int tries = 0; tries < 100 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void startSetsUpRegistryStoreAndLog() throws Exception {
        // A full login round trip shows Main has finished starting before the registry and files
        // are checked.
        session().close();
        assertEquals(Application.getAppVersion(), JANOS.getRegistryString("AppData/MODBUS_SERVER/$Version", null));
        // The expected Type of each module is the last two hex digits of its address, in lower
        // case.
        assertEquals("7e", JANOS.getRegistryString("OneWire/F60000001C7A287E/Type", null));
        assertEquals("28", JANOS.getRegistryString("OneWire/0000001A2B3C4D28/Type", null));
        // The mapped switch's address is expected under Externals, keyed in lower case, and not
        // under OneWire.
        assertEquals(null, JANOS.getRegistryString("OneWire/6D00000017AB4212/ModbusAddress", null));
        assertEquals("1100", JANOS.getRegistryString("Externals/6d00000017ab4212/ModbusAddress", null));
        assertEquals("true", JANOS.getRegistryString("ModbusServer/Login", null));
        assertEquals("90000", JANOS.getRegistryString("ModbusServer/Timeout", null));
        // The store file Modbus00 must be created at 8192 bytes.
        assertEquals(8192, Files.size(Paths.get("Modbus00")));

        // The log is written asynchronously, so the test waits for it to drain before reading the
        // file.
        waitUntil(() -> !AppLog.isBusy());
        String log = new String(Files.readAllBytes(Paths.get(Application.getAppInstanceName() + ".log")));
        assertTrue(log.contains(", VITAL " + Application.getAppInstanceName() + " v" + Application.getAppVersion() + "\r\n"));
    }

    @Test
    public void sessionDropsBadHeadersAndEndsWhenIdle() throws Exception {
        // The session opened next must keep the 500 ms timeout it starts with, since the key goes
        // back to 90000 at once and the read below still ends when the session idles.
        JANOS.setRegistryString("ModbusServer/Timeout", "500");
        try (Socket socket = session()) {
            JANOS.setRegistryString("ModbusServer/Timeout", "90000");
            // Protocol id 5, then length 0: both dropped without a reply.
            socket.getOutputStream().write(pdu((short) 1, (short) 5, (short) 1, 1, (short) 2, (short) 0, (short) 0, 1));
            // Register 0 reads as two bytes: the low byte of the outputs, then inputs 1 to 8.
            byte[] status = pdu(0x03, 2, JANOS.getOutputStates() & 0xFF, inputs(0));
            assertArrayEquals(status, request(socket, pdu(0x03, (short) 0, (short) 1)));
            assertTrue(connected(socket));

            // The read blocks until the server closes the idle session, well within the 5 second
            // socket timeout; -1 is end of stream.
            assertEquals(-1, socket.getInputStream().read());
            assertFalse(connected(socket));
        }
    }

    @Test
    public void loginIsRequiredAndCheckedAgainstAccounts() throws Exception {
        try (Socket socket = connect()) {
            // Before login, a read gets exception reply 0x83 with code 1.
            assertArrayEquals(pdu(0x83, 1), request(socket, pdu(0x03, (short) 0, (short) 1)));
            // With an empty name, the second field is Base64 of "name:password". A wrong password
            // or text that is not Base64 gives 0xFF, and success gives the account id, here 1.
            assertArrayEquals(pdu(0x64, 0xFF), request(socket, pdu(0x64, "", base64("admin:wrong"))));
            assertArrayEquals(pdu(0x64, 0xFF), request(socket, pdu(0x64, "", "not base64!")));
            assertArrayEquals(pdu(0x64, 1), request(socket, pdu(0x64, "", base64("admin:admin"))));
            // With a name given, the password is plain text, and success replies 0x80 instead of
            // the account id.
            assertArrayEquals(pdu(0x64, 0xFF), request(socket, pdu(0x64, "admin", "wrong")));
            assertArrayEquals(pdu(0x64, 0x80), request(socket, pdu(0x64, "admin", "admin")));
        }
    }

    @Test
    public void readsInputsAndOutputsAsBits() throws Exception {
        // Outputs 1 and 16 on; the mask 0xFFFF applies all sixteen bits.
        JANOS.setOutputStates(0x8001, 0xFFFF);
        try (Socket socket = session()) {
            // Discrete inputs from 0 give inputs 1 to 8, then outputs 1 to 8, so 0x01 is output 1.
            // Coils from 1296 give inputs 9 to 16, then outputs 9 to 16, so 0x80 is output 16.
            assertArrayEquals(pdu(0x02, 2, inputs(0), 0x01), request(socket, pdu(0x02, (short) 0, (short) 16)));
            assertArrayEquals(pdu(0x01, 2, inputs(8), 0x80), request(socket, pdu(0x01, (short) 1296, (short) 16)));
        }
    }

    @Test
    public void readsStatusCountersAndUsageMetersAsRegisters() throws Exception {
        JANOS.setOutputStates(0x0201, 0xFFFF);
        try (Socket socket = session()) {
            // 21 input registers from 0 are 42 bytes: the status register (outputs low byte 0x01,
            // then inputs 1 to 8), eight 32-bit counters, then a 64-bit usage meter (1 + 16 + 4 =
            // 21). Adding the function code and byte count makes 44.
            ByteBuffer first = ByteBuffer.allocate(44).put(pdu(0x04, 42, 0x01, inputs(0)));
            for (int i = 0; i < 8; i++) {
                first.putInt(JANOS.getInputCounter(i));
            }
            first.putLong(JANOS.getUsageMeter(0));
            assertArrayEquals(first.array(), request(socket, pdu(0x04, (short) 0, (short) 21)));

            // Holding register 81 gives outputs 9 to 16 (0x02 is output 10) and inputs 9 to 16,
            // then counters 9 and 10: five registers, ten bytes.
            ByteBuffer second = ByteBuffer.allocate(12).put(pdu(0x03, 10, 0x02, inputs(8)));
            second.putInt(JANOS.getInputCounter(8)).putInt(JANOS.getInputCounter(9));
            assertArrayEquals(second.array(), request(socket, pdu(0x03, (short) 81, (short) 5)));
        }
    }

    @Test
    public void writeSingleCoilSwitchesRelaysAndStoreBits() throws Exception {
        JANOS.setOutputStates(0, 0xFFFF);
        try (Socket socket = session()) {
            // Write single coil echoes its request, and 0xFF00 means on. Coil 8 is output 1 and
            // coil 1304 is output 9, hence 0x0101.
            byte[] relay1 = pdu(0x05, (short) 8, (short) 0xFF00);
            assertArrayEquals(relay1, request(socket, relay1));
            request(socket, pdu(0x05, (short) 1304, (short) 0xFF00));
            assertEquals(0x0101, JANOS.getOutputStates());

            // Coil 2000 lies in the store and reads back as 1.
            request(socket, pdu(0x05, (short) 2000, (short) 0xFF00));
            assertArrayEquals(pdu(0x01, 1, 1), request(socket, pdu(0x01, (short) 2000, (short) 1)));
        }
    }

    @Test
    public void writeSingleRegisterSetsOutputsAndCounter() throws Exception {
        try (Socket socket = session()) {
            // Register 0's high byte sets outputs 1 to 8 (0x03 gives outputs 1 and 2), and
            // register 81 sets outputs 9 to 16 (0x05 gives 9 and 11), together 0x0503.
            request(socket, pdu(0x06, (short) 0, (short) 0x0300));
            request(socket, pdu(0x06, (short) 81, (short) 0x0500));
            assertEquals(0x0503, JANOS.getOutputStates());

            // Counter 1 spans registers 1 and 2, high word first, so writing 0 and then 5 sets it
            // to 5.
            request(socket, pdu(0x06, (short) 1, (short) 0));
            byte[] counter1 = pdu(0x06, (short) 2, (short) 5);
            assertArrayEquals(counter1, request(socket, counter1));
            assertEquals(5, JANOS.getInputCounter(0));

            // Counters 9-16 cannot be set.
            assertArrayEquals(pdu(0x86, 2), request(socket, pdu(0x06, (short) 83, (short) 1)));
        }
    }

    @Test
    public void writeMultipleCoilsWithAndWithoutMask() throws Exception {
        JANOS.setOutputStates(0, 0xFFFF);
        try (Socket socket = session()) {
            // Start 8, eight coils, one data byte 0xA5 sets the outputs to 0xA5; the reply echoes
            // the address and count.
            assertArrayEquals(pdu(0x0F, (short) 8, (short) 8), request(socket, pdu(0x0F, (short) 8, (short) 8, 1, 0xA5)));
            assertEquals(0xA5, JANOS.getOutputStates());
            // 0x69 adds a mask byte: only bits set in 0x0F change, so the low nibble becomes 0xA
            // and 0xA0 stays, giving 0xAA.
            assertArrayEquals(pdu(0x69, (short) 8, (short) 8), request(socket, pdu(0x69, (short) 8, (short) 8, 1, 0x0F, 0x0A)));
            assertEquals(0xAA, JANOS.getOutputStates());
        }
    }

    @Test
    public void writeMultipleRegistersStoresAndResetsUsage() throws Exception {
        try (Socket socket = session()) {
            byte[] written = pdu(0x10, (short) 3000, (short) 2);
            // Holding registers from 3000 are the store: two registers with a byte count of 4 read
            // back as written.
            assertArrayEquals(written, request(socket, pdu(0x10, (short) 3000, (short) 2, 4, (short) 0x1234, (short) 0x5678)));
            assertArrayEquals(pdu(0x03, 4, 0x12, 0x34, 0x56, 0x78), request(socket, pdu(0x03, (short) 3000, (short) 2)));
            // 64 registers: a byte count above 127.
            byte[] many = pdu(0x10, (short) 3000, (short) 64);
            // The byte count 128 goes out as a single byte, followed by zero padding up to 6 + 128
            // bytes of PDU.
            assertArrayEquals(many, request(socket, Arrays.copyOf(pdu(0x10, (short) 3000, (short) 64, 128), 6 + 128)));

            // Zeroing the four registers from 17, the 64-bit meter in the layout above, resets
            // usage meter 1.
            request(socket, pdu(0x10, (short) 17, (short) 4, 8, (short) 0, (short) 0, (short) 0, (short) 0));
            assertEquals(0, JANOS.getUsageMeter(0));
        }
    }

    @Test
    public void maskWriteChangesOnlyItsRegister() throws Exception {
        try (Socket socket = session()) {
            // Sets store register 3100 to 0x1234 and 3101 to 0x5555.
            request(socket, pdu(0x10, (short) 3100, (short) 2, 4, (short) 0x1234, (short) 0x5555));
            // A longer read before it leaves its bytes in the connection's buffer.
            request(socket, pdu(0x03, (short) 0, (short) 10));
            // The mask write computes (value AND 0x00FF) OR (0xAB00 AND NOT 0x00FF) = 0x0034 |
            // 0xAB00 = 0xAB34, and 3101 must stay 0x5555.
            byte[] mask = pdu(0x16, (short) 3100, (short) 0x00FF, (short) 0xAB00);
            assertArrayEquals(mask, request(socket, mask));
            assertArrayEquals(pdu(0x03, 4, 0xAB, 0x34, 0x55, 0x55), request(socket, pdu(0x03, (short) 3100, (short) 2)));
        }
    }

    @Test
    public void readWriteRegistersWritesOnlyWhatItIsGiven() throws Exception {
        try (Socket socket = session()) {
            // 3201 is preset so the read-back can show the write left it alone.
            request(socket, pdu(0x06, (short) 3201, (short) 0x5555));
            ByteBuffer counter1 = ByteBuffer.allocate(6).put(pdu(0x17, 4)).putInt(JANOS.getInputCounter(0));
            // 0x17 reads two registers from 1 (counter 1) and writes one register at 3200 with
            // byte count 2, value 0x0102. The reply carries only the read data.
            byte[] reply = request(socket, pdu(0x17, (short) 1, (short) 2, (short) 3200, (short) 1, 2, (short) 0x0102));
            assertArrayEquals(counter1.array(), reply);
            assertArrayEquals(pdu(0x03, 4, 1, 2, 0x55, 0x55), request(socket, pdu(0x03, (short) 3200, (short) 2)));
            // A write count of 64 with byte count 128 and zero data still replies with counter 1.
            byte[] many = Arrays.copyOf(pdu(0x17, (short) 1, (short) 2, (short) 3200, (short) 64, 128), 10 + 128);
            assertArrayEquals(counter1.array(), request(socket, many));
        }
    }

    @Test
    public void identifiesTheDevice() throws Exception {
        try (Socket socket = session()) {
            // Read Device Identification (0x2B, MEI 14), basic category 1, from object 0. The
            // reply header must show conformity 0x81, no more to follow, next object 0 and three
            // objects, the last being object 2 with the JANOS version.
            byte[] basic = request(socket, pdu(0x2B, 14, 1, 0));
            byte[] revision = pdu(2, JANOS.getVersion());
            assertArrayEquals(pdu(0x2B, 14, 1, 0x81, 0, 0, 3, 0), Arrays.copyOf(basic, 8));
            assertArrayEquals(revision, Arrays.copyOfRange(basic, basic.length - revision.length, basic.length));

            // Category 4 asks for one object, here 2, and gets only that object.
            assertArrayEquals(pdu(0x2B, 14, 4, 0x81, 0, 0, 1, 2, JANOS.getVersion()), request(socket, pdu(0x2B, 14, 4, 2)));
        }
    }

    @Test
    public void pulsesOutputsAndPutsThemBack() throws Exception {
        JANOS.setOutputStates(0x0002, 0xFFFF);
        try (Socket socket = session()) {
            // 0x65 pulses coil 10 (output 3) with a value of 300. The output reads on at once
            // (0x0006) and then returns to 0x0002.
            byte[] relay3 = pdu(0x65, (short) 1, (short) 10, (short) 1, 1, 1, (short) 0, (short) 300);
            assertArrayEquals(pdu(0x65, (short) 1), request(socket, relay3));
            assertEquals(0x0006, JANOS.getOutputStates());
            waitUntil(() -> JANOS.getOutputStates() == 0x0002);

            // 0x68 from coil 8, two coils, mask 0x03, values 0x01: output 1 turns on and output 2
            // off (0x0001), and both go back afterwards.
            byte[] relays1and2 = pdu(0x68, (short) 1, (short) 8, (short) 2, 1, 0x03, 0x01, (short) 0, (short) 300);
            assertArrayEquals(pdu(0x68, (short) 1), request(socket, relays1and2));
            assertEquals(0x0001, JANOS.getOutputStates());
            waitUntil(() -> JANOS.getOutputStates() == 0x0002);
            assertEquals(0x0002, JANOS.getOutputStates());
        }
    }

    @Test
    public void writesAndReadsRegistryKeys() throws Exception {
        try (Socket socket = session()) {
            // 0x67 writes one key/value pair; the reply echoes the count.
            assertArrayEquals(pdu(0x67, (short) 1), request(socket, pdu(0x67, (short) 1, "Test/Modbus/Key", "value")));
            assertEquals("value", JANOS.getRegistryString("Test/Modbus/Key", null));

            // 0x66 reads two keys, each led by a two-byte number that comes back with its value.
            // The missing key is left out, so the count drops to 1.
            byte[] read = pdu(0x66, (short) 2, (short) 7, "Test/Modbus/Key", (short) 8, "Test/Modbus/Missing");
            assertArrayEquals(pdu(0x66, (short) 1, (short) 7, "value"), request(socket, read));
        }
    }

    @Test
    public void refusesUnknownFunctionsAndCountsOutOfRange() throws Exception {
        try (Socket socket = session()) {
            // Unknown function 0x50 gets 0x50 | 0x80 = 0xD0 with code 1.
            assertArrayEquals(pdu(0xD0, 1), request(socket, pdu(0x50, 0, 0)));
            // A count of 126 gets exception code 3.
            assertArrayEquals(pdu(0x83, 3), request(socket, pdu(0x03, (short) 0, (short) 126)));
            // The next request is read whole.
            assertArrayEquals(pdu(0x03, 2, JANOS.getOutputStates() & 0xFF, inputs(0)), request(socket, pdu(0x03, (short) 0, (short) 1)));
        }
    }

    @Test
    public void mappedModuleIsReadFreshAndWrittenBack() throws Exception {
        try (Socket socket = session()) {
            // Register 1100 maps to SWITCH's memory; the value 0x0102 goes out as bytes 01 02.
            request(socket, pdu(0x06, (short) 1100, (short) 0x0102));
            // The device is written after the reply, and read back fresh for the next request.
            assertArrayEquals(pdu(0x03, 2, 1, 2), request(socket, pdu(0x03, (short) 1100, (short) 1)));
            assertArrayEquals(new byte[] {1, 2}, Arrays.copyOf(JANOS.readDeviceBlock(SWITCH), 2));

            // A direct change to the module shows on the next read, so the server does not answer
            // from a cached copy.
            JANOS.writeDeviceBlock(SWITCH, new byte[] {3, 4});
            assertArrayEquals(pdu(0x03, 2, 3, 4), request(socket, pdu(0x03, (short) 1100, (short) 1)));
        }
    }

    @Test
    public void sensorReadingComesBackAsFloats() throws Exception {
        ByteBuffer memory = ByteBuffer.wrap(JANOS.readDeviceBlock(SENSOR)).order(ByteOrder.LITTLE_ENDIAN);
        // The sensor holds a little-endian short at 0x22 in sixteenths: 400 gives 25.0.
        float celsius = memory.getShort(0x22) / 16f;
        try (Socket socket = session()) {
            // Skips the function code and byte count. Registers 1000 to 1005 hold three big-endian
            // floats: Celsius, Fahrenheit, then the value at 0x24 with the same scaling.
            ByteBuffer reply = ByteBuffer.wrap(request(socket, pdu(0x03, (short) 1000, (short) 6)), 2, 12);
            assertEquals(celsius, reply.getFloat(), 0.01);
            assertEquals(celsius * 9 / 5 + 32, reply.getFloat(), 0.01);
            assertEquals(memory.getShort(0x24) / 16f, reply.getFloat(), 0.01);
        }
    }

    @Test
    public void stopClosesTheClients() throws Exception {
        session().close();
        // The constructors below may replace these static fields; finally restores them for Main's
        // server and later tests.
        Immutable store = ModbusServer.store;
        Vector connections = ModbusServer.connections;
        String port = JANOS.getRegistryString("ModbusServer/Port", null);
        try {
            // On a port in use it still keeps a client list, for when run() reopens the port.
            ModbusServer.connections = null;
            // Main already holds the port.
            new ModbusServer();
            assertTrue(ModbusServer.connections != null);

            // A second port, so the new server can run beside Main's.
            JANOS.setRegistryString("ModbusServer/Port", "5021");
            ModbusServer server = new ModbusServer();
            // start() runs only a program's first server, here Main's.
            new Thread(server).start();
            try (Socket socket = new Socket("127.0.0.1", 5021)) {
                socket.setSoTimeout(5000);
                // Logs in with a plain name and password so the server holds a session for this
                // client.
                request(socket, pdu(0x64, "admin", "admin"));
                waitUntil(() -> connected(socket));
                server.stop();
                // stop closes the client's connection, so the read sees end of stream.
                assertEquals(-1, socket.getInputStream().read());
            }
        } finally {
            JANOS.setRegistryString("ModbusServer/Port", port);
            ModbusServer.store = store;
            ModbusServer.connections = connections;
        }
    }
}
