/*
 * Stand-in for the XT65 module's flash files: file:///0:/NAME is the file NAME in the folder named
 * by the system property xt65.flash (the working folder without it).
 */
package com.siemens.icm.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.microedition.io.StreamConnection;

public class FileConnection implements StreamConnection {

	private final File file;
	private boolean open = true;

	public FileConnection(String url) {
		// Only the name after the last slash is kept, so any folder in the URL is dropped, whereas
		// the module's FileConnection resolves the whole path.
		file = new File(System.getProperty("xt65.flash", "."), url.substring(url.lastIndexOf('/') + 1));
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean canRead() {
		return file.canRead();
	}

	public boolean canWrite() {
		return file.canWrite();
	}

	public boolean isOpen() {
		return open;
	}

	public InputStream openInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public OutputStream openOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public void create() throws IOException {
		if (!file.createNewFile()) {
			throw new IOException("File exists: " + file);
		}
	}

	public void truncate(long byteOffset) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.setLength(byteOffset);
		}
	}

	public void close() throws IOException {
		open = false;
	}
}
