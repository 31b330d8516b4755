/*
 * Accepts Modbus clients on a port read from the registry, with a default of 502, and hands each
 * socket to its own ModbusComm thread. The constructor moves external module addresses, opens or
 * creates the shared Immutable store "Modbus00", binds the server socket and seeds registry
 * defaults. start then runs run on a single thread, which loops on accept while bServerRun is true
 * and tracks clients in the static connections vector. stop clears the flag, closes the socket and
 * closes the tracked clients. A RuntimeException in the loop closes all clients and rebinds the
 * socket after 30 seconds.
 */
package com.dallelor.modbusserver;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.system.RegistryHelper;
import com.dallelor.system.Immutable;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class ModbusServer implements Runnable{

    private ServerSocket svrSocket;
    private Socket sock;
    /**
     * Static and public, so all instances share one store; the constructor replaces it with a
     * newly opened one.
     */
    public static Immutable store = new Immutable();

    /**
     * Static, so start launches at most one server thread per process, even across instances.
     */
    private static Thread theServer = null;
    /**
     * Volatile so that the run thread sees stop setting it to false.
     */
    public volatile boolean bServerRun = true;
    int totalConnections = 0;

    /**
     * Null until a constructor runs, which is why stop and the restart path check it first.
     */
    public static Vector connections; //list of connected clients

    public ModbusServer() {
        // Moves each external module's Modbus address from its OneWire registry key to its
        // Externals key, before the store and socket are set up.
        ExternalModuleConfig.init();

        //initialize the Immutable store
        store = new Immutable();
        try {
        	AppLog.info("open Modbus00");
            store.open("Modbus00");
            // An open that returns without the store being open is turned into an IOException, so
            // it falls into the create path below.
            if ( store.isOpen() == false )
            	throw (new IOException("store not open"));
        }
        catch (IOException ex) {
            AppLog.error("Error opening Modbus Data Store: " + ex.toString());
            try { //try to create a new store...
            	AppLog.info("Create Modbus00");
                // Creates the store with size 8192 when opening failed. If this fails too, the
                // error is only logged and the store stays unopened.
                store.create("Modbus00", 8192);
                AppLog.info("Initialized Modbus Data Store");
            }
            catch (IOException ex2) {
                AppLog.error("Error Initializing Modbus Data Store: " + ex2.toString());
            }
        }

        try {
            // Add the registry key
    		int iPort = 502;
        	AppLog.info("Get server port");
    		// The registry value overrides the 502 default; the restart path rereads the same key
    		// when it rebinds.
    		iPort = RegistryHelper.getRegistryKey("ModbusServer/Port", iPort);
            connections = new Vector(); //create connection vector
            // On failure the trace is printed and construction still completes, leaving svrSocket
            // unset; run() then opens it again after 30 s.
            svrSocket = new ServerSocket(iPort);
            AppLog.info("Listening on port " + iPort);
            // The results of these two calls are discarded here.
            RegistryHelper.getRegistryKey("ModbusServer/Login", true);
            RegistryHelper.getRegistryKey("ModbusServer/Timeout", 90000);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Synchronized so two concurrent calls cannot both see theServer as null and start two
     * threads.
     */
    public synchronized void start() {
        if (theServer == null) {
            theServer = new Thread(this, "Modbus Server");
            theServer.start();
            AppLog.info("MODBUS Server Started...");
        }
    }

    /**
     * Clearing bServerRun before closing the socket means the accept failure caused by the close
     * ends the loop quietly instead of being logged and retried.
     */
    public void stop() throws IOException {
    	bServerRun = false;
    	if (svrSocket != null)
    		svrSocket.close();
    	svrSocket = null;

    	try {
            if (connections != null) {
                for (Enumeration connEnum = connections.elements(); connEnum.hasMoreElements(); ) {
                    ModbusComm mc = (ModbusComm)connEnum.nextElement();
                    if (mc != null) mc.close("client disconnected: Modbus Server shutting down");
                }
            }
    	}
        catch ( IOException ex ) {
            AppLog.error("Error stopping Modbus Server: " + ex.toString());
        }
    }

    public void run () {
    	try {

	    	while ( bServerRun ) {
	            try {
	                try {
	                    // Blocks until a client connects, and throws once stop closes svrSocket.
	                    // If svrSocket is null, the resulting NullPointerException goes to the
	                    // RuntimeException path below.
	                    sock=svrSocket.accept();
	                    ++totalConnections;
	                    System.out.println("Accepted connection #" + totalConnections);
	                }
	                catch (IOException ex) {

	                	// While the server is running, an accept failure is logged and retried
	                	// after 5 seconds. After stop, control falls through to the check below,
	                	// which returns.
	                	if ( bServerRun )
	                	{
			                AppLog.error("MODBUS server exception: " + ex.toString());

			                Thread.sleep(5000);
			                continue;
	                	}
	                }

	                // The thread returns once stop has cleared the flag, or when no socket has
	                // ever been accepted.
	                if ( sock != null && bServerRun )
	                {
						// start next thread
						ModbusComm modbus = new ModbusComm(sock); //start new ModbusComm thread
						// The thread is named after the client's remote port, e.g. "Modbus Client
						// 49152".
						Thread mThread = new Thread(modbus,"Modbus Client "+sock.getPort());
						mThread.start();

	                	//add the modbusComm thread to the vector
	                	connections.addElement(modbus);

				        System.out.println("+++ CONNECTIONS: " + connections.size());
	                }
	                else
	                {
	                	return;
	                }
	            }

	            //no matter what, just restart
	            catch ( RuntimeException ex )
	            {
	                AppLog.error(ex.toString());
	                if (connections != null) {
	                    while (connections.size() > 0) {
		                    try {
				               ModbusComm mc = (ModbusComm)connections.elementAt(0);
			                   if (mc != null) mc.close("client disconnected: Modbus Server exception thrown");
				            }
				            catch ( IOException ex2 ) {
				                AppLog.error(ex2.toString());
				            }
	                    }
	                }

	                //wait, then reopen the server socket
	                try {
		        	    // Waits 30 seconds, then closes the socket and rebinds only if stop has
		        	    // not been called. A failed bind is logged and leaves svrSocket null, so
		        	    // the next accept throws and this path runs again.
		        	    Thread.sleep(30000);
		        	    if (svrSocket != null) {
		        	    	svrSocket.close();
		        	    }

	                	svrSocket = null;
	                	if (bServerRun) {
	            	    	// The port is read from the registry again, so a changed value takes
	            	    	// effect on rebind.
	            	    	int iPort = RegistryHelper.getRegistryKey("ModbusServer/Port", 502);
	            		    svrSocket = new ServerSocket(iPort);
	                	}
		            } catch (InterruptedException ex1) {
		                AppLog.error(ex1.toString());
		            } catch ( IOException ex2 ) {
		                AppLog.error(ex2.toString());
		            }
			    }
	        }
    	}
		catch ( Exception ie )
		{
			// Any other exception ends the thread: the socket is closed and set to null, and the
			// error is logged only if the server was not stopped.
			try {
				if (svrSocket != null) {
					svrSocket.close();
				}
				svrSocket = null;
			}
			catch ( IOException ioe )
			{}
			if ( bServerRun )
			{
           		AppLog.error(ie.toString());
			}
        }
    }
}
