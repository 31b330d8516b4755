package com.dallelor.janoslib.debug;

import java.util.Vector;

/**
 * Times a piece of work and the steps within it, in milliseconds.
 */
public class Stopwatch {

    private final String _name;
    private final Vector _splits = new Vector();
    private long _start;
    private long _stop;

    public Stopwatch(String name) {
        _name = name;
    }

    /** Starts anew, dropping the splits of the last run. */
    public synchronized void start() {
        _splits.removeAllElements();
        _start = System.currentTimeMillis();
        _stop = _start;
    }

    /** Notes the time, since start, at which the labelled step was reached. */
    public synchronized void split(String label) {
        _splits.addElement(label + ": " + (System.currentTimeMillis() - _start) + " ms");
    }

    public synchronized void stop() {
        _stop = System.currentTimeMillis();
    }

    public synchronized long getTotalDuration() {
        return _stop - _start;
    }

    public synchronized String toString() {
        StringBuffer text = new StringBuffer(_name).append(": ").append(getTotalDuration()).append(" ms");
        for (int i = 0; i < _splits.size(); i++) {
            text.append("\r\n  ").append(_splits.elementAt(i));
        }
        return text.toString();
    }
}
