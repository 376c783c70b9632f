package com.tortafen.xt65;

import com.siemens.icm.io.ATCommandFailedException;
import com.tortafen.protocol.AVLMessage14;
import com.tortafen.protocol.AVLMessage14Logger;
import com.tortafen.protocol.AVLMessage14Player;
import com.tortafen.protocol.AVLMessage15;
import com.tortafen.protocol.AVLProtocol;
import com.tortafen.protocol.PushProtocolLayer;
import com.tortafen.protocol.UBLOXProtocolL0;
import com.tortafen.protocol.UBLOXProtocolL1;
import com.tortafen.protocol.UBLOXProtocolL2;
import com.tortafen.xt65.manager.ATManager;
import com.tortafen.xt65.manager.ClockManager;
import com.tortafen.xt65.manager.GPIOManager;
import com.tortafen.xt65.manager.GPRSManager;
import com.tortafen.xt65.manager.GPSManager;
import com.tortafen.xt65.manager.SerialManager;
import com.tortafen.xt65.manager.UBLOXGPSManager;
import com.tortafen.xt65.protocol.UDPProtocolLayer;

import host.GpsReceiver;
import host.ModuleConnections;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tracker's parts joined as XT65.startApp joins them, on a fresh flash holding the shipped
 * files, with the module's stand-ins registered. AVL_URL and the ping destination point at a UDP
 * socket here, which catches the reports; the power commands are recorded, not carried out.
 */
public class Tracker {

	public static final MetaManager meta = MetaManager.getInstance();

	public final File flash;
	public final DatagramSocket server;
	public final XT65Configuration conf = new XT65Configuration();
	public ClockManager clock;
	public RecordingATManager at;
	public GPRSManager gprs;
	public AVLProtocol avl;
	public GPIOManager gpio;
	public GPSManager gps;
	public PushProtocolLayer l0;

	/** Lines that change the shipped configuration before anything is built. */
	public Tracker(String... confLines) throws Exception {
		ModuleConnections.register();
		flash = Files.createTempDirectory("flash").toFile();
		for (File f : new File("src/main/flash").listFiles()) {
			Files.copy(f.toPath(), new File(flash, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("xt65.flash", flash.getPath());
		server = new DatagramSocket(0);
		server.setSoTimeout(300);
		conf.loadFromFile("file:///0:/xt65.conf");
		conf.set("AVL_URL", "datagram://127.0.0.1:" + server.getLocalPort());
		conf.set("GPRS_PING_DESTINATION", "datagram://127.0.0.1:" + server.getLocalPort());
		conf.set("GPRS_PING_LISTENER", "datagram://:0");
		for (String line : confLines) {
			conf.updateWithLine(line);
		}
		meta.setConfiguration(conf);
	}

	/** Builds the managers and the GPS chain as XT65.startApp does. */
	public Tracker start() throws Exception {
		clock = new ClockManager();
		meta.setClockManager(clock);
		meta.setSerialManager(new SerialManager());
		at = new RecordingATManager();
		meta.setAtManager(at);
		gprs = new GPRSManager(at, conf.getField("GPRS_APN").toString(), conf.getField("GPRS_USERNAME").toString(),
				conf.getField("GPRS_PASSWORD").toString(), conf.getField("GPRS_NAMESERVER").toString(),
				conf.getField("GPRS_PING_LISTENER").toString(), conf.getField("GPRS_PING_DESTINATION").toString());
		meta.setGprsManager(gprs);
		gprs.manage();
		gprs.manage(); // the second pass brings up the link watcher
		avl = new AVLProtocol(new UDPProtocolLayer(gprs, conf.getField("AVL_URL").toString()),
				conf.getField("AVL_INTERVAL").toInt(), (float) conf.getField("AVL_DISTANCE").toDouble(),
				(float) conf.getField("AVL_DISTANCE_DEBOUNCE").toDouble(), (float) conf.getField("AVL_MAX_SPEED").toDouble(),
				conf.getField("AVL_START_STOP_TIME").toInt(), conf.getField("AVL_MIN_VOLTAGE").toDouble(),
				conf.getField("AVL_MIN_VOLTAGE_ADC").toString(), conf.getField("AVL_LOOP_DELAY").toInt(),
				conf.getField("AVL_MAX_G").toDouble());
		gpio = new GPIOManager(avl, at, conf.getField("GPIO_MAPPING").toInts(), conf.getField("GPIO_INVERT").toInts(),
				conf.getField("GPIO_OUTPUT_MAPPING").toInts(), conf.getField("GPIO_OUTPUT_INVERT").toInts());
		meta.setGpioManager(gpio);
		String debug = conf.getField("DEBUG").toString();
		UBLOXProtocolL2 l2 = new UBLOXProtocolL2(clock, debug.equals("REPLAY") ? new AVLMessage14Player(avl) : avl);
		if (debug.equals("RECORD")) {
			l2.connect(new AVLMessage14Logger());
		}
		l0 = new UBLOXProtocolL0(new UBLOXProtocolL1(l2));
		gps = new UBLOXGPSManager(l0, conf.getField("GPS_PORT").toString());
		meta.setGpsManager(gps);
		l2.connect(gps);
		gprs.registerGPIOManager(gpio);
		gps.registerGPIOManager(gpio);
		avl.registerManagers(gprs, gps, gpio, clock, at);
		return this;
	}

	/** A track line at latitude 51.5 heading east, with one satellite. */
	public static String line(double lng, double speed, int fix, int antenna) {
		return String.format("51.5 %.6f 35.0 %.1f 90.0 %d %d 5:42:61:120", lng, speed, fix, antenna);
	}

	public static String line(double lng, double speed) {
		return line(lng, speed, 3, 2);
	}

	/** One epoch of the GPS receiver: a track line ("lat lng alt speed heading fix antenna ...") at a time. */
	public void feed(String line, long seconds) {
		byte[] bytes = GpsReceiver.epoch(line, seconds * 1000);
		l0.insertData(bytes.length, bytes);
	}

	/** The datagrams that reached the AVL server since the last call. */
	public List<byte[]> received() throws Exception {
		List<byte[]> result = new ArrayList<>();
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				server.receive(packet);
				result.add(Arrays.copyOf(packet.getData(), packet.getLength()));
			}
		} catch (SocketTimeoutException e) {
			return result;
		}
	}

	/** The reasons of the AVL reports (not the pings) that reached the AVL server since the last call. */
	public List<Integer> reasons() throws Exception {
		List<Integer> result = new ArrayList<>();
		for (byte[] data : received()) {
			if (data[0] == AVLMessage15.TYPE15) {
				result.add((int) new AVLMessage15(data).getReason());
			} else if (data[0] == AVLMessage14.TYPE14) {
				result.add((int) new AVLMessage14(data).getReason());
			}
		}
		return result;
	}

	/** Records the AT commands; switch-off and restart are not carried out. */
	public static class RecordingATManager extends ATManager {
		public final List<String> commands = new CopyOnWriteArrayList<>();

		public String runCommand(String command) throws ATCommandFailedException {
			commands.add(command);
			if (command.equals("at^smso") || command.equals("at+cfun=1,1")) {
				return "\r\nOK\r\n";
			}
			return super.runCommand(command);
		}
	}
}
