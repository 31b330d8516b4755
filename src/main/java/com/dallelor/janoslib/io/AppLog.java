package com.dallelor.janoslib.io;

import com.dallelor.janoslib.system.Application;
import com.dallelor.logger.Logger;

/**
 * The application's log: each line, its level and message, goes to the console and, through the
 * asynchronous Logger, to the application's log file (e.g. "MODBUS_SERVER.log").
 */
public class AppLog {

    public static void vital(String message) {
        log("VITAL", message);
    }

    public static void info(String message) {
        log("INFO", message);
    }

    public static void warn(String message) {
        log("WARN", message);
    }

    public static void error(String message) {
        log("ERROR", message);
    }

    public static void error(String message, Throwable t) {
        log("ERROR", message + ": " + t);
    }

    public static void debug(Object message) {
        log("DEBUG", String.valueOf(message));
    }

    /**
     * Whether lines are still waiting to be written to the log file.
     */
    public static boolean isBusy() {
        return Logger.isBusy();
    }

    private static void log(String level, String message) {
        String line = level + " " + message;
        System.out.println(line);
        Logger.log(Application.getAppInstanceName() + ".log", line);
    }
}
