/*
 * Stand-in for the controller's runtime class Immutable: a named persistent store of bytes.
 * On the controller the runtime supplies this class itself; this file is not part of the program.
 * Here the store's bytes are kept in a file of the store's name in the working directory, written
 * through on each change, so they survive a restart. Values are big-endian.
 */
package com.dallelor.system;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

public class Immutable {

    private RandomAccessFile _file;
    private byte[] _bytes;

    /** Opens the store if it exists; otherwise it stays closed. */
    public synchronized void open(String name) {
        if (!new File(name).isFile()) {
            return;
        }
        try {
            RandomAccessFile file = new RandomAccessFile(name, "rw");
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            _file = file;
            _bytes = bytes;
        } catch (IOException ex) {
            System.out.println("cannot open store " + name + ": " + ex);
        }
    }

    public synchronized boolean isOpen() {
        return _file != null;
    }

    /** Creates the store anew, of size bytes all zero, and opens it. */
    public synchronized void create(String name, int size) throws IOException {
        RandomAccessFile file = new RandomAccessFile(name, "rw");
        file.setLength(0);
        file.setLength(size);
        _file = file;
        _bytes = new byte[size];
    }

    public synchronized int size() {
        return _bytes.length;
    }

    public synchronized int read(int address) {
        return _bytes[address] & 0xFF;
    }

    public synchronized void write(int address, int value) {
        _bytes[address] = (byte) value;
        save(address, 1);
    }

    public synchronized void writeByte(int address, byte value) {
        write(address, value);
    }

    public synchronized int readInt(int address) {
        return ByteBuffer.wrap(_bytes).getInt(address);
    }

    public synchronized void writeInt(int address, int value) {
        ByteBuffer.wrap(_bytes).putInt(address, value);
        save(address, 4);
    }

    public synchronized long readLong(int address) {
        return ByteBuffer.wrap(_bytes).getLong(address);
    }

    public synchronized void writeLong(int address, long value) {
        ByteBuffer.wrap(_bytes).putLong(address, value);
        save(address, 8);
    }

    public synchronized void readBytes(int address, byte[] data, int offset, int length) {
        System.arraycopy(_bytes, address, data, offset, length);
    }

    public synchronized void writeBytes(int address, byte[] data, int offset, int length) {
        System.arraycopy(data, offset, _bytes, address, length);
        save(address, length);
    }

    private void save(int address, int length) {
        try {
            _file.seek(address);
            _file.write(_bytes, address, length);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
