/*
 * Keeps one log object per file name in a static table, and hands instances out only through
 * getLog. Each instance starts from the file's existing text. Each info call then appends a
 * date-stamped line, trims the oldest characters past its limit and rewrites the whole file.
 */
package com.dallelor.janoslib.io;

import com.dallelor.datetime.JniorDateFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

/**
 * A log that keeps its newest lines, at most size bytes, in memory and in the file of its name.
 */
public class RollingMemoryLog {

    /**
     * Maps each file name to its log. getLog's class lock guards every access.
     */
    private static final Hashtable _logs = new Hashtable();

    private final String _filename;
    private final int _size;
    private final StringBuffer _text = new StringBuffer();
    private boolean _echo = true;

    private RollingMemoryLog(String filename, int size) {
        _filename = filename;
        _size = size;
        try {
            File file = new File(filename);
            if (file.isFile()) {
                // An unreadable file leaves the log empty. The constructor does not trim, so a
                // file longer than size is kept whole until the next line is added.
                _text.append(new String(Files.readAllBytes(file.toPath())));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives the log of that file name, the same one on every call.
     */
    public static synchronized RollingMemoryLog getLog(String filename, int size) {
        // Once a log exists for a name, the size given in later calls is ignored.
        RollingMemoryLog log = (RollingMemoryLog) _logs.get(filename);
        if (log == null) {
            log = new RollingMemoryLog(filename, size);
            _logs.put(filename, log);
        }
        return log;
    }

    public void setEcho(boolean echo) {
        _echo = echo;
    }

    public synchronized void info(String message) {
        if (_echo) {
            System.out.println(message);
        }
        _text.append(new String(JniorDateFormat.getDateStampBytes(System.currentTimeMillis())));
        _text.append(message).append("\r\n");

        if (_text.length() > _size) {
            // Keeps the newest size characters: with size 100 and a length of 130, the first 30
            // are deleted. The cut may fall inside a line.
            _text.delete(0, _text.length() - _size);
        }

        try {
            // Rewrites the file from the whole buffer each time, so after a successful write the
            // file matches memory.
            Files.write(Paths.get(_filename), _text.toString().getBytes());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
