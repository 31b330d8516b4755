/*
 * Captures System.out, logs one caught exception, and lets one thread fail through
 * attachUncaughtHandler. It then checks for exactly two "syslog: " lines, each holding the
 * message, the exception, its first stack frame and the thread name on a single line. Standard
 * output is restored in finally, even if waiting throws.
 */
package com.dallelor.modbusserver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ExceptionHandlerTest {

    @Test
    public void exceptionsGoToTheSyslogOnOneLine() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            // The 5 and "read" must appear as "(5) [read]" ahead of the message.
            ExceptionHandler.logException(5, "read", new IOException("no data"));
            // The failure happens on a thread named "Uncaught Exception Handler", so the test
            // polls up to about five seconds for its line.
            ExceptionHandler.attachUncaughtHandler(() -> {
                throw new IllegalStateException("worker failed");
            });
            for (int tries = 0; tries < 100 && !captured.toString().contains("syslog: Uncaught"); tries++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(console);
        }

        // \R splits on any line break, so a stack trace spread over lines would break the count of
        // two.
        List<String> syslog = Arrays.stream(captured.toString().split("\\R"))
                .filter(line -> line.startsWith("syslog: ")).collect(Collectors.toList());
        assertEquals(2, syslog.size());
        assertTrue(syslog.get(0).matches("syslog: Exception: \\(5\\) \\[read\\] no data java\\.io\\.IOException: no data at com\\.dallelor\\.modbusserver\\.utils\\.ExceptionHandlerTest\\.exceptions.* in Thread: "
                + Thread.currentThread().getName()));
        assertTrue(syslog.get(1).matches("syslog: Uncaught Exception: worker failed java\\.lang\\.IllegalStateException: "
                + "worker failed at com\\.dallelor\\.modbusserver\\.utils\\.ExceptionHandlerTest\\.lambda.* in Thread: Uncaught Exception Handler"));
    }
}
