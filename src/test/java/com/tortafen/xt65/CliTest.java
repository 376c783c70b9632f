package com.tortafen.xt65;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tortafen.logging.Logger;
import com.tortafen.xt65.manager.CLIManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Telnet sessions with the CLI that CLIManager serves on GPRS_CLI_LISTENER. */
public class CliTest {

	static Tracker t;
	static int port;
	static Socket serial;

	@BeforeClass
	public static void startCli() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		t = new Tracker("GPRS_CLI_LISTENER socket://:" + port).start();
		try (ServerSocket serialPort = new ServerSocket(0)) {
			System.setProperty("xt65.comm.com0", "127.0.0.1:" + serialPort.getLocalPort());
			Tracker.meta.setCliManager(new CLIManager());
			serial = serialPort.accept();
		}
	}

	static class Session {
		final Socket socket;
		final InputStream in;
		final OutputStream out;

		Session() throws Exception {
			this(connect());
		}

		/** CLIManager opens its listener on its own thread, so the first session may come first. */
		static Socket connect() throws Exception {
			for (int i = 0;; i++) {
				try {
					return new Socket("127.0.0.1", port);
				} catch (ConnectException e) {
					if (i == 50) throw e;
					Thread.sleep(100);
				}
			}
		}

		Session(Socket s) throws Exception {
			socket = s;
			socket.setSoTimeout(5000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		/** Reads until the text ends with the prompt (or the session closes). */
		String until(String prompt) throws Exception {
			StringBuilder text = new StringBuilder();
			int c;
			while (!text.toString().endsWith(prompt) && (c = in.read()) >= 0) {
				text.append((char) c);
			}
			return text.toString();
		}

		String type(String keys, String prompt) throws Exception {
			out.write(keys.getBytes());
			out.flush();
			return until(prompt);
		}

		/** A line, and what it answers up to the next prompt, after the echo. */
		String line(String line, String prompt) throws Exception {
			String text = type(line + "\r\n", prompt);
			return text.substring(line.length() + 4); // the echo, then a newline
		}

		Session enabled() throws Exception {
			until("avl> ");
			line("enable secret", "avl# ");
			return this;
		}
	}

	@Test
	public void aSessionOpensWithTheBannerAndPrompt() throws Exception {
		String text = new Session().until("avl> ");
		assertTrue(text, text.contains("* Tortafen CLI, no unauthorised access. *\r\n"));
		assertTrue(text.startsWith("*****"));
	}

	@Test
	public void theSerialPortServesTheCliToo() throws Exception {
		Session s = new Session(serial);
		s.until("avl> ");
		assertTrue(s.line("show serial", "avl> ").startsWith("comm:com0;baudrate=115200, in use by CLIManager."));
	}

	@Test
	public void anUnknownWordGetsTheHint() throws Exception {
		Session s = new Session();
		s.until("avl> ");
		String text = s.line("frobnicate", "avl> ");
		assertTrue(text, text.contains("Error: Command 'frobnicate' not found.\r\nHint: You may need to type 'enable <password>'."));
	}

	@Test
	public void controlKeysEditTheLine() throws Exception {
		Session s = new Session();
		s.until("avl> ");
		assertTrue(s.type("shoz\u007fw version\r\n", "avl> ").contains(XT65.PRODUCT_NAME));
		assertTrue(s.type("garbage\u0003", "avl> ").contains("Control-C"));
		assertTrue(s.type("show clo\u0012", "avl> show clo").contains("Control-R"));
		assertTrue(s.type("ck\r\n", "avl> ").contains("20"));
		assertTrue(s.type("more\u0019", "avl> ").contains("Control-Y"));
		assertTrue(s.line("", "avl> ").endsWith("avl> "));
	}

	@Test
	public void telnetControlsAloneOrBeforeALineKeepTheSession() throws Exception {
		Session s = new Session();
		s.until("avl> ");
		s.out.write(new byte[] {(byte) 0xff, (byte) 0xfd, 1}); // IAC DO ECHO, a chunk of its own
		s.out.flush();
		Thread.sleep(200);
		s.out.write(new byte[] {(byte) 0xff, (byte) 0xf1}); // IAC NOP
		assertTrue(s.line("show version", "avl> ").startsWith(XT65.PRODUCT_NAME));
	}

	@Test
	public void aClientThatStopsSendingIsDisconnected() throws Exception {
		Session atPrompt = new Session();
		atPrompt.until("avl> ");
		atPrompt.socket.shutdownOutput();
		assertEquals(-1, atPrompt.in.read());
		Session atPassword = new Session();
		atPassword.until("avl> ");
		atPassword.line("enable", "Password: \r\n");
		atPassword.socket.shutdownOutput();
		assertTrue(atPassword.until("no prompt").contains("Error: wrong password."));
	}

	@Test
	public void showReportsEachPart() throws Exception {
		t.feed(Tracker.line(-0.12, 0), 1800000000L);
		Session s = new Session();
		s.until("avl> ");
		assertTrue(s.line("show", "avl> ").startsWith("show version|gps"));
		String version = s.line("show version", "avl> ");
		assertTrue(version, version.startsWith("XT65 Midlet 0.2.0rc0 (2010-05-06)\r\nUptime: "));
		String gps = s.line("show gps", "avl> ");
		assertTrue(gps, gps.contains("lat: 0.8988") && gps.contains("Antenna: OK") && gps.contains("CHN SID CNO ELV AZM"));
		String gprs = s.line("show gprs", "avl> ");
		assertTrue(gprs, gprs.contains("Good link: true") && gprs.contains("IMEI: 351234567890123")
				&& gprs.contains("IMSI: 234101234567890"));
		String gpio = s.line("show gpio", "avl> ");
		assertTrue(gpio, gpio.contains("Input 4: false") && gpio.contains("ADC0: 0.0 V"));
		assertTrue(s.line("show clock", "avl> ").matches("(?s)\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*"));
		assertTrue(s.line("show nothing", "avl> ").startsWith("Error: unknown 'nothing'"));
	}

	@Test
	public void enableTakesOnlyThePassword() throws Exception {
		Session s = new Session();
		s.until("avl> ");
		assertTrue(s.line("enable wrong", "avl> ").startsWith("Error: wrong password."));
		assertTrue(s.line("set", "avl> ").contains("not found"));
		assertEquals("Password: \r\n", s.line("enable", "Password: \r\n"));
		String text = s.type("secret\r\n", "avl# ");
		assertTrue(text, !text.contains("secret"));
		assertTrue(s.line("at+cgsn", "avl# ").contains("351234567890123"));
		assertTrue(s.line("exit", "avl> ").endsWith("avl> "));
		assertTrue(s.line("bye", "Goodbye.\r\n").endsWith("Goodbye.\r\n"));
		assertEquals(-1, s.in.read());
	}

	@Test
	public void setListsSetsAndRefuses() throws Exception {
		Session s = new Session().enabled();
		assertTrue(s.line("set AVL_DIST", "avl# ").startsWith("AVL_DISTANCE 100\r\nAVL_DISTANCE_DEBOUNCE 1.0\r\n"));
		assertTrue(s.line("set", "avl# ").startsWith("GPRS_APN internet\r\n"));
		s.line("set AVL_START_STOP_TIME 7", "avl# ");
		assertEquals(7, t.conf.getField("AVL_START_STOP_TIME").toInt());
		assertTrue(s.line("set AVL_START_STOP_TIME seven", "avl# ").contains("AVL_START_STOP_TIME"));
		assertEquals(7, t.conf.getField("AVL_START_STOP_TIME").toInt());
		s.line("set GPRS_PASSWORD two  words", "avl# ");
		assertEquals("two  words", t.conf.getField("GPRS_PASSWORD").toString());
	}

	@Test
	public void configModeTakesFieldLinesUntilExit() throws Exception {
		Session s = new Session().enabled();
		assertTrue(s.line("config", "avl(config)# ").endsWith("avl(config)# "));
		s.line("AVL_LOOPS_PER_SEC 20", "avl(config)# ");
		assertEquals(20, t.conf.getField("AVL_LOOPS_PER_SEC").toInt());
		assertTrue(s.line("AVL_LOOPS_PER_SEC twenty", "avl(config)# ").contains("AVL_LOOPS_PER_SEC"));
		assertTrue(s.line("exit", "avl# ").endsWith("avl# "));
	}

	@Test
	public void writeSavesTheConfigurationForTheNextStart() throws Exception {
		Session s = new Session().enabled();
		s.line("set AVL_15_ID_CUSTOM 77", "avl# ");
		assertTrue(s.line("write", "avl# ").startsWith("Configuration written to file:///0:/xt65.conf."));
		XT65Configuration read = new XT65Configuration();
		read.loadFromFile("file:///0:/xt65.conf");
		assertEquals(77, read.getField("AVL_15_ID_CUSTOM").toInt());
	}

	@Test
	public void wgetSavesAFetchedFileInFlash() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/track", exchange -> {
			byte[] body = "51.5 -0.12 35.0 0.0 0.0 3 2\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			Session s = new Session().enabled();
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/track";
			assertTrue(s.line("wget " + url + " track.txt", "avl# ").startsWith("Saved 28 bytes to file:///0:/track.txt."));
			assertEquals("51.5 -0.12 35.0 0.0 0.0 3 2\n", new String(Files.readAllBytes(new File(t.flash, "track.txt").toPath())));
			assertTrue(s.line("wget " + url, "avl# ").startsWith("Usage: wget URL NAME"));
			assertTrue(s.line("wget http://127.0.0.1:1/none none.txt", "avl# ").startsWith("Error: wget failed"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void debugSetsTheLogLevel() throws Exception {
		Session s = new Session().enabled();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			assertTrue(s.line("debug 10", "avl# ").startsWith("Log level set to 10."));
			System.setOut(new PrintStream(printed, true));
			Logger.getLogger().debug("shown");
			s.line("debug 20", "avl# ");
			Logger.getLogger().debug("hidden");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("DEBUG: shown"));
		assertTrue(!printed.toString().contains("hidden"));
		assertTrue(s.line("debug loud", "avl# ").startsWith("Usage: debug LEVEL"));
	}

	@Test
	public void testSendsTheExampleReportToTheAvlServer() throws Exception {
		Session s = new Session().enabled();
		t.received();
		String hex = s.line("test", "avl# ");
		byte[] sent = t.received().get(0);
		assertEquals(40, sent.length);
		assertTrue(hex.startsWith(com.tortafen.bit.Twiddling.bytesToHexStringBE(sent)));
		assertEquals(42, new com.tortafen.protocol.AVLMessage14(sent).getSeq());
	}

	@Test
	public void haltReloadAndQuitGoToTheModuleAndTheMIDlet() throws Exception {
		Session s = new Session().enabled();
		s.line("halt", "avl# ");
		int n = t.at.commands.size();
		assertTrue(t.at.commands.get(n - 2).startsWith("at+cclk="));
		assertEquals("at^smso", t.at.commands.get(n - 1));
		s.line("reload", "avl# ");
		assertEquals("at+cfun=1,1", t.at.commands.get(t.at.commands.size() - 1));
		assertTrue(s.line("quit", "avl# ").startsWith("Exiting."));
		assertTrue(Tracker.meta.exitRequested());
	}
}
