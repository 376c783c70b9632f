/*
 * Checks the GPRS link watcher: its ping sender thread sends AVLMessage3F pings to
 * GPRS_PING_DESTINATION, which Tracker points at the test's UDP server. Each ping lowers the
 * watcher's goodwill by one, and a reply raises it to MAX_GOODWILL. The tests read and poke the
 * watcher's fields (linkWatcher, pingSender, goodwill) directly. They poll goodwill because pings
 * and replies are handled on other threads.
 */
package com.tortafen.xt65.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortafen.protocol.AVLMessage3F;
import com.tortafen.protocol.MalformedPacketException;
import com.tortafen.xt65.Tracker;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Pings to GPRS_PING_DESTINATION, replies, and the goodwill the reports wait on. */
public class LinkWatcherTest {

	static final long T = 1800000000L;

	/** Cuts the ping sender's sleep short; the ping it then sends reaches the AVL server. */
	static DatagramPacket ping(Tracker t) throws Exception {
		t.gprs.linkWatcher.pingSender.interrupt();
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		// The wait is raised to 2 s for this one ping and then set back to Tracker's 300 ms, which
		// received() depends on.
		t.server.setSoTimeout(2000);
		t.server.receive(packet);
		t.server.setSoTimeout(300);
		return packet;
	}

	static void waitForGoodwill(LinkWatcher watcher, int goodwill) throws Exception {
		// Polls up to 100 times, 20 ms apart (about 2 s), before asserting.
		for (int i = 0; i < 100 && watcher.goodwill != goodwill; i++) {
			Thread.sleep(20);
		}
		assertEquals(goodwill, watcher.goodwill);
	}

	@Test
	public void aRepliedPingRestoresFullGoodwill() throws Exception {
		Tracker t = new Tracker().start();
		DatagramPacket packet = ping(t);
		assertEquals(AVLMessage3F.LENGTH, packet.getLength());
		AVLMessage3F ping = new AVLMessage3F(packet.getData());
		assertEquals(AVLMessage3F.PING, ping.getDirection());
		// A new watcher's first ping carries sequence 0, which the reply must echo.
		assertEquals(0, ping.getSeq());
		waitForGoodwill(t.gprs.linkWatcher, LinkWatcher.INITIAL_GOODWILL - 1);
		byte[] reply = new AVLMessage3F(AVLMessage3F.REPLY, ping.getSeq()).serialise();
		// The reply goes back to the address the ping came from.
		t.server.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
		waitForGoodwill(t.gprs.linkWatcher, LinkWatcher.MAX_GOODWILL);
		try {
			// Four bytes is shorter than AVLMessage3F.LENGTH, so the constructor rejects it.
			new AVLMessage3F(Arrays.copyOf(reply, 4));
			fail("a truncated reply is malformed");
		} catch (MalformedPacketException e) { }
	}

	@Test
	public void unansweredPingsStopTheReportsUntilTheContextIsReset() throws Exception {
		Tracker t = new Tracker().start();
		LinkWatcher first = t.gprs.linkWatcher;
		ping(t);
		ping(t);
		waitForGoodwill(first, LinkWatcher.INITIAL_GOODWILL - 2);
		// After two unanswered pings the link already counts as poor, and the next epoch reaches
		// the server with no report, not even power-on.
		assertFalse(t.gprs.goodQualityLink());
		t.feed(Tracker.line(-0.12, 0), T);
		assertEquals(Collections.emptyList(), t.reasons());
		for (int i = 0; i < 3; i++) {
			ping(t);
		}
		waitForGoodwill(first, 0);
		// Once goodwill is 0, 32 GPRSManager.manage passes replace the watcher. The new one counts
		// as good, so reports resume.
		for (int i = 0; i <= 31; i++) {
			t.gprs.manage();
		}
		assertTrue(t.gprs.linkWatcher != first);
		assertTrue(t.gprs.goodQualityLink());
		t.feed(Tracker.line(-0.12, 0), T + 1);
		assertEquals("power-on, then the interruption", Arrays.asList(21, 18), t.reasons());
	}
}
