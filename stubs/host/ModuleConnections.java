/*
 * Stand-in for the XT65 module's own connection schemes, loaded into MicroEmulator with
 * "--impl host.ModuleConnections":
 *  - comm:NAME;options  a serial port of the module, here the TCP address host:port given by the
 *                       system property xt65.comm.NAME (no setting: no such port);
 *  - file:///0:/NAME    the module's flash file NAME (see FileConnection);
 *  - datagram://...     MicroEmulator's datagram connection, taking datagram://host:port as the
 *                       address of a new datagram, as MIDP says.
 */
package host;

import com.siemens.icm.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

public class ModuleConnections implements ImplementationInitialization, ConnectorDelegate {

	/** Registers the schemes; tests call this alone. */
	public static void register() {
		ModuleConnections connections = new ModuleConnections();
		ImplFactory.registerGCF("comm", connections);
		ImplFactory.registerGCF("file", connections);
		ImplFactory.registerGCF("datagram", connections);
	}

	public void registerImplementation(Map parameters) {
		register();
		// The MIDlet's startApp runs its main loop on this thread and returns when an exception has
		// ended it (a requested exit ends the process in notifyDestroyed first); then the module
		// ends too, which MicroEmulator's timers would not.
		Thread main = Thread.currentThread();
		Thread watcher = new Thread(() -> {
			try {
				main.join();
			} catch (InterruptedException e) { }
			System.out.println("The MIDlet has ended.");
			System.exit(1);
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name) throws IOException {
		return open(name, 3, false);
	}

	public Connection open(String name, int mode) throws IOException {
		return open(name, mode, false);
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		if (name.startsWith("comm:")) {
			return new CommPort(name);
		}
		if (name.startsWith("file:")) {
			return new FileConnection(name);
		}
		return new ModuleDatagram().openConnection(name, mode, timeouts);
	}

	public DataInputStream openDataInputStream(String name) throws IOException {
		return new DataInputStream(openInputStream(name));
	}

	public DataOutputStream openDataOutputStream(String name) throws IOException {
		return new DataOutputStream(openOutputStream(name));
	}

	public InputStream openInputStream(String name) throws IOException {
		return ((InputConnection) open(name)).openInputStream();
	}

	public OutputStream openOutputStream(String name) throws IOException {
		return ((OutputConnection) open(name)).openOutputStream();
	}
}
