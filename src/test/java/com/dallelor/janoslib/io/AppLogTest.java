package com.dallelor.janoslib.io;

import static org.junit.Assert.assertTrue;

import com.dallelor.janoslib.system.Application;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class AppLogTest {

    @Test
    public void lineReachesLogFileThroughLogger() throws Exception {
        String line = "INFO line of " + System.nanoTime();
        AppLog.info(line.substring(5));

        Path file = Paths.get(Application.getAppInstanceName() + ".log");
        for (int tries = 0; tries < 100 && AppLog.isBusy(); tries++) {
            Thread.sleep(100);
        }
        assertTrue(new String(Files.readAllBytes(file)).matches("(?s).*\\d\\d, " + line + "\r\n.*"));
    }
}
