/*
 * Defines the fixed set of typed configuration fields, loads their values from a text file and
 * writes them back. The constructor registers every entry of fields by name in the inherited
 * hashtable and key vector, so a lookup by name, as in XT65.startApp, finds the Field object from
 * this array. load hands each line from Util.readLines to updateWithLine, and writeToFile saves
 * what toString renders.
 */
package com.tortafen.xt65;

import com.siemens.icm.io.file.FileConnection;
import com.tortafen.cli.Configuration;
import com.tortafen.cli.field.DoubleField;
import com.tortafen.cli.field.Field;
import com.tortafen.cli.field.FieldException;
import com.tortafen.cli.field.IntField;
import com.tortafen.cli.field.IntsField;
import com.tortafen.cli.field.StringField;
import com.tortafen.logging.Logger;
import com.tortafen.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.io.Connector;

public class XT65Configuration extends Configuration {
	
    static final Logger logger = Logger.getLogger();

	public static final int MAX_CONFIG_SIZE = 10240;
	
	
	/**
	 * Array order fixes the order of hashtableKeys and of the toString output; a name that other
	 * code passes to getField must appear here to be found.
	 */
	private final Field[] fields = {
		  new StringField("GPRS_APN")
		, new StringField("GPRS_USERNAME")
		, new StringField("GPRS_PASSWORD")
		, new StringField("GPRS_NAMESERVER")
		, new StringField("GPRS_PING_LISTENER", "datagram://:")
		, new StringField("GPRS_PING_DESTINATION", "datagram://")
		, new StringField("GPRS_CLI_LISTENER", "socket://:")
		, new StringField("GPS_PORT", "comm:")
		, new StringField("CLI_SERIAL_PORT", "comm:")
		, new StringField("CLI_ENABLE_PASSWORD", "")
		, new StringField("AVL_URL", "datagram://")
		, new IntField("AVL_INTERVAL")
		, new IntField("AVL_DISTANCE")
		, new IntField("AVL_LOOP_DELAY")
		, new DoubleField("AVL_DISTANCE_DEBOUNCE")
		, new DoubleField("AVL_MAX_SPEED")
		, new IntField("AVL_START_STOP_TIME")
		, new DoubleField("AVL_MIN_VOLTAGE")
		, new StringField("AVL_MIN_VOLTAGE_ADC")
		, new IntField("AVL_LOOPS_PER_SEC")
		, new DoubleField("AVL_MAX_G")
		, new IntField("AVL_VERSION")
		, new StringField("AVL_15_ID_TYPE")
		, new IntField("AVL_15_ID_CUSTOM")
		, new StringField("DEBUG")
		, new IntsField("GPIO_MAPPING", 5)
		, new IntsField("GPIO_INVERT", 5)
		, new IntsField("GPIO_OUTPUT_MAPPING", 5)
		, new IntsField("GPIO_OUTPUT_INVERT", 5)
		, new StringField("EMC_TEST")
	};
	
	public XT65Configuration() {
		for (int i=0; i<fields.length; i++) {
			this.hashtable.put( fields[i].getName(), fields[i] );
			this.hashtableKeys.addElement( fields[i].getName() );
		}
	}

	public void load(InputStream stream)
	throws IOException, FieldException {
		String[] lines = Util.readLines(stream);
        for (int i=0; i<lines.length; i++) {
        	updateWithLine(lines[i]);
        }
    }
	
	public void loadFromFile(String fileURL) 
	throws IOException, FieldException {
		FileConnection file = (FileConnection)Connector.open(fileURL);
		// Only a warning is logged here; loading continues, and any failure comes from the calls
		// below.
		if ( !file.exists() || !file.canRead() || !file.isOpen() ) {
			logger.warn("Error finding configuration.");
		}
		// The stream and the file are closed whether or not the load succeeds.
		InputStream in = null;
		try {
			in = file.openInputStream();
			load(in);
		} finally {
			if (in != null) in.close();
			file.close();
		}
	}
	
	public void writeToFile(String fileURL)
	throws IOException {
		FileConnection file = (FileConnection)Connector.open(fileURL);
		// An existing file is truncated to zero length first, so the old contents are replaced
		// rather than partly overwritten.
		if ( !file.exists() ) {
			file.create();
		} else {
			file.truncate(0);
		}
		if ( !file.exists() || !file.canWrite() || !file.isOpen() ) {
			logger.warn("Error opening configuration file for writing.");
		}
		PrintStream output = new PrintStream(file.openOutputStream());
		output.print(toString());
		output.close();
		file.close();
	}
	
	public String toString() {
		String result = "";
		for (int i=0; i<fields.length; i++) {
			// Each field gives one line: its name, a space, the field's own toString, then "\n".
			result += fields[i].getName() + " " + fields[i].toString() + "\n";
		}
		return result;
	}
	
}
