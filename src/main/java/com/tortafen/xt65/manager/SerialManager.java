/*
 * Opens serial connections on request and records each one, with its connection string and
 * requesting user, in three parallel vectors so interfaceStatus() can report one line per opened
 * port; manage() does nothing.
 */
package com.tortafen.xt65.manager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

public class SerialManager implements Manager {
	Vector commConns = new Vector(); 
	Vector connStrings = new Vector();  
	Vector users = new Vector();
	
	public void manage(){
	}
	
	public String[] interfaceStatus(){
		String ret[] = new String[commConns.size()];
		for(int i = 0; i < commConns.size(); i++){
			// For GPSManager on its default port this gives "comm:gps0, in use by GPSManager."
			ret[i] = "" + connStrings.elementAt(i) + ", " + ((SerialUser)users.elementAt(i)).reportSerialStatus();
		}
		return ret;
	}

	public CommConnection requestConnection(String connectionString_, SerialUser user_)
		throws IOException {
		
		//throws IOException
		CommConnection connection = (CommConnection)Connector.open(connectionString_);
		// Appends happen only after open succeeds, so index i matches across all three vectors.
		commConns.addElement(connection);
		connStrings.addElement(connectionString_);
		users.addElement(user_);
		return connection;
	}
}
