/*
 * Stand-in for the fleet server the tracker reports to: prints every datagram it receives on a UDP
 * port, decoded (AVL 0x15 and 0x14 reports with their reason, AVL 0x3F pings), and answers each
 * ping with an AVL 0x3F REPLY of the same sequence number to the sender's address.
 *
 * Usage: java host.AvlServer PORT
 */
package host;

import com.tortafen.bit.Twiddling;
import com.tortafen.protocol.AVL;
import com.tortafen.protocol.AVLMessage14;
import com.tortafen.protocol.AVLMessage15;
import com.tortafen.protocol.AVLMessage3F;
import com.tortafen.protocol.MalformedPacketException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class AvlServer {

	public static void main(String[] args) throws IOException {
		try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]))) {
			System.out.println("[avl-server] listening on UDP port " + args[0]);
			byte[] buf = new byte[1024];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
				String from = packet.getAddress().getHostAddress() + ":" + packet.getPort();
				try {
					System.out.println("[avl-server] " + from + " " + decode(data));
					if (data[0] == AVLMessage3F.TYPE3F) {
						AVLMessage3F ping = new AVLMessage3F(data);
						byte[] reply = new AVLMessage3F(AVLMessage3F.REPLY, ping.getSeq()).serialise();
						socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				} catch (MalformedPacketException | RuntimeException e) {
					System.out.println("[avl-server] " + from + " malformed " + Twiddling.bytesToHexStringBE(data));
				}
			}
		}
	}

	static String decode(byte[] data) throws MalformedPacketException {
		if (data[0] == AVLMessage15.TYPE15) {
			AVLMessage15 m = new AVLMessage15(data);
			return "AVL 0x15 " + reason(m.getReason()) + " " + m.toString15();
		}
		if (data[0] == AVLMessage14.TYPE14 && data.length == AVLMessage14.LENGTH) {
			AVLMessage14 m = new AVLMessage14(data);
			return "AVL 0x14 " + reason(m.getReason()) + " " + m.toString14();
		}
		if (data[0] == AVLMessage3F.TYPE3F) {
			return "AVL 0x3F ping " + new AVLMessage3F(data);
		}
		throw new MalformedPacketException();
	}

	static String reason(byte reason) {
		return reason >= 0 && reason < AVL.AVL_REASON_NAMES.length
			? reason + " " + AVL.AVL_REASON_NAMES[reason] : "" + reason;
	}
}
