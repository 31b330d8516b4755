/*
 * First checks that a one-argument log call throws before an app file name is set. Then a line is
 * logged with an explicit file, and another through the name set afterwards. Both must land in the
 * file in call order, each with the date stamp.
 */
package com.dallelor.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class LoggerTest {

    @Test
    public void linesAreStampedAndAppendedInCallOrder() throws Exception {
        assertThrows(RuntimeException.class, () -> Logger.log("before a name is set"));

        Path file = Paths.get("LoggerTest.log");
        Files.deleteIfExists(file);
        Logger.log(file.toString(), "first");
        Logger.setAppFilename(file.toString());
        Logger.log("second");
        // Logger writes asynchronously, so the test waits up to about five seconds for its queue
        // to drain.
        for (int tries = 0; tries < 100 && Logger.isBusy(); tries++) {
            Thread.sleep(50);
        }

        List<String> lines = Files.readAllLines(file);
        assertEquals(2, lines.size());
        // Matches the stamp layout "MM/dd/yy HH:mm:ss.SSS, ".
        String stamp = "\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d, ";
        assertTrue(lines.get(0).matches(stamp + "first"));
        assertTrue(lines.get(1).matches(stamp + "second"));
    }
}
