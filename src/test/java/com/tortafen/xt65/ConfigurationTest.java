/*
 * Tests the configuration through XT65Configuration and its fields: a write-then-load round trip,
 * refusal of bad values with the old value kept, and how startApp ends on a broken or missing file
 * or a requested exit. Tracker is built from "NAME value" lines that set fields, and exposes the
 * configuration and the flash folder.
 */
package com.tortafen.xt65;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortafen.cli.ConfigInterpreter;
import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.field.FieldException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/** xt65.conf through XT65Configuration and the fields. */
public class ConfigurationTest {

	@Test
	public void theShippedConfigurationLoadsAndWriteThenLoadReadsItBack() throws Exception {
		// "two words" checks that a value keeps its inner space through write and load.
		Tracker t = new Tracker("AVL_INTERVAL 45", "GPIO_MAPPING 4,3,2,1,0", "AVL_MAX_SPEED 30.5", "GPRS_PASSWORD two words");
		assertEquals("datagram://127.0.0.1:" + t.server.getLocalPort(), t.conf.getField("AVL_URL").toString());
		assertEquals("comm:com1;baudrate=9600", t.conf.getField("GPS_PORT").toString());
		assertEquals(100.0, t.conf.getField("AVL_DISTANCE").toDouble(), 0);
		t.conf.writeToFile("file:///0:/xt65.conf");
		// Counts descriptors still open on the file, so writeToFile must have closed it.
		assertEquals("the file is closed", 0, openHandles(new File(t.flash, "xt65.conf")));
		XT65Configuration read = new XT65Configuration();
		read.loadFromFile("file:///0:/xt65.conf");
		// Comparing the whole text form checks every field, not only the ones asserted after it.
		assertEquals(t.conf.toString(), read.toString());
		assertEquals(45, read.getField("AVL_INTERVAL").toInt());
		assertArrayEquals(new int[] {4, 3, 2, 1, 0}, read.getField("GPIO_MAPPING").toInts());
		assertEquals(30.5, read.getField("AVL_MAX_SPEED").toDouble(), 0);
		assertEquals("", read.getField("GPRS_USERNAME").toString());
		assertEquals("two words", read.getField("GPRS_PASSWORD").toString());
	}

	/** How many of this process's file descriptors are open on the file. */
	static int openHandles(File file) throws Exception {
		int n = 0;
		// Linux only: each entry under /proc/self/fd is a link to what that descriptor has open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				n += Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toAbsolutePath()) ? 1 : 0;
			} catch (java.io.IOException e) { } // closed while listed
		}
		return n;
	}

	/**
	 * A refusal must throw, name the field in its message and keep the old value.
	 */
	static void assertRefused(XT65Configuration conf, String name, String value) {
		String before = conf.getField(name).toString();
		try {
			conf.set(name, value);
			fail(name + " took " + value);
		} catch (FieldException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(name));
		}
		assertEquals(before, conf.getField(name).toString());
	}

	@Test
	public void wrongValuesAreRefusedNamingTheField() throws Exception {
		XT65Configuration conf = new Tracker().conf;
		assertRefused(conf, "AVL_INTERVAL", "3O");
		assertRefused(conf, "AVL_MAX_SPEED", "fast");
		// Four numbers where GPIO_MAPPING takes five, then a non-integer in the fifth place.
		assertRefused(conf, "GPIO_MAPPING", "0,1,2,3");
		assertRefused(conf, "GPIO_MAPPING", "0,1,2,3,x");
		assertRefused(conf, "GPS_PORT", "com1");
		assertRefused(conf, "AVL_URL", "socket://127.0.0.1:5555");
		try {
			conf.set("NO_SUCH_FIELD", "1");
			fail("no such field");
		} catch (FieldException e) {
			assertTrue(e.getMessage().contains("NO_SUCH_FIELD"));
		}
		try {
			conf.getField("GPS_PORT").toInt();
			fail("a text field holds no integer");
		} catch (FieldException e) {
			assertTrue(e.getMessage().contains("GPS_PORT"));
		}
		ConfigInterpreter config = new ConfigInterpreter("(config)#", new CommandInterpreter("avl", ">", null));
		// The config interpreter matches "avl_interval" to AVL_INTERVAL, so names are taken
		// regardless of case.
		assertTrue(config.invoke("avl_interval x").contains("AVL_INTERVAL"));
		assertTrue(config.invoke("NO_SUCH_FIELD 1").contains("not found"));
	}

	@Test
	public void aMissingOrBrokenConfigurationEndsTheStart() throws Exception {
		Tracker t = new Tracker();
		File conf = new File(t.flash, "xt65.conf");
		// "3O" ends in a letter, so the file fails to parse at start.
		Files.write(conf.toPath(), "AVL_INTERVAL 3O\n".getBytes());
		assertStartEndsWith("Error parsing configurattion.");
		conf.delete();
		assertStartEndsWith("Cannot proceed without configuration.");
	}

	@Test(timeout = 20000)
	public void aRequestedExitEndsTheStart() throws Exception {
		Tracker t = new Tracker("GPRS_CLI_LISTENER socket://:0");
		t.conf.writeToFile("file:///0:/xt65.conf");
		try (ServerSocket gps = new ServerSocket(0)) {
			// Points com1, the configured GPS_PORT, at a local listening socket so that it can be
			// opened.
			System.setProperty("xt65.comm.com1", "127.0.0.1:" + gps.getLocalPort());
			// The exit is requested before startApp, so the timeout fails the test if the main
			// loop does not see it.
			Tracker.meta.requestExit();
			new XT65().startApp();
		} finally {
			System.clearProperty("xt65.comm.com1");
		}
	}

	static void assertStartEndsWith(String message) throws Exception {
		try {
			new XT65().startApp();
			fail("started");
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void loadablePropertiesReadKeyValueLines() throws Exception {
		LoadableProperties properties = new LoadableProperties();
		properties.load(new ByteArrayInputStream("# comment\na=1\nurl=http://x/?q=2\nno equals\n".getBytes()));
		assertEquals("1", properties.get("a"));
		assertEquals("http://x/?q=2", properties.get("url"));
		// The comment line and the line without '=' are skipped, leaving two entries; a value
		// keeps any '=' after the first.
		assertEquals(2, properties.size());
	}
}
