/*
 * Stand-in for a serial port of the XT65 module: comm:NAME;options is a TCP connection to the
 * host:port that the system property xt65.comm.NAME gives.
 */
package host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.CommConnection;

public class CommPort implements CommConnection {

	private final Socket socket;
	/**
	 * Stays 0 without a baudrate option, and setting it changes nothing on the socket, unlike a
	 * real CommConnection, which reports and sets the port's actual line speed.
	 */
	private int baudRate;

	public CommPort(String name) throws IOException {
		String[] parts = name.substring("comm:".length()).split(";");
		String address = System.getProperty("xt65.comm." + parts[0]);
		if (address == null) {
			throw new IOException("No serial port " + parts[0] + " (set xt65.comm." + parts[0] + "=host:port)");
		}
		for (String option : parts) {
			if (option.startsWith("baudrate=")) {
				baudRate = Integer.parseInt(option.substring(9));
			}
		}
		int colon = address.lastIndexOf(':');
		socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int setBaudRate(int baudRate) {
		int old = this.baudRate;
		this.baudRate = baudRate;
		return old;
	}

	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException {
		socket.close();
	}
}
