/*
 * Assigns the inherited static name, version and build-time fields when the class loads.
 */
package com.dallelor.modbusserver;

import com.dallelor.janoslib.system.AssemblyBase;

public class AssemblyInfo extends AssemblyBase {
	static {
		NAME = "MODBUS_SERVER";
		VERSION = "1./*++*/5./*//*/220";
		BUILD_TIME = "build-time:10/24/2017 11:39:51 AM";
	}
}
