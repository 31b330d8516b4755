/*
 * Holds the application's identity in static fields and publishes it at startup. init reads the
 * name, version, UUID and build time from AssemblyBase's static getters and derives a registry
 * root from them. It then writes version entries under that root and logs a startup banner. The
 * getters return whatever init stored, so calling them before init gives null or the empty
 * defaults. exit waits for AppLog to finish before ending the JVM.
 */
package com.dallelor.janoslib.system;

import com.dallelor.janoslib.JanosLib;
import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.io.RollingMemoryLog;
import com.dallelor.system.JANOS;

public class Application {

	private static String _name;
	private static String _version;
	private static String _instanceName = null;
	private static String _uuid;
	private static String _buildTime = "";
	private static String _registryRoot = "";

	/**
	 * Passes no instance name, so the registry root is just AppData/<name>/.
	 */
	public static void init(AssemblyBase assemblyInfo) {
		init(assemblyInfo, null);
	}


	/**
	 * The assemblyInfo argument is never read; the values come from AssemblyBase's static getters.
	 * The subclass's static fields must therefore already be set, which constructing the subclass
	 * does by running its static initializer.
	 */
	public static void init(AssemblyBase assemblyInfo, String instanceName) {
        _name = AssemblyBase.getName();
        _version = AssemblyBase.getVersion();
        _uuid = AssemblyBase.getUUID();
        _buildTime = AssemblyBase.getBuildTime();

        _instanceName = instanceName; // may be null
        // For example, with name MODBUS_SERVER and instance "A" the root becomes
        // "AppData/MODBUS_SERVER/A/".
        _registryRoot = "AppData/" + _name + "/";

        if (null != _instanceName) {
        	_registryRoot += _instanceName + "/";
        }

        // These writes come after the root is complete, so they include the instance segment when
        // one was given.
        JANOS.setRegistryString(_registryRoot + "$Version", _version );
        JANOS.setRegistryString(_registryRoot + "$JanosLibVersion", JanosLib.getVersion() );
        JANOS.setRegistryString(_registryRoot + "$BuildTime", _buildTime);

        logBanner();
    }

    public static String getAppName() {
        return  _name;
    }

    /**
     * Joins the name and instance with a hyphen, e.g. MODBUS_SERVER-A; with no instance it returns
     * the same value as getAppName().
     */
    public static String getAppInstanceName() {
        String name=_name;
        if (null != _instanceName) {
        	name += "-" + _instanceName;
        }

        return name;
    }

    public static String getAppVersion() {
        return  _version;
    }

    public static String getInstanceName() {
        return _instanceName;
    }

    public static String getUuid() {
        return _uuid;
    }
    
    public static String getRegistryRoot() {
        return _registryRoot;
    }

    /**
     * Writes the startup lines both to AppLog and to a rolling memory log named <name>_boot.log,
     * created with size 8192 and with echo set to false. The process ID and the unit details go
     * only to AppLog.
     */
    private static void logBanner() {
        RollingMemoryLog applicationBootLog = RollingMemoryLog.getLog(getAppName() + "_boot.log", 8192);
        applicationBootLog.setEcho(false);

        final String versionString = getAppInstanceName() + " v" + _version;
        AppLog.vital(versionString);
        applicationBootLog.info(versionString);

        // The build-time line is logged only when the stored string is non-empty.
        if (!_buildTime.equals("")) {
            AppLog.vital(" build-time: " + _buildTime);
            applicationBootLog.info(" build-time: " + _buildTime);
        }

        AppLog.vital(" using Janos Lib v" + JanosLib.getVersion());
        applicationBootLog.info(" Janos Lib: v" + JanosLib.getVersion());

        AppLog.vital(" running on JANOS " + JANOS.getVersion());
        applicationBootLog.info(" JANOS: " + JANOS.getVersion());

        AppLog.vital(" run as as process: " + JANOS.getProcessID());

        JANOS.syslog("-- " + versionString);

        //Unit Details
        AppLog.vital("Serial Number: " + UnitConfig.SERIAL_NUMBER + ", Model: " + UnitConfig.MODEL);        
    }

    /**
     * Each call starts a new ApplicationWatchdog thread with the given action, and no reference to
     * it is kept.
     */
    public static void enableApplicationWatchdog(final int watchdogAction) {
        //start the application watchdog thread
        ApplicationWatchdog applicationWatchdog = new ApplicationWatchdog(watchdogAction);
        applicationWatchdog.start();
    }

    /**
     * Blocks the caller for Integer.MAX_VALUE milliseconds, about 24.8 days, and returns after
     * that or on an interrupt, whose stack trace is printed.
     */
    public static void sleepForever() {
        try {
            Thread.sleep(Integer.MAX_VALUE);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Polls AppLog every millisecond until it reports not busy, so pending log output is written
     * before System.exit. An interrupt is ignored and the wait continues.
     */
    public static void exit(int status) {
        while (AppLog.isBusy()) { //wait until AppLog is not busy...
            try {
            	System.out.println("AppLog is busy");
                Thread.sleep(1L);
            }
            catch (InterruptedException ex) {}
        }

        System.exit(status);
    }

}
