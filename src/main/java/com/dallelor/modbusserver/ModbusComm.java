/*
 * Serves one Modbus TCP client connection. run reads each 7-byte MBAP header and the function
 * code, then dispatches to a handler that parses the request, checks counts and addresses, and
 * answers through sendResponse or sendExceptionResponse. Registers and coils live in a byte store
 * shared through ModbusServer.store: register n occupies bytes 2n and 2n + 1, and coil n sits in
 * register n / 16. wordRead and wordWrite keep registers below 256 in step with inputs, outputs,
 * counters and usage meters, while bitSet drives relay coils directly. External devices found at
 * construction are mapped onto register ranges; handlers queue the ones they touch, those devices
 * are re-read into the store before the handler works, and WriteQueuedExternal writes them back
 * afterwards.
 */
package com.dallelor.modbusserver;

import com.dallelor.janoslib.debug.DEBUG;
import com.dallelor.janoslib.debug.Stopwatch;
import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.system.RegistryHelper;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.sensor.SensorPort;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.Immutable;
import com.dallelor.system.JANOS;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ModbusComm implements Runnable {
    /**
     * One sensor port object shared by every connection; read7E locks on it so that only one
     * connection at a time opens, selects and talks to a device through it.
     */
    private static final SensorPort SENSOR_PORT = new SensorPort();

    public Socket theSocket;
    private DataInputStream modbusIn;
    private OutputStream modbusOut;
    /**
     * -1 means not logged in. User_Login100 sets it to the ID it derives, and while bLogin is on
     * run refuses every function but 0x64 as long as it stays -1.
     */
    private int loginID = -1;
    private boolean bLogin;
    /**
     * True only while run is blocked reading an MBAP header; the outer InterruptedIOException
     * handler in run uses it to tell an idle wait from a request that stalled part way.
     */
    private boolean bWaiting;
    /**
     * Header fields of the request being served. sendResponse and sendExceptionResponse copy
     * TransactionID, ProtocolID, UnitID and FunctionCode back into the reply, and
     * sendExceptionResponse uses Length to skip the rest of the frame.
     */
    private int TransactionID;
    private int ProtocolID;
    private int Length;
    private int UnitID;
    private int FunctionCode;
    /**
     * Replaced in the constructor by ModbusServer.store, so every connection reads and writes the
     * same register bytes, while the synchronized methods here lock only on their own connection
     * object.
     */
    private Immutable store = new Immutable();
    /**
     * Register address, as an Integer, to MappedDevice; every register of one device points at the
     * same MappedDevice object, so queue membership tests match per device.
     */
    private Hashtable mappings;
    /**
     * Devices touched by the current request, each held at most once. Filled by the Queue*External
     * methods and emptied either by ReadQueuedExternal(true) or by WriteQueuedExternal at the end
     * of every request.
     */
    private Vector devExternalQueue;
    /**
     * Reply payload buffer, 128 bytes at first, reused across requests and replaced by a larger
     * one when a reply needs more room.
     */
    private byte[] respbufr;
    /**
     * Scratch buffer passed to wordRead and bitRead, which allocate a new array when it is null or
     * shorter than the request needs.
     */
    private byte[] respdata;
    /**
     * Set by close so the request loop in run stops at its next pass.
     */
    private boolean _quit = false;
    /**
     * Keeps the not-logged-in warning to one log entry per connection, however many requests are
     * refused.
     */
    private boolean _notLoggedInLogged = false;
    /**
     * Started when each header arrives and stopped after the request; its split labels show where
     * the time went when a slow response is logged.
     */
    private Stopwatch _stopwatch = new Stopwatch("ResponseTime");

    /**
     * One external device placed in the register space: address is its 64-bit device address,
     * whose low byte is kept as type; baseAddress is the first register it occupies; array holds
     * the block last read by ReadQueuedExternal.
     */
    class MappedDevice {
        public long address;
        public byte[] array;
        int baseAddress;
        int type;
    }

    /**
     * Takes the shared store, reads the login setting and builds the register map for external
     * devices. Each device is read once here only to learn how many registers its block spans; the
     * data itself is not kept.
     */
    public ModbusComm(Socket sock) {
        this.store = ModbusServer.store;
        this.theSocket = sock;
        this.respbufr = new byte[128];
        this.devExternalQueue = new Vector();
        // Login checking is on unless the registry key ModbusServer/Login turns it off.
        bLogin = RegistryHelper.getRegistryKey("ModbusServer/Login",
                true);

        mappings = new Hashtable(1);

        // Stays empty if the device list cannot be read, in which case no devices are mapped and
        // the loop below does nothing.
        long[] addresses = new long[0];
        try {
            addresses = JANOS.getExternalDeviceList();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        if (addresses.length != 0) {
            for (int deviceIndex = 0; deviceIndex < addresses.length; deviceIndex++) {
                long address = addresses[deviceIndex];

                // Pads the address to exactly 16 hex digits for the configuration lookup: 0x12AB
                // becomes 000000000000000012ab, and the substring keeps the last 16 characters,
                // 00000000000012ab.
                String addressString = "0000000000000000"
                        + Long.toHexString(address);
                addressString = addressString.substring(
                        addressString.length() - 16, addressString.length());
                int storeAddress = ExternalModuleConfig
                        .getModbusAddressForModule(addressString);
                // Devices with no configured register, signalled by a negative result, or with one
                // at 4096 or above are skipped, keeping them inside the register space the
                // handlers accept.
                if (storeAddress < 0 || storeAddress >= 4096)
                    continue;

                byte[] data = new byte[0];
                try {
                    // The low byte of the device address selects how the block is read; 0x7E
                    // devices go through read7E, which returns converted readings rather than the
                    // raw block.
                    if ((address & 0xFF) == 0x7E) {
                        data = read7E(address);
                    } else {
                        data = JANOS.readDeviceBlock(address);
                    }

                    System.out.println(HexUtils.bytesToHex(data));
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }

                // A failed read leaves data empty, so the device is not mapped and requests never
                // queue it.
                if (data.length > 0) {
                    int nType = (int) (address & 0xff);

                    MappedDevice map = new MappedDevice();
                    map.address = address;
                    map.baseAddress = storeAddress;
                    map.type = nType;

                    // One map entry per 16-bit register the block covers, rounding up: the 23-byte
                    // array from read7E maps registers storeAddress to storeAddress + 11, since 2
                    // * i < 23 holds for i from 0 to 11.
                    for (int i = 0; 2 * i < data.length; i++) {
                        mappings.put(new Integer(storeAddress + i), map);
                    }
                }
            }
        }
    }

    /**
     * Stops the loop, logs the peer and reason, removes this connection from
     * ModbusServer.connections if present, then closes the input stream, the output stream and the
     * socket in that order.
     */
    public void close(String reason) throws IOException {
        this._quit = true;
        AppLog.info(this.theSocket.getInetAddress().getHostAddress() + ":"
                + this.theSocket.getPort() + " " + reason);
        if (ModbusServer.connections.contains(this)) {
            ModbusServer.connections.removeElement(this);
            System.out
                    .println("--- CONNECTIONS: " + ModbusServer.connections.size());
        }
        if (this.modbusIn != null)
            this.modbusIn.close();
        if (this.modbusOut != null)
            this.modbusOut.close();
        if (this.theSocket != null)
            this.theSocket.close();
    }

    /**
     * Request loop for this connection. It runs until close sets _quit or an exception ends it;
     * both exit paths close the connection and remove it from ModbusServer.connections.
     */
    public void run() {
        AppLog.info(this.theSocket.getInetAddress().getHostAddress() + ":"
                + this.theSocket.getPort() + " Modbus client connected");
        try {
            // Buffered so that the mark set after each function code can be rewound by
            // sendExceptionResponse.
            this.modbusIn = new DataInputStream(new BufferedInputStream(this.theSocket.getInputStream()));
            this.modbusOut = this.theSocket.getOutputStream();

            long lastActivity = JANOS.uptimeMillis();
            // Idle timeout in milliseconds, 90000 unless the registry sets it; it is used both as
            // the socket timeout while waiting for a header and as the limit on time since the
            // last header.
            long timeout = RegistryHelper.getRegistryKey(
                    "ModbusServer/Timeout", 90000);

            AppLog.info("Connection timeout: " + timeout);
            boolean firstRequest = true;
            long maxResponseTime = 0;
            byte[] mbap = new byte[7];

            while (!this._quit) {
                try {

                    try {
                        // While idle the socket waits up to the full idle timeout; once a header
                        // has arrived the limit drops to 5000 ms for reading the rest of the
                        // request.
                        theSocket.setSoTimeout((int) timeout);
                        this.bWaiting = true;

                        // A read returning fewer than 7 bytes, including -1 at end of stream, ends
                        // the connection because the header fields cannot be parsed.
                        int bytesRead = this.modbusIn.read(mbap);
                        if (7 != bytesRead)
                            throw new Exception(
                                    "Unable to read MBAP header.  Not all bytes available");

                        // Kept unsigned for logging, so a transaction ID of 0x8001 appears as
                        // 32769; the reply writes back the same 16 bits either way.
                        this.TransactionID = ArrayUtils.getShort(mbap, 0) & 0xFFFF;

                        this._stopwatch.start();
                        // lastActivity marks the last header received; both timeout checks measure
                        // from it.
                        lastActivity = JANOS.uptimeMillis();
                        JANOS.flashStatusLED();
                        theSocket.setSoTimeout(5000);
                        this.bWaiting = false;

                        this.ProtocolID = ArrayUtils.getShort(mbap, 2);
                        // Length counts the unit ID, the function code and the data bytes, so a
                        // request with four data bytes carries a Length of 6; UnitID is only
                        // echoed back.
                        this.Length = ArrayUtils.getShort(mbap, 4);
                        this.UnitID = mbap[6];

                        this._stopwatch.split("MBAP received for "
                                + this.TransactionID);
                    } catch (IOException ioException) {
                        // End of stream means the client closed; it is rethrown so the outer
                        // handler closes with a plain disconnect message.
                        if (ioException instanceof EOFException) {
                            System.out.println("EOF!");
                            throw ioException;
                        }

                        // Any other I/O failure on the very first header closes the connection
                        // with a hint to check the client settings.
                        if (firstRequest) {
                            throw new Exception(
                                    "Connection error on first request.  Please check client settings");
                        }
                        // A socket timeout is tolerated only while the idle limit since the last
                        // header has not passed; beyond it the connection is closed with the
                        // message Timeout.
                        if (ioException instanceof SocketTimeoutException) {
                            long currentTime = JANOS.uptimeMillis();
                            if (currentTime > lastActivity + timeout)
                                throw new IOException("Timeout");
                        } else {
                            throw new Exception(
                                    "Unable to read MBAP header "
                                            + ioException.getMessage());
                        }
                    }

                    firstRequest = false;

                    // ---- Drop Message With Unknow Protocol ID
                    if (0 != this.ProtocolID) {
                        AppLog.warn("Modbus client - Protocol ID must be zero");
                        continue;
                    }
                    // ---- Drop Bad Message
                    if (this.Length == 0) {
                        // A zero length leaves no function code to read, so nothing more is
                        // consumed and the loop goes back for the next header.
                        AppLog.warn("Modbus client - MBAP length cannot be zero");
                        continue;
                    }
                    // ---- Get Function Code and Data
                    this.FunctionCode = this.modbusIn.readByte();
                    // The read limit of Length bytes covers the Length - 2 data bytes, so reset
                    // stays valid until the request has been fully read.
                    this.modbusIn.mark(this.Length);

                    // ---- Respond With Not Authorized
                    if (this.bLogin && this.loginID == -1
                            && this.FunctionCode != 0x64) {
                        // Exception code 0x01 answers any function but 0x64 until a login
                        // succeeds; the warning is logged once per connection.
                        this.sendExceptionResponse(0x01);
                        if (!this._notLoggedInLogged) {
                            AppLog.warn("Modbus client - Not Logged In");
                            this._notLoggedInLogged = true;
                        }
                        continue;
                    }
                    this._stopwatch.split("process function code "
                            + this.FunctionCode);
                    // Each handler must read exactly its request's data bytes before replying with
                    // sendResponse, because the next loop pass reads the following header straight
                    // from the stream; exception replies skip unread data themselves.
                    switch (this.FunctionCode) {
                        case 0x01: // Read Coils / Read Discrete Outputs (0x)
                            this.ReadCoils1();
                            break;
                        case 0x02: // Read Discrete Inputs (1x)
                            this.ReadInputDiscrete2();
                            break;
                        case 0x03: // Read Multiple Registers (4x)
                            this.ReadMultipleRegisters3();
                            break;
                        case 0x04: // Read Input Registers (3x)
                            this.ReadInputRegister4();
                            break;
                        case 0x05: // Write Single Coil / Write Single Discrete
                            // Output (0x)
                            this.WriteSingleCoil5();
                            break;
                        case 0x06: // Write Single Register (4x)
                            this.WriteSingleRegister6();
                            break;
                        // 0x0E and 0x2B both go to the device identification handler, which reads
                        // the next three bytes as MEI type, read code and object ID.
                        case 0x0E: // Read Device Identification
                            this.ReadDeviceIdentification43();
                            break;

                        case 0x0F: // Write Multiple Coils / Write Multiple Discrete
                            // Outputs (0x)
                            this.WriteMultipleCoils15();
                            break;
                        case 0x10: // Write Multiple Registers (4x)
                            this.WriteMultipleRegisters16();
                            break;

                        case 0x16: // Mask Write Register (4x)
                            this.MaskWriteRegister22();
                            break;
                        case 0x17: // Read/Write Multiple Registers (4x)
                            this.ReadWriteMultipleRegisters23();
                            break;
                        case 0x2B: // Read Device Identification
                            this.ReadDeviceIdentification43();
                            break;

                        case 0x64: // Echo Authorization
                            this.User_Login100();
                            break;
                        case 0x65: // Echo Pulse Output Bit
                            this.User_PulseMultipleCoils101();
                            break;
                        case 0x68: // Echo Pulse Output Bit With Mask
                            this.User_PulseMultipleCoilsMask104();
                            break;
                        case 0x66: // Echo Read Registry Keys
                            this.User_ReadRegistryKeys102();
                            break;
                        case 0x67: // Echo Write Registry Keys
                            this.User_WriteRegistryKeys103();
                            break;
                        case 0x69: // Write Multiple Coils/Dis Out With Mask
                            this.WriteMultipleCoilsMask105();
                            break;
                        default:
                            // Unknown function codes get exception 0x01, and sendExceptionResponse
                            // skips their data bytes so the next header lines up.
                            this.sendExceptionResponse(1);
                    }
                    // Runs after every request, whatever its outcome, so devices left queued by a
                    // write handler receive the updated store bytes and the queue starts empty for
                    // the next request.
                    this.WriteQueuedExternal();
                    this._stopwatch.stop();

                    long elapsed = this._stopwatch.getTotalDuration();
                    // Read on every request, so a registry change applies without reconnecting;
                    // the default trigger is 750 ms.
                    int debugElapsedTimeTrigger = RegistryHelper.getRegistryKey(
                            "AppData/Modbus_Server/Debug/ElapsedTimeTrigger",
                            750);

                    // A new maximum response time is always logged; other requests are logged,
                    // with the stopwatch splits at debug level, only when they take at least the
                    // trigger time.
                    if (elapsed > maxResponseTime) {
                        maxResponseTime = elapsed;
                        AppLog.info(JANOS.uptimeMillis() + "  "
                                + this.TransactionID + " " + "max response time: "
                                + maxResponseTime);
                    } else {
                        if (debugElapsedTimeTrigger <= elapsed) {
                            AppLog.info(JANOS.uptimeMillis() + "  "
                                    + this.TransactionID + " "
                                    + "response time: " + elapsed);
                            AppLog.debug(this._stopwatch);
                        }
                    }

                } catch (InterruptedIOException iioe) {
                    // Timeouts raised while a handler reads its data land here with bWaiting
                    // false; they close the connection only once the idle limit since the last
                    // header has passed, otherwise the loop goes on.
                    System.out.println(iioe.toString());
                    if (this.bWaiting) {
                        throw new IOException("Command Timeout");
                    } else {
                        long currentTime = JANOS.uptimeMillis();
                        if (currentTime > lastActivity + timeout)
                            throw new IOException("Timeout");
                    }
                }
            }

        } catch (Exception e) {
            // Any exception ends the connection; the close reason carries the exception message
            // or, when it has none, the exception's class.
            System.out.println(e.toString());
            try {
                if (e instanceof EOFException) {
                    this.close("Modbus client disconnected");
                } else {
                    if (e.getMessage() != null) {
                        this.close("Modbus client disconnected: "
                                + e.getMessage());
                    } else {
                        this.close("Modbus client disconnected by exception: "
                                + e.getClass().toString());
                    }
                }
            } catch (IOException ioex) {
                AppLog.error(ioex.toString());
            }
            // close has already removed the connection, and removing an element that is absent
            // from the Vector leaves it unchanged.
            ModbusServer.connections.removeElement(this);
            return;
        }

        // Reached when the loop ends because _quit was set rather than by an exception.
        try {
            this.close("client disconnected");
        } catch (IOException ioex) {
            AppLog.error(ioex.toString());
        }
        ModbusServer.connections.removeElement(this);
    }

    // ---- Functions
    private synchronized void ReadCoils1() throws IOException { // 0x01
        // ---- Get Address
        int Address;
        int Count;

        // Serves 0x01 and, through ReadInputDiscrete2, 0x02 from the same coil space. Address is
        // read unsigned but Count signed, so a count of 0x8000 or more arrives negative and fails
        // the range check below; a failed read is rethrown with the function code and closes the
        // connection.
        try {
            Address = this.modbusIn.readUnsignedShort();
            Count = this.modbusIn.readShort();
        } catch (IOException ex) {
            throw new IOException("Unable to read Function " + this.FunctionCode);
        }

        // ---- Respond With Illegal Data Value
        if (Count < 1 || Count > 2000) {
            this.sendExceptionResponse(0x03);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode) + " Count out of range: "
                    + Count);
            return;
        }

        // ---- Check Address and Respond With Illegal Data Address If Out Of Range
        if (Address < 0 || Address > 65535 || (Address + Count) > 65535) {
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode)
                    + " Address out of range: " + Address);
            this.sendExceptionResponse(0x02);

            return;
        }

        // Coil n lives in register n / 16, so the registers spanning the requested coils are
        // checked; any mapped device among them is re-read into the store and the queue is
        // cleared, leaving nothing to write back.
        if (this.QueueBitsExternal(Address, Count))
            this.ReadQueuedExternal(true);
        // bitRead returns the requested coils packed from bit 0 of byte 0 upward, the layout the
        // reply needs.
        this.respdata = this.bitRead(Address, Count, this.respdata);

        // Number of packed bytes, rounding up: Count 10 gives 1 + 9 / 8 = 2, Count 8 gives 1 + 7 /
        // 8 = 1.
        int length = 1 + ((Count - 1) / 8);

        // ---- Create Response Buffer (byte count plus packed bits)
        if (this.respbufr.length < 1 + length)
            this.respbufr = new byte[1 + length];
        this.respbufr[0] = (byte) length;
        ArrayUtils.arraycopy(this.respdata, 0, this.respbufr, 1, length);
        this.sendResponse(this.respbufr, 1 + length);
    }

    /**
     * Discrete inputs and coils share one address space here, so 0x02 is served exactly as 0x01.
     */
    private void ReadInputDiscrete2() throws IOException { // 0x02
        this.ReadCoils1();
    }

    /**
     * Holding and input registers share one address space here, so 0x03 is served exactly as 0x04.
     */
    private void ReadMultipleRegisters3() throws IOException { // 0x03
        this.ReadInputRegister4();
    }

    /**
     * Address and Count are read signed, so values of 0x8000 and up become negative and fail the
     * checks. Registers run from 0 to 4095 and Count is limited to 125, so the reply carries at
     * most 250 data bytes.
     */
    private synchronized void ReadInputRegister4() throws IOException { // 0x04
        // ---- Get Address
        int Address = this.modbusIn.readShort();
        int Count = this.modbusIn.readShort();

        // ---- Respond With Illegal Data Value
        if ((Count < 1) || (Count > 125)) {
            this.sendExceptionResponse(0x03);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode) + " Count out of range: "
                    + Count);
            return;
        }

        // ---- Check Address and Respond With Illegal Data Address If Out Of Range
        if ((Address < 0) || (Address > 4095) || (Address + Count) > 4095) {
            this.sendExceptionResponse(0x02);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode)
                    + " Address out of range: " + Address);
            return;
        }

        // Mapped devices in the range are re-read into the store first and the queue is cleared,
        // so wordRead returns their current data and nothing is written back.
        if (this.QueueWordsExternal(Address, Count))
            this.ReadQueuedExternal(true);
        // wordRead also refreshes the input, output, counter and meter registers below 256 that
        // the range covers before copying.
        this.respdata = this.wordRead(Address, Count, this.respdata);

        // ---- Create Response
        if (this.respbufr.length < 1 + (2 * Count))
            this.respbufr = new byte[1 + (2 * Count)];
        // The first payload byte is the data byte count: Count 3 gives 6, followed by the six
        // register bytes, 7 payload bytes in all.
        this.respbufr[0] = (byte) (2 * Count);
        ArrayUtils.arraycopy(this.respdata, 0, this.respbufr, 1, 2 * Count);
        this.sendResponse(this.respbufr, 1 + (2 * Count));
    }

    /**
     * Any non-zero value turns the coil on and zero turns it off; the address and the value as
     * received are echoed as the reply.
     */
    private synchronized void WriteSingleCoil5() throws IOException { // 0x05
        // ---- Get Address
        int Address = this.modbusIn.readUnsignedShort();

        // ---- Get Data
        int Value = this.modbusIn.readShort();

        // ---- Check Address and Respond With Illegal Data Address If Out Of Range
        if ((Address < 0) || (Address > 65535)) {
            this.sendExceptionResponse(0x02);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode)
                    + " Address out of range: " + Address);
            return;
        }

        // The device is re-read but left queued, so WriteQueuedExternal sends the changed store
        // bytes back to it after the reply.
        if (this.QueueBitsExternal(Address, 1))
            this.ReadQueuedExternal(false);

        // ---- Set Status Bit
        this.bitSet(Address, (Value != 0));

        // ---- Respond
        ArrayUtils.setShort(this.respbufr, 0, (short) Address);
        ArrayUtils.setShort(this.respbufr, 2, (short) Value);
        this.sendResponse(this.respbufr, 4);
    }

    /**
     * Writes one register through wordWrite. If wordWrite refuses a counter or meter register it
     * has already sent exception 0x02, so no normal reply follows.
     */
    private synchronized void WriteSingleRegister6() throws IOException { // 0x06
        // ---- Get Address
        int Address = this.modbusIn.readShort();

        // ---- Get Data
        int Value = this.modbusIn.readShort();

        // ---- Check Address and Respond With Illegal Data Address If Out Of Range
        if ((Address < 0) || (Address > 4095)) {
            this.sendExceptionResponse(0x02);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode)
                    + " Address out of range: " + Address);
            return;
        }

        if (this.QueueWordsExternal(Address, 1))
            this.ReadQueuedExternal(false);

        // ---- Write Status Bits
        byte[] data = new byte[2];
        ArrayUtils.setShort(data, 0, (short) Value);
        if (true == this.wordWrite(data, Address)) {
            // ---- Respond
            ArrayUtils.setShort(this.respbufr, 0, (short) Address);
            ArrayUtils.setShort(this.respbufr, 2, (short) Value);
            this.sendResponse(this.respbufr, 4);
        }
    }

    /**
     * Validates before reading the packed coil bytes; a rejected request leaves them unread and
     * sendExceptionResponse skips them. ByteCount must equal Count rounded up to whole bytes:
     * Count 10 needs (10 + 7) / 8 = 2.
     */
    private synchronized void WriteMultipleCoils15() throws IOException { // 0x0f
        // ---- Get Address
        int Address = this.modbusIn.readUnsignedShort();

        // ---- Get Count
        int Count = this.modbusIn.readShort();

        // ---- Get byte count
        int ByteCount = this.modbusIn.readUnsignedByte();

        // ---- Check Map
        if ((Count < 1) || (Count > 2000)
                || (ByteCount != (Count + 7) / 8)) {
            this.sendExceptionResponse(0x03);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode) + " Count out of range: "
                    + Count);
            return;
        }

        // ---- Check Address and Respond With Illegal Data Address If Out Of Range
        if ((Address < 0) || (Address > 65535)
                || ((Address + Count) > 65535)) {
            this.sendExceptionResponse(0x02);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode)
                    + " Address out of range: " + Address);
            return;
        }

        // Touched devices are re-read and stay queued so that the written bits are sent back to
        // them after the reply.
        if (this.QueueBitsExternal(Address, Count))
            this.ReadQueuedExternal(false);

        // ---- Read Data
        byte[] data = new byte[ByteCount];
        // Coil i of the request is bit i % 8 of byte i / 8, least significant bit first, which is
        // the layout bitWrite expects.
        for (int i = 0; i < ByteCount; i++) {
            data[i] = this.modbusIn.readByte();
        }

        // ---- Write Bits
        this.bitWrite(data, Address, Count);

        // ---- Respond
        ArrayUtils.setShort(this.respbufr, 0, (short) Address);
        ArrayUtils.setShort(this.respbufr, 2, (short) Count);
        this.sendResponse(this.respbufr, 4);
    }

    /**
     * Count is limited to 123 registers and ByteCount must be exactly 2 * Count; the values are
     * read only after both checks and the address check pass.
     */
    private synchronized void WriteMultipleRegisters16() throws IOException { // 0x10
        // ---- Get Address
        int Address = this.modbusIn.readShort();

        // ---- Get Count
        int Count = this.modbusIn.readShort();

        // ---- Get byte count
        int ByteCount = this.modbusIn.readUnsignedByte();

        // ---- Check Map
        if ((Count < 1) || (Count > 123)
                || (ByteCount != 2 * Count)) {
            this.sendExceptionResponse(0x03);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode) + " Count out of range: "
                    + Count);
            return;
        }

        // ---- Check Address and Respond With Illegal Data Address If Out Of Range
        if ((Address < 0) || (Address > 4095)
                || ((Address + Count) > 4095)) {
            this.sendExceptionResponse(0x02);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode)
                    + " Address out of range: " + Address);
            return;
        }

        if (this.QueueWordsExternal(Address, Count))
            this.ReadQueuedExternal(false);

        // ---- Read Data
        byte[] data = new byte[2 * Count];
        // Each value is copied through as two bytes, building the block that wordWrite stores at
        // Address.
        for (int i = 0; i < Count; i++) {
            int Value = this.modbusIn.readShort();
            ArrayUtils.setShort(data, 2 * i, (short) Value);
        }

        // ---- Write Status Bits
        if (true == this.wordWrite(data, Address)) {
            // ---- Respond
            ArrayUtils.setShort(this.respbufr, 0, (short) Address);
            ArrayUtils.setShort(this.respbufr, 2, (short) Count);
            this.sendResponse(this.respbufr, 4);
        }
    }

    /**
     * Reads the current register value, keeps the bits set in And_Mask and takes the rest from
     * Or_Mask. With current 0x0012, And_Mask 0x00F2 and Or_Mask 0x0025: 0x0012 & 0x00F2 = 0x0012,
     * 0x0025 & ~0x00F2 = 0x0005, result 0x0017.
     */
    private synchronized void MaskWriteRegister22() throws IOException { // 0x16
        // ---- Get Address
        int Address = this.modbusIn.readShort();

        // ---- Get Mask
        int And_Mask = this.modbusIn.readShort();
        int Or_Mask = this.modbusIn.readShort();

        // ---- Check Address and Respond With Illegal Data Address If Out Of Range
        if ((Address < 0) || (Address > 4095)) {
            this.sendExceptionResponse(0x02);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode)
                    + " Address out of range: " + Address);
            return;
        }

        // The device stays queued, so after the store is updated the merged value is written back
        // to it following the reply.
        if (this.QueueWordsExternal(Address, 1))
            this.ReadQueuedExternal(false);

        // ---- Read Current Data
        this.respdata = this.wordRead(Address, 1, this.respdata);
        int nData = ArrayUtils.getShort(this.respdata, 0);

        // ---- Modify and Write
        nData = (nData & And_Mask) | (Or_Mask & ~And_Mask);
        byte[] data = new byte[2];
        ArrayUtils.setShort(data, 0, (short) nData);
        if (true == this.wordWrite(data, Address)) {
            ArrayUtils.setShort(this.respbufr, 0, (short) Address);
            ArrayUtils.setShort(this.respbufr, 2, (short) And_Mask);
            ArrayUtils.setShort(this.respbufr, 4, (short) Or_Mask);
            this.sendResponse(this.respbufr, 6);
        }
    }

    /**
     * The read range is served from the store before the write data is read or applied, so the
     * reply holds the values as they stood before this request's write. Only the read range is
     * checked against external devices here.
     */
    private synchronized void ReadWriteMultipleRegisters23() throws IOException { // 0x17
        // ---- Get Address and Count
        int Address = this.modbusIn.readShort();
        int Count = this.modbusIn.readShort();

        // ---- Get Address and Count
        int Address2 = this.modbusIn.readShort();
        int Count2 = this.modbusIn.readShort();

        // ---- Get byte count
        int ByteCount = this.modbusIn.readUnsignedByte();

        // ---- Check Map
        if ((Count < 1) || (Count > 125) || (Count2 < 1)
                || (Count2 > 121)
                || (ByteCount != 2 * Count2)) {
            this.sendExceptionResponse(0x03);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode) + " Count out of range: "
                    + Count);
            return;
        }

        // ---- Check Address and Respond With Illegal Data Address If Out Of Range
        if ((Address < 0) || (Address > 4095)
                || ((Address + Count) > 4095)
                || (Address2 < 0) || (Address2 > 4095)
                || ((Address2 + Count2) > 4095)) {
            this.sendExceptionResponse(0x02);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode)
                    + " Address out of range: " + Address);
            return;
        }

        if (this.QueueWordsExternal(Address, Count))
            this.ReadQueuedExternal(false);

        // respbufr is filled before the write but sent only if wordWrite accepts it; otherwise
        // wordWrite has already sent an exception reply.
        if (this.respbufr.length < 1 + (2 * Count))
            this.respbufr = new byte[1 + (2 * Count)];

        // -- read status bits
        this.respbufr[0] = (byte) (2 * Count);
        this.respdata = this.wordRead(Address, Count, this.respdata);
        ArrayUtils.arraycopy(this.respdata, 0, this.respbufr, 1, 2 * Count);

        // ---- Read Data
        byte[] data = new byte[2 * Count2];
        for (int i = 0; i < Count2; i++) {
            int Value = this.modbusIn.readShort();
            ArrayUtils.setShort(data, 2 * i, (short) Value);
        }

        // ---- Write Status Bits
        if (true == this.wordWrite(data, Address2)) {
            // ---- Respond
            this.sendResponse(this.respbufr, 1 + (2 * Count));
        }
    }

    /**
     * Builds a device identification reply: MEI type, read code, conformity level 0x81, a
     * more-follows byte of 0, a next-object ID of 0, the object count, then each object as ID,
     * length byte and bytes. Read code 1 returns every object from Object up to 2; read code 4
     * returns object Object alone.
     */
    private synchronized void ReadDeviceIdentification43() throws IOException {
        int ConformityLevel = 0x81;

        int MEItype = this.modbusIn.readByte();
        int ReadDevice = this.modbusIn.readByte();
        int Object = this.modbusIn.readByte();

        // Checked in this order: a MEI type other than 14 gets exception 0x01, an Object outside 0
        // to 2 gets 0x02, and a read code other than 1 or 4 gets 0x03.
        if (MEItype != 14) {
            this.sendExceptionResponse(0x01);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode) + " Wrong MEI Type: "
                    + MEItype);

            return;
        }

        if ((Object < 0) || (Object > 2)) {
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode) + " Object out of range: "
                    + Object);
            this.sendExceptionResponse(0x02);
            return;
        }
        if ((ReadDevice != 0x01) && (ReadDevice != 0x04)) {
            this.sendExceptionResponse(0x03);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode)
                    + " ReadDevice out of range: " + ReadDevice);
            return;
        }

        String VendorName = "INTEG process group, inc.";
        // The product code appends the $Model registry string, or nothing when it is absent, to a
        // fixed prefix; the revision is the platform version.
        String ProductCode = "JNIOR "
                + JANOS.getRegistryString("$Model", "");
        String Revision = JANOS.getVersion();

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Header: MEI type, read device code, conformity level
        buffer.write(14);
        buffer.write(ReadDevice);
        buffer.write(ConformityLevel);
        buffer.write(0);

        buffer.write(0);

        // Number of objects
        if (ReadDevice == 1)
            buffer.write(3 - Object);
        else
            buffer.write(1);

        // -------- Object: Vendor name
        if (Object == 0) {
            // Read code 1 with Object 1 writes a count of 3 - 1 = 2 and then the product code and
            // revision objects; read code 4 with Object 0 writes a count of 1 and only this vendor
            // object.
            buffer.write(0);
            buffer.write(VendorName.length());
            buffer.write(VendorName.getBytes());
        }

        // -------- Object: Product Code
        if (((ReadDevice == 1) && (Object <= 1))
                || ((ReadDevice == 4) && (Object == 1))) {
            buffer.write(1);
            buffer.write(ProductCode.length());
            buffer.write(ProductCode.getBytes());
        }

        // -------- Object: Revision
        if ((ReadDevice == 1) || ((ReadDevice == 4) && (Object == 2))) {
            buffer.write(2);
            buffer.write(Revision.length());
            buffer.write(Revision.getBytes());
        }

        this.sendResponse(buffer.toByteArray(), buffer.size());
    }

    /**
     * Reads two strings, each a length byte followed by that many bytes. An empty username with a
     * non-empty password passes the password to Utils.decodeAuthorization for the login ID,
     * logging the name Utils.decode64 returns; otherwise the pair goes to JANOS.authenticate,
     * giving 0x80 on success and -1 on failure.
     */
    private synchronized void User_Login100() throws IOException { // 0x64
        String username;
        String password;

        int ByteCount = this.modbusIn.readByte();
        byte[] data = new byte[ByteCount];
        this.modbusIn.read(data);
        username = new String(data);

        ByteCount = this.modbusIn.readByte();
        data = new byte[ByteCount];
        this.modbusIn.read(data);
        password = new String(data);

        if ((username.length() == 0) && (password.length() > 0)) {
            this.loginID = Utils.decodeAuthorization(password);
            username = Utils.decode64(password);
        } else
            this.loginID = (JANOS.authenticate(username, password) < 0) ? -1 : 0x80;
        // A decoded ID of 0xff also counts as failure and leaves the connection logged out.
        if (this.loginID == 0xff)
            this.loginID = -1;

        if (this.loginID != -1)
            AppLog.info(this.theSocket.getInetAddress().getHostAddress() + ":"
                    + this.theSocket.getPort() + " '" + username
                    + "' Modbus login successful (ID = " + this.loginID + ")");
        else
            AppLog.warn(this.theSocket.getInetAddress().getHostAddress() + ":"
                    + this.theSocket.getPort() + " '" + username
                    + "' Modbus login failed");

        // The one-byte reply is the login ID, so a failure is sent as 0xFF and a successful name
        // and password login as 0x80.
        this.respbufr[0] = (byte) loginID;
        this.sendResponse(this.respbufr, 1);
    }

    /**
     * Each of Repeat groups carries Address (2 bytes), Count (2), ByteCount (1, which must be 1),
     * Value (1) and Duration (4), and pulses relay outputs through JANOS.setOutputPulsed. Groups
     * already pulsed stay applied if a later group fails its checks. The reply echoes Repeat.
     */
    private synchronized void User_PulseMultipleCoils101() throws IOException { // 0x65
        // ---- Read Data
        int Repeat = this.modbusIn.readShort();

        if (Repeat != 0) {
            for (int n = 0; n < Repeat; n++) {
                int Address = this.modbusIn.readShort();
                int Count = this.modbusIn.readShort();
                int ByteCount = this.modbusIn.readByte();
                int Value = this.modbusIn.readByte();
                int Duration = this.modbusIn.readInt();

                // ---- Check Map
                if ((Count < 1) || (Count > 2000)
                        || (ByteCount != 1)) {

                    this.sendExceptionResponse(0x03);
                    AppLog.warn("Modbus client - Function "
                            + Long.toHexString(this.FunctionCode)
                            + " Count out of range: " + Count);
                    return;
                }

                // ---- Check Address and Respond With Illegal Data Address If Out Of Range
                if ((Address < 8) || (Address > 15)
                        || ((Address + Count) > 16)) {
                    this.sendExceptionResponse(0x02);
                    AppLog.warn("Modbus client - Function "
                            + Long.toHexString(this.FunctionCode)
                            + " Address out of range: " + Address);

                    return;
                }

                // ---- Sent to Output
                int nData = Value << (Address - 8);
                // Addresses 8 to 15 are the relay outputs, shifted down to bit 0: Address 10,
                // Count 2, Value 0x03 gives nData 0x03 << 2 = 0x0C and nMask ((1 << 2) - 1) << 2 =
                // 0x0C.
                int nMask = ((1 << Count) - 1) << (Address - 8);

                JANOS.setOutputPulsed(nData, nMask, Duration);
            }
        }
        // ---- Respond
        ArrayUtils.setShort(this.respbufr, 0, (short) Repeat);
        this.sendResponse(this.respbufr, 2);
    }

    /**
     * Works like 0x65 but each group has a mask byte before the value byte; only the relay bits
     * set in the mask, cut down to Count bits, are pulsed.
     */
    private synchronized void User_PulseMultipleCoilsMask104() throws IOException {
        // 0x68
        // ---- Read Data
        int Repeat = this.modbusIn.readShort();

        if (Repeat != 0) {
            for (int n = 0; n < Repeat; n++) {
                int Address = this.modbusIn.readShort();
                int Count = this.modbusIn.readShort();
                int ByteCount = this.modbusIn.readByte();
                int Mask = this.modbusIn.readByte();
                int Value = this.modbusIn.readByte();
                int Duration = this.modbusIn.readInt();

                // ---- Check Map
                if ((Count < 1) || (Count > 2000)
                        || (ByteCount != 1)) {

                    this.sendExceptionResponse(0x03);
                    AppLog.warn("Modbus client - Function "
                            + Long.toHexString(this.FunctionCode)
                            + " Count out of range: " + Count);
                    return;
                }

                // ---- Check Address and Respond With Illegal Data Address If Out Of Range
                if ((Address < 8) || (Address > 15)
                        || ((Address + Count) > 16)) {
                    this.sendExceptionResponse(0x02);
                    AppLog.warn("Modbus client - Function "
                            + Long.toHexString(this.FunctionCode)
                            + " Address out of range: " + Address);

                    return;
                }
                // Address 9, Count 3, Mask 0x1F: 0x1F & 0x07 = 0x07, which shifted by 9 - 8 = 1
                // gives nMask 0x0E.
                Mask &= ((1 << Count) - 1);
                int nData = Value << (Address - 8);
                int nMask = Mask << (Address - 8);

                JANOS.setOutputPulsed(nData, nMask, Duration);

            }
        }
        // ---- Respond
        ArrayUtils.setShort(this.respbufr, 0, (short) Repeat);
        this.sendResponse(this.respbufr, 2);
    }

    /**
     * Each of Count entries is a 2-byte ID, a length byte and a registry key name. Each key found
     * is answered as its ID, a one-byte value length and the value; keys not found are left out,
     * so the client matches answers by ID. The reply starts with the number of keys found.
     */
    private void User_ReadRegistryKeys102() throws IOException { // 0x66

        int num = 0;

        // ---- Get Count
        int Count = this.modbusIn.readShort();

        // ---- Check Count
        if (Count < 1) {
            this.sendExceptionResponse(0x03);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode) + " Count out of range: "
                    + Count);
            return;
        }

        // ---- Read Data
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Placeholder for the 2-byte found count, overwritten once the loop has finished.
        buffer.write(0);
        buffer.write(0);

        for (int n = 0; n < Count; n++) {

            int uID = this.modbusIn.readShort();
            int ByteCount = this.modbusIn.readUnsignedByte();

            // A zero-length key name stops the request with exception 0x03, which also skips the
            // data of any later entries.
            if (ByteCount == 0) {
                this.sendExceptionResponse(0x03);
                return;
            }

            byte[] data = new byte[ByteCount];
            this.modbusIn.read(data);

            String[] settings = JANOS.getRegistryKey(new String(data));

            if (settings != null) {
                byte[] content = settings[1].getBytes();
                buffer.write((uID >> 8) & 0xFF);
                buffer.write(uID & 0xFF);

                buffer.write(content.length);
                buffer.write(content);
                num++;
            }
        }

        byte[] response = buffer.toByteArray();
        response[0] = (byte) ((num >> 8) & 0xFF);
        response[1] = (byte) (num & 0xFF);
        this.sendResponse(response, response.length);
    }

    /**
     * Count entries, each a length-prefixed key followed by a length-prefixed value; the reply is
     * the number of keys that JANOS.setRegistryString reported as stored. A zero-length key ends
     * the request with exception 0x03, while a zero-length value is passed on.
     */
    private synchronized void User_WriteRegistryKeys103() throws IOException {
        // 0x67

        int num = 0;

        // ---- Get Count
        int Count = this.modbusIn.readShort();

        // ---- Check Count
        if (Count < 1) {
            this.sendExceptionResponse(0x03);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode) + " Count out of range: "
                    + Count);
            return;
        }

        // ---- Read Data
        for (int n = 0; n < Count; n++) {
            int ByteCount = this.modbusIn.readUnsignedByte();
            if (ByteCount == 0) {
                this.sendExceptionResponse(0x03);
                return;
            }
            byte[] data = new byte[ByteCount];

            this.modbusIn.read(data);
            String key = new String(data);

            ByteCount = this.modbusIn.readUnsignedByte();
            data = new byte[ByteCount];

            this.modbusIn.read(data);
            String content = new String(data);

            if (JANOS.setRegistryString(key, content))
                num++;
        }

        // ---- Respond
        ArrayUtils.setShort(this.respbufr, 0, (short) num);
        this.sendResponse(this.respbufr, 2);
    }

    /**
     * Works like 0x0F, but the packed coil bits are preceded by a mask of the same ByteCount;
     * coils whose mask bit is clear keep their current state.
     */
    private synchronized void WriteMultipleCoilsMask105() throws IOException {
        // 0x69
        // ---- Get Address
        int Address = this.modbusIn.readUnsignedShort();

        // ---- Get Count
        int Count = this.modbusIn.readShort();

        // ---- Get byte count
        int ByteCount = this.modbusIn.readUnsignedByte();

        // ---- Check Map
        if ((Count < 1) || (Count > 2000)
                || (ByteCount != (Count + 7) / 8)) {
            this.sendExceptionResponse(0x03);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode) + " Count out of range: "
                    + Count);
            return;
        }

        // ---- Check Address and Respond With Illegal Data Address If Out Of Range
        if ((Address < 0) || (Address > 65535)
                || ((Address + Count) > 65535)) {
            this.sendExceptionResponse(0x02);
            AppLog.warn("Modbus client - Function "
                    + Long.toHexString(this.FunctionCode)
                    + " Address out of range: " + Address);
            return;
        }

        if (this.QueueBitsExternal(Address, Count))
            this.ReadQueuedExternal(false);

        // ---- Read Mask
        byte[] mask = new byte[ByteCount];
        int i;
        for (i = 0; i < ByteCount; i++) {
            mask[i] = this.modbusIn.readByte();
        }

        // ---- Read Data
        byte[] data = new byte[ByteCount];
        for (i = 0; i < ByteCount; i++) {
            data[i] = this.modbusIn.readByte();
        }

        // ---- Write Bits
        this.bitWrite(data, mask, Address, Count);

        // ---- Respond
        ArrayUtils.setShort(this.respbufr, 0, (short) Address);
        ArrayUtils.setShort(this.respbufr, 2, (short) Count);
        this.sendResponse(this.respbufr, 4);
    }

    // ---- Send Response Functions
    private static byte[] INIT_7E_DATA = new byte[20];
    static {
        // Twenty bytes of 0xFF, copied after the three-byte prefix of every read7E request.
        for (int n = 0; n < INIT_7E_DATA.length; n++)
            INIT_7E_DATA[n] = (byte) 0xFF;
    }
    /**
     * Frame buffer for sendResponse, grown to fit the largest reply so far and reused after that.
     */
    private byte[] txbufr;
    private byte gcFlag = 0;

    /**
     * Frames a normal reply: a 7-byte MBAP header with the request's transaction, protocol and
     * unit IDs, then the function code and length payload bytes. The MBAP length is 2 + length for
     * the unit ID and function code, so a 7-byte payload gives 9 and a 15-byte frame.
     */
    private synchronized void sendResponse(byte[] data, int length) throws IOException {
        try {
            this._stopwatch.split("send response");

            if (this.txbufr == null || this.txbufr.length < 8 + length) {
                this.txbufr = new byte[8 + length];
            }

            // ---- MBAP
            ArrayUtils.setShort(this.txbufr, 0, (short) this.TransactionID);
            ArrayUtils.setShort(this.txbufr, 2, (short) this.ProtocolID);
            ArrayUtils.setShort(this.txbufr, 4, (short) (2 + length));
            this.txbufr[6] = (byte) this.UnitID;
            this.txbufr[7] = (byte) this.FunctionCode;

            // ---- Response Data
            ArrayUtils.arraycopy(data, 0, this.txbufr, 8, length);
            this._stopwatch.split("sending response");
            // ---- Now send it
            this.modbusOut.write(this.txbufr, 0, 8 + length);
            this.modbusOut.flush();

            this._stopwatch.split("response sent");
        } catch (IOException ex) {
            // The I/O cause is replaced by a message with the uptime and transaction ID; run then
            // closes the connection.
            throw new IOException(JANOS.uptimeMillis() + "  "
                    + this.TransactionID + " " + "Unable to send Response");
        }
    }

    /**
     * Sends a 9-byte exception frame: MBAP length 3, the function code with bit 7 set, then the
     * code. It then rewinds to the mark after the function code and skips the request's Length - 2
     * data bytes, so the stream ends just past the request whether the handler had read none, some
     * or all of its data.
     */
    public void sendExceptionResponse(int code) throws IOException {
        try {
            byte[] response = new byte[9];
            // ---- MBAP
            ArrayUtils.setShort(response, 0, (short) this.TransactionID);
            ArrayUtils.setShort(response, 2, (short) this.ProtocolID);
            ArrayUtils.setShort(response, 4, (short) 3);
            response[6] = (byte) this.UnitID;
            response[7] = (byte) (this.FunctionCode | 0x80);
            response[8] = (byte) code;

            // ---- Now send it
            this.modbusOut.write(response);

            // ---- Read to end of message packet, from just after the function code
            this.modbusIn.reset();
            // A short skip is only logged; the connection stays open.
            if (this.modbusIn.skipBytes(this.Length - 2) != (this.Length - 2)) {
                AppLog.warn("We didnt skip all the bytes we wanted to");
            }
        } catch (IOException ex) {
            throw new IOException("Unable to send Exception Response");
        }
    }

    // ********************************************
    // ------------ Modbus Read Bits ----------------
    // ********************************************
    public synchronized byte[] bitRead(int address, int count, byte[] data) {
        // Reads the registers that hold the requested coils, swaps each register's two bytes so
        // its low-numbered coils come first, then shifts the whole array right so the coil at
        // address lands in bit 0 of byte 0.
        this._stopwatch.split("bit read");

        // ---- Only return bits that were asked for.
        int hasfirstbit = address / 16;
        int haslastbit = (address + count - 1) / 16;
        // Address 20, Count 5: coils 20 to 24 all lie in register 1, so hasfirstbit and haslastbit
        // are both 1 and one register is read.
        int numwords = haslastbit - hasfirstbit + 1;

        // ---- Get this word queue
        data = this.wordRead(hasfirstbit, numwords, data);

        // ---- Reverse Byte Order
        for (int i = 0; i < data.length; i += 2) {
            byte temp = data[i];
            data[i] = data[i + 1];
            data[i + 1] = temp;
        }

        // ---- Now, move the right bits
        int rightshift = address & 15;
        // Whole bytes move first and the remainder bit by bit: address 20 gives 20 & 15 = 4,
        // offset 0 and four one-bit passes; address 9 gives offset 1 and a single pass.
        int offset = (rightshift / 8);
        rightshift -= 8 * offset;

        if (offset > 0)
            ArrayUtils.arraycopy(data, offset, data, 0, data.length - offset);

        while (rightshift != 0) {
            // Each pass walks from the last byte down, moving every byte's low bit into the top
            // bit of the byte before it, so byte 0 is the least significant end.
            byte cy = 0; // bit from last byte
            for (int i = data.length - 1; i >= 0; i--) {
                if ((data[i] & 1) == 0) {
                    data[i] = (byte) ((data[i] & 0xff) >> 1);
                    data[i] |= cy;
                    cy = 0x00;
                } else {
                    data[i] = (byte) ((data[i] & 0xff) >> 1);
                    data[i] |= cy;
                    cy = (byte) 0x80;
                }
            }
            rightshift--;
        }

        // ---- Return results
        return data;
    }

    // ---- Write multiple bits
    public void bitWrite(byte[] data, int address, int count) throws IOException {
        // Coil i of the request comes from bit i % 8 of data[i / 8], and each is applied
        // separately through bitSet, so relay coils switch one at a time.
        this._stopwatch.split("bit write");

        for (int i = 0; i < count; i++) {
            int addr = i / 8;
            boolean state = (data[addr] & (1 << (i & 7))) != 0;
            this.bitSet(address++, state);
        }
    }

    // ---- Write multiple bits selected by mask
    public void bitWrite(byte[] data, byte[] mask, int address, int count)
            throws IOException {
        // Same layout as the unmasked bitWrite; the address still advances when a mask bit is
        // clear, keeping coils and bits aligned.
        this._stopwatch.split("bit write for external");
        for (int i = 0; i < count; i++) {
            int addr = i / 8;
            int bit = 1 << (i & 7);
            if ((mask[addr] & bit) != 0)
                this.bitSet(address, (data[addr] & bit) != 0);
            address++;
        }
    }

    // ---- Write single bit
    public void bitSet(int address, boolean state) throws IOException {
        // ---- Set the relays
        if ((address >= 8) && (address < 16)) {
            // Coils 8 to 15 drive relays 0 to 7 directly and are not stored; coils 1304 to 1311,
            // which fall in register 81, drive relays 8 to 15 since 1304 - 1296 = 8.
            JANOS.setOutputRelay(address - 8, state);

            return;
        } else if ((address >= 1304) && (address < 1312)) {
            JANOS.setOutputRelay(address - 1296, state);

            return;
        }

        // Grab byte address and swap
        int addr = (address / 8) ^ 1;

        // Set bit location locally
        int mask = (1 << (address & 7));

        // Read and write
        if (state) {
            // The XOR with 1 swaps the two bytes of each register, so coil 3 is bit 3 of store
            // byte 1 and coil 16 is bit 0 of store byte 3. Coils other than the relay ranges
            // change only the store.
            this.store.write(addr, (this.store.read(addr) | mask));
        } else {
            this.store.write(addr, (this.store.read(addr) & (~mask)));
        }
    }

    // ********************************************
    // ------------ Modbus Read Words ---------------
    // ********************************************
    // ---- Read Data
    public byte[] wordRead(int address, int count, byte[] data) {
        // Refreshes the live values of registers below 256 that fall in the range, then copies 2 *
        // count bytes from store byte 2 * address into data.
        this._stopwatch.split("word read");
        int counts;

        // ---- Grab registers
        for (int addr = address; (addr < (address + count)); addr++) {
            if (addr < 256) {
                // ---- Status Word
                if (addr == 0) {
                    // ---- Set Up Status
                    int status = 0x0000;
                    // Register 0: input states 0 to 7 go to store byte 1, each taken from the
                    // latch when that input is latching, and output states 0 to 7 to store byte 0.
                    for (int i = 0; i < 8; i++) {
                        if (!JANOS.isLatching(i)) {
                            status |= ((JANOS.isInputSet(i) ? 1 : 0) << i);
                        } else {
                            status |= ((JANOS.isInputLatched(i) ? 1 : 0) << i);
                        }
                    }

                    this.store.writeByte(1, (byte) (status & 0xFF));
                    this.store.write(0, (JANOS.getOutputStates() & 0xFF));
                }
                // ---- Counter Words and Usage Meter Words
                else if ((addr >= 1) && (addr < 17)) {
                    // Registers 1 to 16 hold counters 0 to 7, two registers each. A counter is
                    // refreshed when its first register is in the range: register 3 gives base 2,
                    // counter 1, stored in bytes 6 to 9. A range starting on a counter's second
                    // register returns the value last stored.
                    int base = addr - 1;

                    if ((base & 1) == 0) {
                        counts = JANOS.getInputCounter(base / 2);
                        this.store.writeInt(addr * 2, counts);
                    }
                } else if ((addr >= 17) && (addr < 81)) {
                    // Registers 17 to 80 hold usage meters, four registers each: 17 to 48 are
                    // meters 0 to 7, and from 49 base jumps by 32, so register 49 gives base 64
                    // and meter 16. A meter is refreshed only when the range includes its first
                    // register.
                    int base = addr - 17;
                    if (base >= 32)
                        base += 32;

                    if ((base & 3) == 0) { // Divisible by 4
                        long usage = JANOS.getUsageMeter(base / 4);
                        this.store.writeLong(addr * 2, usage);
                    }
                } else if (addr == 81) {
                    // ---- Set Up Status
                    int status = 0x0000;
                    // Register 81 mirrors register 0 for the upper half: inputs 8 to 15 go to
                    // store byte 163 and outputs 8 to 15 to store byte 162.
                    for (int i = 8; i < 16; i++) {
                        if (!JANOS.isLatching(i)) {
                            status |= ((JANOS.isInputSet(i) ? 1 : 0) << (i - 8));
                        } else {
                            status |= ((JANOS.isInputLatched(i) ? 1 : 0) << (i - 8));
                        }
                    }

                    this.store.write(163, status & 0xFF);
                    this.store.write(162, (JANOS.getOutputStates() & 0xFF00) >> 8);
                }
                // ---- Counter Words and Usage Meter Words
                else if ((addr >= 82) && (addr < 97)) {
                    // Registers 82 to 96 hold counters 8 to 15: register 82 gives base 16, counter
                    // 8, and only even bases trigger a refresh.
                    int base = (addr - 82 + 16);

                    if ((base & 1) == 0) {
                        counts = JANOS.getInputCounter(base / 2);
                        this.store.writeInt(addr * 2, counts);
                    }

                } else if ((addr >= 98) && (addr < 161)) {
                    // Registers 98 to 160 hold meters 8 to 15 and, after the jump at base 64,
                    // meters 24 to 31: register 98 gives meter 8, register 130 gives base 64 + 32
                    // = 96, meter 24.
                    int base = (addr - 98 + 32);
                    if (base >= 64)
                        base += 32;

                    if ((base & 3) == 0) { // Divisible by 4
                        long usage = JANOS.getUsageMeter(base / 4);
                        this.store.writeLong(addr * 2, usage);
                    }
                }
            }
        }

        // The caller's buffer is reused when it is long enough, so the returned array may be
        // longer than 2 * count.
        if ((data == null) || (data.length < 2 * count))
            data = new byte[2 * count];

        this.store.readBytes(address * 2, data, 0, 2 * count);

        return data;
    }

    // ---- Write data
    public boolean wordWrite(byte[] data, int address) throws IOException {
        // Stores the bytes first, then walks the registers from last to first and pushes those
        // below 256 to the hardware. It returns false after sending exception 0x02 itself, leaving
        // the caller to send nothing.
        this._stopwatch.split("word write");
        this.store.writeBytes(2 * address, data, 0, data.length);
        // The register count rounds up, so 2 bytes give one register and 6 bytes give three.
        int count = (data.length + 1) / 2;

        for (int addr = address + count - 1; (addr >= address); addr--) {
            if (addr < 256) {

                // Store byte 0 of register 0 sets outputs 0 to 7 and store byte 162 of register 81
                // sets outputs 8 to 15, each under a mask so the other outputs keep their state.
                if (addr == 0) {
                    JANOS.setOutputStates(this.store.read(0), 0xFF);
                }

                if (addr == 81) {
                    JANOS.setOutputStates(this.store.read(162) << 8,
                            0xFF00);
                }

                // ---- Counter Words and Usage Meter Words
                if ((addr >= 1) && (addr < 17)) {
                    // A counter is written when its second register is written: register 2 gives
                    // base 1 and counter 0, read back from store bytes 2 to 5, which are registers
                    // 1 and 2.
                    int base = addr - 1;

                    if ((base & 1) == 1) {
                        try {
                            int index = base / 2;

                            // Must be set to be able to write counter
                            if ((1 << index & 0xFF) != 0) {
                                int counts = this.store.readInt(2 * base);
                                JANOS.setInputCounter(index, counts);
                            } else {
                                this.sendExceptionResponse(0x02);
                                return false;
                            }
                        } catch (IOException ioe) {
                            AppLog.error(ioe.toString());
                        }
                    }
                } else if ((addr >= 17) && (addr < 81)) {
                    int base = addr - 17;
                    if (base >= 32)
                        base += 32;

                    try {
                        int index = base / 4;

                        // Must be set to be able to write usage meter
                        if (((1 << index) & 0xFF) != 0
                                || ((1 << (index - 0x0010)) & 0xFF) != 0) {
                            // Reads eight bytes starting at the visited register and acts only on
                            // zero, resetting the meter; any other value stays in the store and is
                            // not sent to the meter. Writing zeros to registers 17 to 20 resets
                            // meter 0 when the walk reaches register 17.
                            long usage = this.store.readLong(2 * addr);

                            if (usage == 0)
                                JANOS.resetUsageMeter(index);
                        } else {
                            this.sendExceptionResponse(0x02);
                            return false;
                        }
                    } catch (IOException ioe) {
                        AppLog.error(ioe.toString());
                    }
                }
                // ---- Counter Words and Usage Meter Words
                else if ((addr >= 82) && (addr < 97)) {
                    // Register 83 gives base 17 and counter 8, read from store bytes 164 to 167,
                    // which are registers 82 and 83.
                    int base = (addr - 82 + 16);

                    if ((base & 1) == 1) {
                        try {
                            int index = base / 2;

                            // Must be set to be able to write counter
                            if ((1 << index & 0xFF) != 0) {
                                int counts = this.store.readInt(2 * (addr - 1));
                                JANOS.setInputCounter(index, counts);
                            } else {
                                this.sendExceptionResponse(0x02);
                                return false;
                            }
                        } catch (IOException ioe) {
                            AppLog.error(ioe.toString());
                        }
                    }
                } else if ((addr >= 98) && (addr < 161)) {
                    int base = addr - 98 + 32;
                    if (base >= 64)
                        base += 32;

                    try {
                        int index = base / 4;

                        // Must be set to be able to write usage meter
                        if (((1 << index) & 0xFF) != 0
                                || ((1 << (index - 16)) & 0xFF) != 0) {
                            // As for registers 17 to 80, only a zero read from the visited
                            // register onward resets the meter.
                            long usage = this.store.readLong(2 * addr);

                            if (usage == 0)
                                JANOS.resetUsageMeter(index);
                        } else {
                            this.sendExceptionResponse(0x02);
                            return false;
                        }
                    } catch (IOException ioe) {
                        AppLog.error(ioe.toString());
                    }

                }
            }
        }
        return true;
    }

    /**
     * Maps a coil range to the registers holding it and queues each mapped device once; returns
     * true if any register in that span is mapped. Coils 70 to 75 check register 4 only, since 70
     * / 16 and 75 / 16 are both 4.
     */
    private boolean QueueBitsExternal(int address, int count) {
        boolean status = false;

        for (int addr = address / 16; addr <= (address + count - 1) / 16; addr++) {
            MappedDevice map = (MappedDevice) this.mappings.get(new Integer(
                    addr));

            if (map != null) {
                if (!this.devExternalQueue.contains(map)) {
                    this.devExternalQueue.addElement(map);
                }
                status = true;
            }
        }
        return status;
    }

    /**
     * Queues each mapped device whose registers overlap address to address + count - 1, once each,
     * and returns true if any register in the range is mapped.
     */
    private boolean QueueWordsExternal(int address, int count) {
        boolean status = false;

        for (int addr = address; addr < (address + count); addr++) {
            MappedDevice map = (MappedDevice) this.mappings.get(new Integer(
                    addr));

            if (map != null) {
                if (!this.devExternalQueue.contains(map)) {
                    this.devExternalQueue.addElement(map);
                }
                status = true;
            }
        }
        return status;
    }

    /**
     * Re-reads every queued device and copies its block into the store at byte 2 * baseAddress
     * when the block is non-empty and ends before the store's end. Read handlers pass clear as
     * true so nothing is written back; write handlers pass false so WriteQueuedExternal sends the
     * changed bytes after the handler.
     */
    private void ReadQueuedExternal(boolean clear) throws IOException {
        if (this.devExternalQueue.size() > 0) {
            Enumeration maps = this.devExternalQueue.elements();

            while (maps.hasMoreElements()) {
                MappedDevice map = (MappedDevice) maps.nextElement();
                if ((map.address & 0xFF) == 0x7E) {
                    map.array = read7E(map.address);
                } else {
                    // An IOException here propagates out of the handler and closes the connection.
                    map.array = JANOS.readDeviceBlock(map.address);
                }

                if (DEBUG.ON) {
                    System.out.println(HexUtils.bytesToHex(map.array));
                }

                if ((map.array.length > 0)
                        && ((2 * map.baseAddress + map.array.length) < this.store
                        .size()))
                    this.store.writeBytes(2 * map.baseAddress, map.array, 0,
                            map.array.length);
            }
            if (clear)
                this.devExternalQueue.removeAllElements();
        }
    }

    /**
     * Writes part of the store back to each queued device, choosing the slice by type code: 2
     * bytes at the first register for 0x12, 2 bytes starting one byte in for 0x2C, 10 bytes for
     * 0xFB, 4 bytes starting four registers in for 0xFD and 0xFE; other types are not written. The
     * queue is emptied in every case.
     */
    private void WriteQueuedExternal() throws IOException {
        if (this.devExternalQueue.size() > 0) {
            Enumeration maps = this.devExternalQueue.elements();
            while (maps.hasMoreElements()) {
                MappedDevice map = (MappedDevice) maps.nextElement();
                switch (map.type) {
                    case 0x12: {
                        byte[] bufr = new byte[2];
                        this.store.readBytes(2 * map.baseAddress, bufr, 0,
                                bufr.length);
                        JANOS.writeDeviceBlock(map.address, bufr);
                        break;
                    }
                    case 0x2C: {
                        byte[] bufr = new byte[2];
                        this.store.readBytes(2 * map.baseAddress + 1, bufr, 0,
                                bufr.length);
                        JANOS.writeDeviceBlock(map.address, bufr);
                        break;
                    }
                    case 0xFB: {
                        byte[] bufr = new byte[10];
                        this.store.readBytes(2 * map.baseAddress, bufr, 0,
                                bufr.length);
                        JANOS.writeDeviceBlock(map.address, bufr);
                        break;
                    }
                    case 0xFD:
                    case 0xFE: {
                        byte[] bufr = new byte[4];
                        // baseAddress + 4 registers is 8 bytes past the start of the device's
                        // block.
                        this.store.readBytes(2 * (map.baseAddress + 4), bufr, 0,
                                bufr.length);
                        JANOS.writeDeviceBlock(map.address, bufr);
                        break;
                    }
                    default: {
                    }
                }
            }
        }
        this.devExternalQueue.removeAllElements();
    }

    // Reads a 0x7E sensor and converts its readings to float values
    private byte[] read7E(long address) {
        // Sends a three-byte prefix and 20 bytes of 0xFF to the selected device and reads the 20
        // reply bytes back from the same array, offset by 3. On any failure it returns an empty
        // array, which callers treat as no data.
        int index = 0x22;
        int len = 20;

        byte[] data = new byte[len + 3];
        data[0] = (byte) 0xF0;
        data[1] = (byte) index;
        data[2] = 0;
        ArrayUtils.arraycopy(INIT_7E_DATA, 0, data, 3, len);

        // Locking on the shared port keeps one connection's open, select, exchange and close from
        // interleaving with another's.
        synchronized (SENSOR_PORT) {
            try {
                SENSOR_PORT.open();
                SENSOR_PORT.select(address);

                // Write the data and get the new data
                SENSOR_PORT.data(data, 0, data.length);

                ArrayUtils.arraycopy(data, 3, data, 0, len);
                short s = ArrayUtils.getShort(data, 0);

                // Swap the endian-ness before calculating floats
                s = ArrayUtils.swapEndian(s);
                // Readings come in sixteenths: a swapped value of 400 gives 400 / 16 = 25.0 C and
                // 25.0 * 9 / 5 + 32 = 77.0 F.
                float tempC = (float) (s / 16.0);
                float tempF = (float) (tempC * 9.0f / 5.0 + 32.0);

                s = ArrayUtils.getShort(data, 2);
                s = ArrayUtils.swapEndian(s);
                float humidity = (float) (s / 16.0);

                // The first 12 bytes become three float bit patterns, Celsius, Fahrenheit and
                // humidity; the other bytes of the 23-byte array keep what they held, and callers
                // map and store the full length.
                ArrayUtils.setInt(data, 0, Float.floatToIntBits(tempC));
                ArrayUtils.setInt(data, 4, Float.floatToIntBits(tempF));
                ArrayUtils.setInt(data, 8, Float.floatToIntBits(humidity));
            } catch (Exception ex) {
                data = new byte[0];
            } finally {
                try {
                    SENSOR_PORT.close();
                } catch (Exception ex) {
                }
            }
        }
        return data;
    }
}
