/*
 * Parses key=value configuration text into the inherited Properties store. load and readLines copy
 * up to MAX_CONFIG_SIZE bytes into a freshly allocated, zero-filled buffer and pass the decoded
 * text to splitIntoConfigLines. That method keeps only non-empty lines that do not start with '#'
 * or NUL. load then splits each kept line at its first '=' and stores the pair with addProperty.
 */
package com.tortafen.xt65;

import com.sun.midp.io.Properties;
import com.tortafen.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class LoadableProperties extends Properties {
	
    static final Logger logger = Logger.getLogger();

	public static final int MAX_CONFIG_SIZE = 10240;

    public void load(InputStream stream) 
	throws IOException {
        // At most MAX_CONFIG_SIZE bytes are read, in as many read calls as the stream needs.
        byte buf[] = new byte[MAX_CONFIG_SIZE];
        int n = 0, r;
        while (n < buf.length && (r = stream.read(buf, n, buf.length - n)) > 0) n += r;
        // Asks the logger to assert that the stream is exhausted, a condition that is false when
        // the input is longer than the buffer.
        logger.assert_true(stream.read() == -1, "Programmer Error: There should be nothing left in the config file.");
        String[] configLines = splitIntoConfigLines(new String(buf));
        for (int i=0; i<configLines.length; i++) {
        	// Only the first '=' splits, so "A=b=c" gives key "A" and value "b=c"; a line without
        	// any '=' is dropped.
        	int indexOfEquals = configLines[i].indexOf('=');
        	if (indexOfEquals != -1) {
        		String key = configLines[i].substring(0, indexOfEquals);
        		String value = configLines[i].substring(indexOfEquals+1);
        		logger.debug("Just read key:" + key);
        		logger.debug("Just read value:" + value);
        		this.addProperty(key,value);
        	}
        }
    }
	
	public String[] readLines(InputStream stream)
	throws IOException {
        byte buf[] = new byte[MAX_CONFIG_SIZE];
        int n = 0, r;
        while (n < buf.length && (r = stream.read(buf, n, buf.length - n)) > 0) n += r;
        logger.assert_true(stream.read() == -1, "Programmer Error: There should be nothing left in the config file.");
        String[] configLines = splitIntoConfigLines(new String(buf));
        return configLines;
	}

	String[] splitIntoConfigLines(String s) {
		Vector lines = new Vector();
		int lineStart = 0;
		for (int i=0; i<=s.length(); i++) {
			char c;
			// Running i up to s.length() closes the final segment even without a trailing newline,
			// while "\r\n" leaves an empty segment between the two characters, which is then
			// dropped.
			if (i>=s.length() || ((c = s.charAt(i)) == '\n' || c == '\r')) {
				String line = s.substring(lineStart, i);
				lineStart = i+1;
				// The unused tail of the read buffer decodes to NUL characters, so after a final
				// newline it forms one segment that the '\0' test drops.
				if ((line.length()!=0) && (line.charAt(0)!='#') && (line.charAt(0)!='\n') && (line.charAt(0)!='\r') && line.charAt(0) !='\0') {
					// Inserting at index 0 reverses line order: "a=1\nb=2" yields {"b=2", "a=1"}.
					lines.insertElementAt(line,0);
				}
			}
		}
		String[] lineArray = new String[lines.size()];
		for (int i=0; i<lines.size(); i++) {
			lineArray[i] = (String)lines.elementAt(i);
		}
		return lineArray;
	}
	
}
