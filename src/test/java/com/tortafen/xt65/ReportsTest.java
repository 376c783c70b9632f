/*
 * Feeds GpsReceiver's UBX epochs into the tracker's L0 input and checks, by reason and field
 * values, the AVL datagrams that reach the test's UDP server. Each test builds a fresh Tracker,
 * and feed and reasons alternate. This matters because reasons drains everything received so far
 * and waits 300 ms for more, so an unread report would shift every later assertion. The serial GPS
 * port, the leap-seconds file, the 0x14 form and the IMSI identity are covered as well.
 */
package com.tortafen.xt65;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortafen.protocol.AVLMessage14;
import com.tortafen.protocol.AVLMessage15;

import host.GpsReceiver;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** UBX epochs fed to L0, through L1, L2 and AVLProtocol, to the AVL server. */
public class ReportsTest {

	/**
	 * Base time in seconds. feed passes it to GpsReceiver as milliseconds, and tom is expected
	 * back as the same seconds.
	 */
	static final long T = 1800000000L;
	/** About 152 m east at latitude 51.5. */
	static final double STEP = 0.0022;

	@Test
	public void firstEpochSendsPowerOnAndFirstFixWithPositionAndImei() throws Exception {
		Tracker t = new Tracker().start();
		t.feed(Tracker.line(-0.12, 0), T);
		List<byte[]> sent = t.received();
		assertEquals(2, sent.size());
		AVLMessage15 powerOn = new AVLMessage15(sent.get(0));
		assertEquals(21, powerOn.getReason());
		assertEquals(1, new AVLMessage15(sent.get(1)).getReason());
		// Positions are given in degrees and come back in radians.
		assertEquals(Math.toRadians(51.5), powerOn.getLat(), 1e-6);
		assertEquals(Math.toRadians(-0.12), powerOn.getLng(), 1e-6);
		assertEquals(T, powerOn.getTom());
		assertEquals(351234567890123L, powerOn.getIMEI());
		assertEquals("no leg from the zeroed start", 0, powerOn.getOdometer());
	}

	@Test
	public void aDriveSendsEachReasonWhenItsRuleIsMet() throws Exception {
		Tracker t = new Tracker().start();
		double lng = -0.12;
		t.feed(Tracker.line(lng, 0), T);
		t.received();
		// Three epochs at speed 14 send nothing and the fourth sends moving 7, so here four
		// consecutive moving samples are needed.
		for (int s = 1; s <= 3; s++) {
			t.feed(Tracker.line(lng, 14), T + s);
		}
		assertEquals(Collections.emptyList(), t.reasons());
		t.feed(Tracker.line(lng, 14), T + 4);
		assertEquals("moving after AVL_START_STOP_TIME samples", Arrays.asList(7), t.reasons());
		// One STEP moves about 152 m east within one second, which is enough for a single distance
		// report 3.
		t.feed(Tracker.line(lng += STEP, 14), T + 5);
		assertEquals("distance", Arrays.asList(3), t.reasons());
		// Two epochs at 30 and a return to 14 give one 40, not one per fast epoch.
		t.feed(Tracker.line(lng, 30), T + 6);
		t.feed(Tracker.line(lng, 30), T + 7);
		t.feed(Tracker.line(lng, 14), T + 8);
		assertEquals("max speed, once", Arrays.asList(40), t.reasons());
		// Fix 0 gives coverage lost 15, and the next fixed epoch gives 16. Antenna 4 then gives
		// 29, and the usual antenna 2 gives 30.
		t.feed(Tracker.line(lng, 14, 0, 2), T + 9);
		t.feed(Tracker.line(lng, 14), T + 10);
		assertEquals("coverage lost, restored", Arrays.asList(15, 16), t.reasons());
		t.feed(Tracker.line(lng, 14, 3, 4), T + 11);
		t.feed(Tracker.line(lng, 14), T + 12);
		assertEquals("antenna fault, cleared", Arrays.asList(29, 30), t.reasons());
		// The stop report 6 comes at T + 16. T + 46 is 30 s later and sends nothing, while T + 47,
		// 31 s later, sends timed 2. The shipped AVL_INTERVAL therefore passes after 31 s but not
		// 30.
		for (int s = 13; s <= 16; s++) {
			t.feed(Tracker.line(lng, 0), T + s);
		}
		assertEquals("stopped", Arrays.asList(6), t.reasons());
		t.feed(Tracker.line(lng, 0), T + 46);
		assertEquals("within AVL_INTERVAL", Collections.emptyList(), t.reasons());
		t.feed(Tracker.line(lng, 0), T + 47);
		assertEquals("timed", Arrays.asList(2), t.reasons());
	}

