/*
 * Runs this class's main in a second JVM inside a temporary directory. It then checks the child's
 * exit code and that the child's last log line reached the instance's log file. Because main exits
 * straight after logging, the line is there only if exit waited for the pending writes.
 */
package com.dallelor.janoslib.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.modbusserver.AssemblyInfo;
import com.dallelor.system.JANOS;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ApplicationTest {

    /** The child program: an instance that logs many lines, the last one its registry root's version, then exits. */
    public static void main(String[] args) {
        // The test reads this instance's log from "MODBUS_SERVER-B.log".
        Application.init(new AssemblyInfo(), "B");
        for (int i = 0; i < 20; i++) {
            AppLog.info("line " + i);
        }
        AppLog.info("version " + JANOS.getRegistryString(Application.getRegistryRoot() + "$Version", null));
        // Exit follows the last log call at once; 3 is the code the test expects back.
        Application.exit(3);
    }

    @Test
    public void exitWaitsForTheLogOfTheInstance() throws Exception {
        Path dir = Files.createTempDirectory("application");
        // Passes the janos.device property on to the child. The child's console output is
        // discarded and its errors are shown with the test's.
        Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djanos.device=" + System.getProperty("janos.device"),
                ApplicationTest.class.getName())
                .directory(dir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(3, child.exitValue());

        // Constructing an AssemblyInfo runs its static block, which sets the version that
        // getVersion reads in this JVM.
        new AssemblyInfo();
        List<String> log = Files.readAllLines(dir.resolve("MODBUS_SERVER-B.log"));
        assertTrue(log.get(log.size() - 1).endsWith(", INFO version " + AssemblyBase.getVersion()));
    }
}
