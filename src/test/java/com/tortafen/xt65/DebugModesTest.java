/*
 * Runs the tracker in DEBUG RECORD mode, where Tracker connects an AVLMessage14Logger to L2 so
 * that each epoch is written to xt65-avl.bin and xt65-avl.log on the temporary flash. It also runs
 * DEBUG REPLAY mode, where an AVLMessage14Player stands between L2 and AVLProtocol and reports the
 * recorded fixes instead of the live ones. The replay test needs a strict order: record with one
 * tracker, copy its xt65-avl.bin into a second tracker's flash, then start and feed.
 */
package com.tortafen.xt65;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortafen.protocol.AVLMessage14;
import com.tortafen.protocol.AVLMessage15;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** DEBUG RECORD and REPLAY through the GPS chain as XT65 builds it. */
public class DebugModesTest {

	static final long T = 1800000000L;

	/**
	 * Both flash files are created empty before start, because start fails without xt65-avl.bin,
	 * as recordNeedsItsFlashFiles shows. The two epochs are one second apart, at longitudes -0.12
	 * and -0.11, and the second moves at speed 5.
	 */
	static Tracker record() throws Exception {
		Tracker t = new Tracker("DEBUG RECORD");
		new File(t.flash, "xt65-avl.bin").createNewFile();
		new File(t.flash, "xt65-avl.log").createNewFile();
		t.start();
		t.feed(Tracker.line(-0.12, 0), T);
		t.feed(Tracker.line(-0.11, 5), T + 1);
		return t;
	}

	@Test
	public void recordWritesOneRecordPerEpochAndReportsAsUsual() throws Exception {
		Tracker t = record();
		// Recording leaves reporting unchanged: the first epoch gives power-on 21 and first fix 1,
		// and the second epoch, 0.01 degree further east, gives 3, which ReportsTest labels
		// distance.
		assertEquals(Arrays.asList(21, 1, 3), t.reasons());
		byte[] bin = Files.readAllBytes(new File(t.flash, "xt65-avl.bin").toPath());
		// Each record is AVLMessage14.LENGTH bytes, so two epochs give exactly two records, and
		// the second one starts at offset LENGTH.
		assertEquals(2 * AVLMessage14.LENGTH, bin.length);
		AVLMessage14 second = new AVLMessage14(Arrays.copyOfRange(bin, AVLMessage14.LENGTH, bin.length));
		assertEquals(Math.toRadians(-0.11), second.getLng(), 1e-6);
		assertEquals(T + 1, second.getTom());
		String log = new String(Files.readAllBytes(new File(t.flash, "xt65-avl.log").toPath()));
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of "AVL14: " occurrences, one per record.
		assertEquals(2, log.split("AVL14: ", -1).length - 1);
	}

	@Test
	public void replayReportsTheRecordedFixesAtTheLiveTimeUntilTheEndOfTheFile() throws Exception {
		File bin = new File(record().flash, "xt65-avl.bin");
		Tracker t = new Tracker("DEBUG REPLAY", "AVL_INTERVAL 0");
		Files.copy(bin.toPath(), new File(t.flash, "xt65-avl.bin").toPath());
		t.start();
		// The live longitude 10.0 is ignored: the report carries the recorded -0.12, stamped with
		// the live time T + 100 as both tom and tof.
		t.feed(Tracker.line(10.0, 0), T + 100);
		List<byte[]> sent = t.received();
		assertEquals(2, sent.size());
		AVLMessage15 first = new AVLMessage15(sent.get(0));
		assertEquals(21, first.getReason());
		assertEquals(Math.toRadians(-0.12), first.getLng(), 1e-6);
		assertEquals(T + 100, first.getTom());
		assertEquals(T + 100, first.getTof());
		t.feed(Tracker.line(10.0, 0), T + 101);
		AVLMessage15 next = new AVLMessage15(t.received().get(0));
		assertEquals(Math.toRadians(-0.11), next.getLng(), 1e-6);
		assertEquals(5.0, next.getSpeed(), 1e-6);
		try {
			t.feed(Tracker.line(10.0, 0), T + 102);
			fail("the end of the file ends the program");
		} catch (RuntimeException e) {
			assertEquals("End of file.", e.getMessage());
		}
		assertEquals("the last record is not sent again", 0, t.received().size());
	}

	@Test
	public void recordNeedsItsFlashFiles() throws Exception {
		try {
			new Tracker("DEBUG RECORD").start();
			fail("the logger requires xt65-avl.bin");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Error opening avl.bin"));
		}
	}
}
