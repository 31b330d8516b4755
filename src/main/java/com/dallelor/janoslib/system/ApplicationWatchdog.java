package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

/**
 * Keeps the device's application watchdog fed. Should the application stop, the watchdog is no
 * longer fed and the device takes the given action.
 */
public class ApplicationWatchdog extends Thread {

    private static final int TIMEOUT = 60000;

    private final int _action;

    public ApplicationWatchdog(int action) {
        super("Application Watchdog");
        _action = action;
        setDaemon(true);
    }

    public void run() {
        JANOS.setWatchdog(TIMEOUT, _action);
        while (true) {
            JANOS.feedWatchdog();
            try {
                Thread.sleep(TIMEOUT / 4);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