	@Test
	public void noFixSendsPowerOnOnlyUntilTheFirstFix() throws Exception {
		// Power-on 21 is sent once even without a fix. The first fixed epoch then sends only first
		// fix 1.
		Tracker t = new Tracker().start();
		t.feed(Tracker.line(-0.12, 0, 0, 2), T);
		t.feed(Tracker.line(-0.12, 0, 0, 2), T + 1);
		assertEquals(Arrays.asList(21), t.reasons());
		t.feed(Tracker.line(-0.12, 0), T + 2);
		assertEquals(Arrays.asList(1), t.reasons());
	}

	@Test
	public void epochsFromTheGpsSerialPortAreReported() throws Exception {
		// Port 0 picks a free port, and xt65.comm.com1 points the tracker's GPS port at it, so
		// this socket plays the receiver.
		try (ServerSocket port = new ServerSocket(0)) {
			System.setProperty("xt65.comm.com1", "127.0.0.1:" + port.getLocalPort());
			Tracker t = new Tracker().start();
			Socket receiver = port.accept();
			receiver.getOutputStream().write(GpsReceiver.epoch(Tracker.line(-0.12, 0), T * 1000));
			// Polls up to 200 times, 10 ms apart (about 2 s), until the last AVL carries time T,
			// meaning the epoch read from the socket has been parsed.
			for (int i = 0; i < 200 && t.gps.getLastAVL().getTom() != T; i++) {
				t.gps.manage();
				Thread.sleep(10);
			}
			assertEquals(Arrays.asList(21, 1), t.reasons());
		} finally {
			System.clearProperty("xt65.comm.com1");
		}
		// With the property cleared, there is no port behind GPS_PORT, and manage throws.
		try {
			new Tracker().start().gps.manage();
			fail("no GPS port");
		} catch (RuntimeException e) {
			assertEquals("Couldn't reinitialise GPS connection", e.getMessage());
		}
	}

	@Test
	public void aMissingEmptyOrEndedLeapSecondsFileStillStarts() throws Exception {
		// The three cases are: null deletes the file, "" leaves it empty, and "18\n" is a complete
		// file. Each must still start and report, and the file ends up holding 18 from the
		// receiver's epoch.
		for (String leap : new String[] {null, "", "18\n"}) {
			Tracker t = new Tracker();
			File file = new File(t.flash, "xt65.leap");
			if (leap == null) {
				file.delete();
			} else {
				Files.write(file.toPath(), leap.getBytes());
			}
			t.start().feed(Tracker.line(-0.12, 0), T);
			assertEquals(Arrays.asList(21, 1), t.reasons());
			assertEquals("the receiver's leap seconds", "18", new String(Files.readAllBytes(file.toPath())).trim());
		}
	}

	@Test
	public void version14SendsTheFortyByteForm() throws Exception {
		// AVL_VERSION 14 makes the reports AVLMessage14 datagrams of AVLMessage14.LENGTH bytes.
		Tracker t = new Tracker("AVL_VERSION 14").start();
		t.feed(Tracker.line(-0.12, 0), T);
		byte[] sent = t.received().get(0);
		assertEquals(AVLMessage14.LENGTH, sent.length);
		AVLMessage14 m = new AVLMessage14(sent);
		assertEquals(21, m.getReason());
		assertEquals(Math.toRadians(51.5), m.getLat(), 1e-6);
	}

	@Test
	public void idTypeImsiCarriesTheImsi() throws Exception {
		Tracker t = new Tracker("AVL_15_ID_TYPE imsi").start();
		t.feed(Tracker.line(-0.12, 0), T);
		AVLMessage15 m = new AVLMessage15(t.received().get(0));
		// The id types hold just the IMSI mask. The IMSI is the stub modem's default answer to
		// at+cimi.
		assertEquals(AVLMessage15.ID_IMSI_MASK, m.getIdTypes());
		assertEquals(234101234567890L, m.getIMSI());
	}
}
