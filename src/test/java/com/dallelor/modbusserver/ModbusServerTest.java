package com.dallelor.modbusserver;

import static org.junit.Assert.assertArrayEquals;

import com.dallelor.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/**
 * The server started as Main starts it, on the stand-in device, used by a Modbus TCP client.
 */
public class ModbusServerTest {

    private static Thread _main;

    /** Starts Main once for all tests, and connects a client to it. */
    static Socket connect() throws Exception {
        synchronized (ModbusServerTest.class) {
            if (_main == null) {
                _main = new Thread(() -> Main.main(new String[0]), "Main");
                _main.setDaemon(true);
                _main.start();
            }
        }
        int port = JANOS.getRegistryInt("ModbusServer/Port", 502);
        for (int tries = 0; ; tries++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException ex) {
                if (tries == 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Sends one request and gives the reply after its function code. */
    static byte[] request(Socket socket, int function, byte[] data) throws IOException {
        // One write a frame: the server takes the MBAP header from a single read.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(2 + data.length);
        out.writeByte(1);
        out.writeByte(function);
        out.write(data);
        socket.getOutputStream().write(frame.toByteArray());

        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readFully(new byte[4]);
        byte[] reply = new byte[in.readUnsignedShort() - 2];
        in.readFully(new byte[2]);
        in.readFully(reply);
        return reply;
    }

    @Test
    public void answersReadAfterLogin() throws Exception {
        try (Socket socket = connect()) {
            byte[] login = Base64.getEncoder().encode("admin:admin".getBytes(StandardCharsets.US_ASCII));
            byte[] data = new byte[2 + login.length];
            data[1] = (byte) login.length;
            System.arraycopy(login, 0, data, 2, login.length);
            assertArrayEquals(new byte[] {1}, request(socket, 0x64, data));

            int inputs = 0;
            for (int i = 0; i < 8; i++) {
                inputs |= (JANOS.isInputSet(i) ? 1 : 0) << i;
            }
            byte[] reply = request(socket, 0x03, new byte[] {0, 0, 0, 1});
            assertArrayEquals(new byte[] {2, (byte) JANOS.getOutputStates(), (byte) inputs}, reply);
        }
    }
}
