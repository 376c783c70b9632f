/*
 * Stand-in for the module's datagram connection: MicroEmulator's, except that the address given
 * to a new datagram may be datagram://host:port, as MIDP says, where MicroEmulator 2.0.4 takes
 * only host:port.
 */
package host;

import java.io.IOException;

import javax.microedition.io.Datagram;

public class ModuleDatagram extends org.microemu.cldc.datagram.Connection {

	static String hostAndPort(String address) {
		return address.startsWith("datagram://") ? address.substring("datagram://".length()) : address;
	}

	public Datagram newDatagram(int size, String address) throws IOException {
		return super.newDatagram(size, hostAndPort(address));
	}

	public Datagram newDatagram(byte[] buf, int size, String address) throws IOException {
		return super.newDatagram(buf, size, hostAndPort(address));
	}
}
