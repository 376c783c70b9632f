/*
 * Stand-in for the u-blox GPS receiver on the module's GPS port: listens on a TCP port and, for
 * each connection, drops what the MIDlet sends and writes one epoch a second in UBX frames
 * (MON-HW and NAV-SVINFO, then NAV-POSLLH, NAV-STATUS, NAV-TIMEGPS, NAV-VELNED, NAV-DOP with one
 * iTOW, so that the report L2 makes of them carries this epoch's antenna and satellites). Each
 * epoch is one line of a track file:
 *   lat lng alt speed heading fix antenna [svid:cno:elev:azim ...]
 * (degrees, degrees, metres, m/s, degrees, NAV-STATUS gpsFix, MON-HW aStatus, satellites in view).
 * After the last line it goes on sending the last one. The time is the host clock.
 *
 * Usage: java host.GpsReceiver PORT TRACK_FILE
 */
package host;

import com.tortafen.protocol.UBLOXChecksum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GpsReceiver {

	static final long GPS_EPOCH_MS = 315964800000L;
	static final long WEEK_MS = 604800000L;
	static final int LEAP_SECONDS = 18;

	public static void main(String[] args) throws IOException {
		List<String> track = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				track.add(line.trim());
			}
		}
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
			System.out.println("[gps] GPS receiver on port " + args[0] + ", " + track.size() + " epochs");
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket, track)).start();
			}
		}
	}

	static void serve(Socket socket, List<String> track) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			Thread drain = new Thread(() -> {
				try {
					while (in.read(new byte[256]) >= 0) { }
				} catch (IOException e) { }
			});
			drain.setDaemon(true);
			drain.start();
			OutputStream out = s.getOutputStream();
			for (int i = 0; ; i++) {
				out.write(epoch(track.get(Math.min(i, track.size() - 1)), System.currentTimeMillis()));
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// The MIDlet closed the port.
		}
	}

	/** The UBX frames of one epoch for one track line, at the given host time. */
	public static byte[] epoch(String line, long nowMs) {
		String[] w = line.split("\\s+");
		double lat = Double.parseDouble(w[0]);
		double lng = Double.parseDouble(w[1]);
		double alt = Double.parseDouble(w[2]);
		double speed = Double.parseDouble(w[3]);
		double heading = Double.parseDouble(w[4]);
		int fix = Integer.parseInt(w[5]);
		int antenna = Integer.parseInt(w[6]);
		long gpsMs = nowMs - GPS_EPOCH_MS + LEAP_SECONDS * 1000L;
		int iTOW = (int) (gpsMs % WEEK_MS);
		short week = (short) (gpsMs / WEEK_MS);
		ByteArrayOutputStream frames = new ByteArrayOutputStream();

		ByteBuffer hw = payload(68);
		hw.position(20);
		hw.put((byte) antenna).put((byte) 1);
		frame(frames, 0x0a, 0x09, hw);
		int numCh = w.length - 7;
		ByteBuffer sv = payload(8 + 12 * numCh).putInt(iTOW).put((byte) numCh).put((byte) 0).putShort((short) 0);
		for (int i = 0; i < numCh; i++) {
			String[] s = w[7 + i].split(":");
			sv.put((byte) i).put((byte) Integer.parseInt(s[0])).put((byte) (fix >= 2 ? 1 : 0)).put((byte) 4)
				.put((byte) Integer.parseInt(s[1])).put((byte) Integer.parseInt(s[2]))
				.putShort((short) Integer.parseInt(s[3])).putInt(0);
		}
		frame(frames, 0x01, 0x30, sv);
		frame(frames, 0x01, 0x02, payload(28).putInt(iTOW).putInt((int) Math.round(lng * 1e7))
				.putInt((int) Math.round(lat * 1e7)).putInt((int) Math.round(alt * 1000))
				.putInt((int) Math.round(alt * 1000)).putInt(5000).putInt(8000));
		frame(frames, 0x01, 0x03, payload(16).putInt(iTOW).put((byte) fix).put((byte) (fix >= 2 ? 1 : 0))
				.put((byte) 0).put((byte) 0).putInt(30000).putInt((int) (nowMs % 100000000)));
		frame(frames, 0x01, 0x20, payload(16).putInt(iTOW).putInt(0).putShort(week)
				.put((byte) LEAP_SECONDS).put((byte) 0x07).putInt(50));
		double rad = Math.toRadians(heading);
		int cms = (int) Math.round(speed * 100);
		frame(frames, 0x01, 0x12, payload(36).putInt(iTOW).putInt((int) Math.round(cms * Math.cos(rad)))
				.putInt((int) Math.round(cms * Math.sin(rad))).putInt(0).putInt(cms).putInt(cms)
				.putInt((int) Math.round(heading * 1e5)).putInt(50).putInt(100000));
		frame(frames, 0x01, 0x04, payload(18).putInt(iTOW).putShort((short) 210).putShort((short) 180)
				.putShort((short) 110).putShort((short) 150).putShort((short) 100).putShort((short) 80)
				.putShort((short) 70));
		return frames.toByteArray();
	}

	static ByteBuffer payload(int length) {
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Sync B5 62, then class, id, length, payload, and the checksum over those. */
	static void frame(ByteArrayOutputStream out, int classId, int messageId, ByteBuffer payload) {
		byte[] p = payload.array();
		byte[] body = new byte[4 + p.length];
		body[0] = (byte) classId;
		body[1] = (byte) messageId;
		body[2] = (byte) p.length;
		body[3] = (byte) (p.length >> 8);
		System.arraycopy(p, 0, body, 4, p.length);
		UBLOXChecksum checksum = new UBLOXChecksum(body.length, body);
		out.write(0xB5);
		out.write(0x62);
		out.write(body, 0, body.length);
		out.write(checksum.getCK_A());
		out.write(checksum.getCK_B());
	}
}
