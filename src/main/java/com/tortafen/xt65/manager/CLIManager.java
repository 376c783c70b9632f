/*
 * Runs the command-line sessions: one over a configured serial port and any number over a TCP
 * listener, each in its own thread. Each session reads raw bytes, applies simple line editing and
 * control keys, and passes each completed line to a command interpreter whose output goes back to
 * the same stream. Password prompts read from the same stream with echo turned off. Socket
 * sessions are tracked in clients and closed when they end; the serial session has no Closeable,
 * so its streams stay open.
 */
package com.tortafen.xt65.manager;

import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.Interpreter;
import com.tortafen.cli.command.Command;
import com.tortafen.cli.command.CommandExitException;
import com.tortafen.cli.command.Exit;
import com.tortafen.cli.command.Reload;
import com.tortafen.cli.command.Set;
import com.tortafen.cli.command.Star;
import com.tortafen.logging.Logger;
import com.tortafen.protocol.TelnetStripper;
import com.tortafen.xt65.MetaManager;
import com.tortafen.xt65.command.Debug;
import com.tortafen.xt65.command.EnableWithAT;
import com.tortafen.xt65.command.Halt;
import com.tortafen.xt65.command.Quit;
import com.tortafen.xt65.command.Show;
import com.tortafen.xt65.command.Test;
import com.tortafen.xt65.command.Wget;
import com.tortafen.xt65.command.Write;
import com.tortafen.xt65.command.XT65Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public class CLIManager implements Manager, Runnable, SerialUser {
	static final Logger logger = Logger.getLogger();
	static final MetaManager metaManager = MetaManager.getInstance();
	final private String CRLF = "\r\n";
	private ServerSocketConnection server_sock;
	Vector clients; // Vector of Client
	private Thread server_thread;
	Client serial_client;
	
	/**
	 * The listener thread is started before the serial port is requested, so a serial failure,
	 * which is only printed, does not stop socket sessions. The serial port name comes from the
	 * CLI_SERIAL_PORT configuration field.
	 */
	public CLIManager() {
		clients = new Vector();
		server_thread = new Thread(this);
		server_thread.start();
		
		String port = metaManager.getConfiguration().getField("CLI_SERIAL_PORT").toString();
		try {
			CommConnection conn = metaManager.getSerialManager().requestConnection(port, this);
			// A null Closeable marks the serial session: it is never closed, never told "Goodbye",
			// and is not added to clients.
			serial_client = new Client(conn.openInputStream(), conn.openOutputStream(), null);
			new Thread(serial_client).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void manage() {
	}
	
	/**
	 * If the listener cannot be opened, the error is only printed and server_sock stays null, so
	 * run() accepts no client.
	 */
	private void init() {
		try {
			// The listener address comes from the GPRS_CLI_LISTENER configuration field.
			server_sock = (ServerSocketConnection)Connector.open(metaManager.getConfiguration().getField("GPRS_CLI_LISTENER").toString()); 
			logger.info("CLI listening on: " + metaManager.getConfiguration().getField("GPRS_CLI_LISTENER").toString());
			logger.info("Address: " + server_sock.getLocalAddress() + ":" + server_sock.getLocalPort());
		} catch (IllegalArgumentException e) {
			System.out.println("IllegalArgumentException.");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("IOException.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the raw resources of one socket session so they can be closed together when the
	 * session ends.
	 */
	class Closeable {
		private InputStream istream;
		private OutputStream ostream;
		private Connection conn;
		
		public Closeable(InputStream istream, OutputStream ostream, Connection conn) {
			this.istream = istream;
			this.ostream = ostream;
			this.conn = conn;
		}
		
		/**
		 * Closes the input first, then the output and the connection. An IOException skips closing
		 * what follows.
		 */
		public void close() {
			try {
				istream.close();
				ostream.close();
				conn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Accepts connections for as long as the listener exists. A failed accept is only logged, and
	 * the loop waits for the next connection.
	 */
	public void run() {
		SocketConnection newConn;
		Client cli;
		TelnetStripper tstripper;
		Closeable closeable;
		
		init();
		while (server_sock != null) {
			try {
				newConn = (SocketConnection) (server_sock.acceptAndOpen()); 
				logger.info("CLI connection received from " + newConn.getAddress() + ".");
				InputStream istream = newConn.openInputStream();
				// Telnet control bytes are stripped before the session sees them. Closeable keeps
				// the raw stream, so closing it also ends the underlying input.
				tstripper = new TelnetStripper(istream);
				OutputStream ostream = newConn.openOutputStream();
				closeable = new Closeable(istream, ostream, newConn);
				cli = this.new Client(tstripper, ostream, closeable);
				clients.addElement(cli);
				new Thread(cli).start();
			} catch (IOException e) {
				logger.warn("IOException while listening on server_sock.");
			}
		}
	}
	
	/**
	 * One interactive session, with its own interpreter, read buffer and echo setting. It also
	 * answers password requests from commands through the same streams.
	 */
	class Client implements Runnable, PasswordRequestor {
		InputStream istream;
		OutputStream ostream;
		PrintStream oprintwriter;
		Interpreter preter;
		final int BUF_SIZE = 256;
		final int BIG_NUM = BUF_SIZE + 1;
		byte[] buf = new byte[BUF_SIZE];
		byte[] command = new byte[BUF_SIZE];
		byte[] last_command = new byte[BUF_SIZE];
		boolean echo = true;
		private Closeable closeable;
		
		Client(InputStream istream, OutputStream ostream, Closeable closeable) {
			this.istream = istream;
			this.ostream = ostream;
			this.closeable = closeable;
			oprintwriter = new PrintStream(this.ostream);
			
			preter = buildInterpreter();
		}
		
		/**
		 * Only show, enable, exit or bye, and banner are reachable at the top level. The nine
		 * configuration commands are handed only to EnableWithAT, together with this Client as its
		 * PasswordRequestor and the shared AT manager.
		 */
		private Interpreter buildInterpreter() {
			CommandInterpreter cli = new CommandInterpreter("avl", ">", CRLF, this);
			
			Show show = new Show();
			Set set = new Set(metaManager.getConfiguration());
			Star star = new Star("Tortafen CLI, no unauthorised access.", cli.getNewline());
			XT65Config xt65config = new XT65Config();
			Wget wget = new Wget();
			Debug debug = new Debug();
			Halt halt = new Halt(metaManager.getAtManager(), metaManager.getClockManager());
			Write write = new Write();
			Test test = new Test();
			Quit quit = new Quit();
			Reload reload = new Reload();
			Command[] config_cmds = {set, xt65config, wget, debug, halt, write, test, quit, reload};
			EnableWithAT enable = new EnableWithAT(config_cmds, this, metaManager.getAtManager());
			Exit exit = new Exit();
			
			cli.register(show);
			cli.register(enable);
			cli.register(exit, new String[] {"exit", "bye"});
			// Registering the banner under "banner" lets run() print it by interpreting that word
			// when the session starts.
			cli.register(star, "banner");
			
			return cli;
		}
		
		/**
		 * command_received holds the pending line across reads. A line is handed to the
		 * interpreter only once a CR or LF has arrived, and each read takes at most one line; any
		 * text after its separator stays pending.
		 */
		public void run() {
			String command_received = ""; // contains COMMAND\s*SEPARATOR
			try {
				this.oprintwriter.print(this.preter.interpret("banner"));
				while(true){
					// A count of zero is skipped without touching the pending line.
					int nByte = istream.read( buf, 0, BUF_SIZE ); // buffered read
					if (nByte > 0) {
						logger.debug("A client said: '" + (new String(buf, 0, nByte)) + "'.");
						String decs = "";
						for (int i=0; i<nByte; ++i)
							decs += ", " + (new Byte(buf[i]));
						logger.debug("In decimal: '" + decs + "'.");
					} else if (nByte < 0) {
						// End of stream: the client has gone.
						break;
					} else {
						logger.debug("Zero bytes read, probably just a telnet control sequence.");
						continue;
					}
					for (int i=0; i<nByte; ++i) {
						// Only printable ASCII and the two separators are kept and echoed. Any
						// other byte is dropped from the line, though the checks below may still
						// act on it.
						if (buf[i] >= 32 && buf[i] <= 126 || buf[i] == 10 || buf[i] == 13) {
							command_received += new String(buf, i, 1);
							if (echo) ostream.write(buf, i, 1);
						}
						// Backspace and DEL remove one pending character. They are echoed only
						// when there was something to remove, so an empty line shows no change.
						if (buf[i] == 127 || buf[i] == 8) {
							int len = command_received.length();
							if (len > 0) {
								command_received = command_received.substring(0, len-1);
								if (echo) ostream.write(buf, i, 1);
							}
						}
						
						// Control-C
						if (buf[i] == 3) {
							command_received = "";
							this.oprintwriter.print(this.preter.getNewline());
							this.oprintwriter.print("Control-C");
							this.oprintwriter.print(this.preter.interpret(""));
						}
						// Control-R
						if (buf[i] == 18) {
							this.oprintwriter.print(this.preter.getNewline());
							this.oprintwriter.print("Control-R");
							this.oprintwriter.print(this.preter.interpret(""));
							this.oprintwriter.print(command_received);
						}
						// Control-Y
						if (buf[i] == 25) {
							command_received = "";
							this.oprintwriter.print(this.preter.getNewline());
							this.oprintwriter.print("Control-Y");
							this.oprintwriter.print(this.preter.interpret(""));
						}
					}
					int newline_index = command_received.indexOf("\n");
					int carriageret_index = command_received.indexOf("\r");
					if (newline_index >= 0 || carriageret_index >= 0) {
						int eo_command = 0, son_command = 0;
						if (newline_index == -1 && carriageret_index == -1)
							logger.assert_true(false, "should not be reached");
						// With a lone LF, both indices point at it, so the line ends before it and
						// the remainder starts just after it; a lone CR works the same way.
						if (newline_index != -1 && carriageret_index == -1) {
							eo_command = newline_index;
							son_command = newline_index;
						}
						if (newline_index == -1 && carriageret_index != -1) {
							eo_command = carriageret_index;
							son_command = carriageret_index;
						}
						// With both separators present, the command ends at the first one, and a
						// pair such as CR LF counts as one. For example, "ls\r\nshow" gives CR at
						// 2 and LF at 3, so the command is "ls" and the remainder is "show".
						if (newline_index != -1 && carriageret_index != -1) {
							eo_command = Math.min(newline_index, carriageret_index);
							son_command = Math.max(newline_index, carriageret_index);
							// Separators apart end two lines, and the second line stays pending.
							if (son_command != eo_command + 1) son_command = eo_command;
						}
						logger.debug("eo_command = " + eo_command + ", son_command = " + son_command);
						// For "show\r" this gives eo_command 4 and son_command 4, so line is
						// "show" and the pending text becomes "".
						String line = command_received.substring(0, eo_command);
						command_received = command_received.substring(son_command + 1); // everything later than separator
						logger.debug("Command received = '" + line + "'.");
						this.oprintwriter.print(this.preter.getNewline());
						this.oprintwriter.print(this.preter.interpret(line));
					}
				}
			} catch (IOException e) {
				logger.warn("IOException in Client::run().");
			} catch (CommandExitException e) {
				logger.warn("User exited CLI.");
				if (closeable != null) {
					this.oprintwriter.print("Goodbye." + this.preter.getNewline());
				}
			} finally {
				// However the session ends, a socket client's streams and connection are closed.
				if (closeable != null) {
					closeable.close();
				}
				// The serial session was never added to clients, so for it this removal changes
				// nothing.
				clients.removeElement(this);
			}
		}
		
		public void echoOff() {
			echo = false;
		}
		
		public void echoOn() {
			echo = true;
		}
		
		/**
		 * Prints a fixed "Password: " prompt, and uses passwordPrompt only when a control key
		 * clears the input. It returns the first completed line without its separator, or "" if
		 * the stream ends or fails. Text after that separator in the same read is discarded with
		 * the local buffer.
		 */
		public String requestPassword(String passwordPrompt) {
			oprintwriter.print("Password: " + this.preter.getNewline());
			String command_received = ""; // contains COMMAND\s*SEPARATOR
			try {
				// Echo is off while the password is typed. The finally block turns it back on on
				// every exit path, including the early returns.
				echoOff();
				while(true){
					int nByte = istream.read( buf, 0, BUF_SIZE ); // buffered read
					if (nByte < 0) {
						// End of stream: the client has gone, so no password comes.
						return "";
					}
					if (nByte == 0) {
						logger.debug("Zero bytes read, probably just a telnet control sequence.");
						continue;
					}
					for (int i=0; i<nByte; ++i) {
						if (buf[i] >= 32 && buf[i] <= 126 || buf[i] == 10 || buf[i] == 13) {
							command_received += new String(buf, i, 1);
							if (echo) ostream.write(buf, i, 1);
						}
						if (buf[i] == 127 || buf[i] == 8) {
							int len = command_received.length();
							if (len > 0) {
								command_received = command_received.substring(0, len-1);
								if (echo) ostream.write(buf, i, 1);
							}
						}
						
						// Control-C, Control-R and Control-Y all discard what has been typed and
						// show the prompt again, with none of their usual meanings.
						if (buf[i] == 3 || buf[i] == 18 || buf[i] == 25) {
							command_received = "";
							this.oprintwriter.print(this.preter.getNewline());
							this.oprintwriter.print(passwordPrompt);
						}
					}
					int newline_index = command_received.indexOf("\n");
					int carriageret_index = command_received.indexOf("\r");
					if (newline_index >= 0 || carriageret_index >= 0) {
						int eo_command = 0, son_command = 0;
						if (newline_index == -1 && carriageret_index == -1)
							logger.assert_true(false, "should not be reached");
						if (newline_index != -1 && carriageret_index == -1) {
							eo_command = newline_index;
							son_command = newline_index;
						}
						if (newline_index == -1 && carriageret_index != -1) {
							eo_command = carriageret_index;
							son_command = carriageret_index;
						}
						if (newline_index != -1 && carriageret_index != -1) {
							eo_command = Math.min(newline_index, carriageret_index);
							son_command = Math.max(newline_index, carriageret_index);
							if (son_command != eo_command + 1) son_command = eo_command;
						}
						logger.debug("eo_command = " + eo_command + ", son_command = " + son_command);
						String line = command_received.substring(0, eo_command);
						command_received = command_received.substring(son_command + 1); // everything later than separator
						return line;
					}
				}
			} catch (IOException e) {
				logger.warn("IOException in Client::requestPassword().");
				return "";
			} finally {
				echoOn();
			}
		}
	}
	/* SerialUser */
	public String reportSerialStatus() {
		return "in use by CLIManager.";
	}
}
