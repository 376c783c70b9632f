/*
 * Hands the module's unsolicited results (^SCPOL pin changes, ^SRADC readings) straight to
 * GPIOManager and reads pin levels back through the recording AT manager. It then checks the AVL
 * reports that follow: input change 20, the analogue fields, and the halt with 24 on low ignition
 * or low supply. It also checks the LED pins and the output rotation of EMC_TEST.
 */
package com.tortafen.xt65;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortafen.protocol.AVLMessage15;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The module's unsolicited results (handed to GPIOManager as the module would) and its pins. */
public class GpioTest {

	static final long T = 1800000000L;

	/**
	 * The stub modem replies "\r\n^SGIO: n\r\n\r\nOK\r\n", so trimming and splitting on CRLF
	 * leaves "^SGIO: n" as the first piece.
	 */
	static String pin(Tracker t, int pin) throws Exception {
		return t.at.runCommand("at^sgio=" + pin).trim().split("\r\n")[0];
	}

	@Test
	public void aMappedInputChangeSendsReasonTwentyWithTheInputsByte() throws Exception {
		Tracker t = new Tracker().start();
		t.feed(Tracker.line(-0.12, 0), T);
		// Drains the power-on and first-fix reports, so the next received() holds only the
		// input-change report.
		t.received();
		t.gpio.ATEvent("\r\n^SCPOL: 1,1\r\n");
		t.gpio.manage();
		AVLMessage15 m = new AVLMessage15(t.received().get(0));
		assertEquals(20, m.getReason());
		// The expected inputs byte is 2, with only bit 1 set, after input 1 went high.
		assertEquals(2, m.getInputs());
	}

	@Test
	public void adcReadingsRideInTheAnalogueFields() throws Exception {
		Tracker t = new Tracker().start();
		t.gpio.ATEvent("\r\n^SRADC: 0,1,764\r\n");
		t.gpio.ATEvent("\r\n^SRADC: 1,1,100\r\n");
		t.feed(Tracker.line(-0.12, 0), T);
		AVLMessage15 m = new AVLMessage15(t.received().get(0));
		assertEquals(764, m.getAnalogue0());
		assertEquals(100, m.getAnalogue1());
	}

	/**
	 * Both halt tests share this check. Forty-eight AVLProtocol.manage passes send nothing, and
	 * the forty-ninth sends 24. The last two AT commands are then a clock set and at^smso.
	 * RecordingATManager answers at^smso with OK itself, because the stub modem would call
	 * System.exit on it.
	 */
	static void assertHalts(Tracker t) throws Exception {
		for (int i = 0; i < 48; i++) {
			t.avl.manage();
		}
		assertEquals(Collections.emptyList(), t.reasons());
		t.avl.manage();
		assertEquals(Arrays.asList(24), t.reasons());
		List<String> last = t.at.commands.subList(t.at.commands.size() - 2, t.at.commands.size());
		assertTrue(last.get(0), last.get(0).startsWith("at+cclk=\""));
		assertEquals("at^smso", last.get(1));
	}

	@Test
	public void ignitionLowForTheDelaySendsReasonTwentyFourAndHalts() throws Exception {
		Tracker t = new Tracker("GPIO_MAPPING 0,1,2,3,4").start();
		assertHalts(t);
	}

	@Test
	public void supplyBelowTheMinimumSendsReasonTwentyFourAndHalts() throws Exception {
		Tracker t = new Tracker("AVL_MIN_VOLTAGE_ADC ADC0").start();
		// Sixty passes at 637 send nothing, so a reading equal to the minimum does not halt. After
		// the drop to 600, the same 48 quiet passes followed by 24 are expected.
		t.gpio.ATEvent("\r\n^SRADC: 0,1,637\r\n"); // 10.0 V, the minimum
		for (int i = 0; i < 60; i++) {
			t.avl.manage();
		}
		assertEquals(Collections.emptyList(), t.reasons());
		t.gpio.ATEvent("\r\n^SRADC: 0,1,600\r\n");
		assertHalts(t);
	}

	@Test
	public void theGpsLedTogglesWithEachFixAndTheAvlLedFollowsTheReports() throws Exception {
		Tracker t = new Tracker().start();
		t.feed(Tracker.line(-0.12, 0), T);
		assertEquals("^SGIO: 1", pin(t, 5));
		assertEquals("^SGIO: 1", pin(t, 6));
		t.feed(Tracker.line(-0.12, 0), T + 1);
		assertEquals("^SGIO: 0", pin(t, 5));
		assertEquals("a quiet epoch clears the AVL LED", "^SGIO: 0", pin(t, 6));
		t.feed(Tracker.line(-0.12, 0, 0, 2), T + 2);
		assertEquals("no fix, no toggle", "^SGIO: 0", pin(t, 5));
	}

	@Test
	public void emcTestTurnsTheOutputsOnInTurn() throws Exception {
		Tracker t = new Tracker("EMC_TEST true").start();
		// Runs GPIOManager.manage every 50 ms for about 1.1 s of real time. Exactly one of pins 5
		// to 8 must be high at the end, whichever step the rotation has reached.
		long end = System.currentTimeMillis() + 1100;
		while (System.currentTimeMillis() < end) {
			t.gpio.manage();
			Thread.sleep(50);
		}
		int high = 0;
		for (int p = 5; p <= 8; p++) {
			high += pin(t, p).equals("^SGIO: 1") ? 1 : 0;
		}
		assertEquals(1, high);
	}
}
