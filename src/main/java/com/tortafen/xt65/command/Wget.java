/*
 * Reads the whole response of URL into memory, then writes it to the flash file NAME, creating it
 * or emptying it first.
 */
package com.tortafen.xt65.command;

import com.siemens.icm.io.file.FileConnection;
import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.command.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * "wget URL NAME" fetches URL and saves it as the flash file NAME.
 */
public class Wget extends Command {

	public Wget() {
		super("wget");
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		// Both URL and NAME are needed; "wget URL" alone gets the usage.
		if (args.length < 3) {
			return "Usage: wget URL NAME";
		}
		try {
			InputConnection http = (InputConnection) Connector.open(args[1]);
			InputStream in = http.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Copies up to 1024 bytes per read until read reports the end of the stream.
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			http.close();

			FileConnection file = (FileConnection) Connector.open("file:///0:/" + args[2]);
			if (!file.exists()) {
				file.create();
			} else {
				// Truncating drops the old contents, so a shorter download leaves none of the old
				// bytes behind.
				file.truncate(0);
			}
			OutputStream out = file.openOutputStream();
			out.write(bytes.toByteArray());
			out.close();
			file.close();
			return "Saved " + bytes.size() + " bytes to file:///0:/" + args[2] + ".";
		} catch (IOException e) {
			return "Error: wget failed: " + e;
		} catch (RuntimeException e) {
			// Runtime failures, such as a connection that is not of the cast type, also come back
			// as error text.
			return "Error: wget failed: " + e;
		}
	}
}
