package com.tortafen.xt65.manager;

import com.tortafen.logging.Logger;
import com.tortafen.protocol.AVLMessage14;
import com.tortafen.protocol.AVLMessage15;
import com.tortafen.protocol.Message;
import com.tortafen.protocol.SinkProtocolLayer;
import com.tortafen.xt65.MetaManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

/**
 * Handles incoming GPS data.
 */
public abstract class GPSManager implements Manager, SinkProtocolLayer, SerialUser
{
	final static Logger logger = Logger.getLogger();
	final static MetaManager metaManager = MetaManager.getInstance();
	final static int MAX_GPS_CONNECTION_RETRIES = 10;
	
	final static int BUF_SIZE = 1024;
	byte buf[] = new byte[BUF_SIZE];
	GPIOManager gpio_manager;
	
	CommConnection gpsConn;
	InputStream gpsIn;
	OutputStream gpsOut;
	
	/** This is where we send incoming GPS data. */
	SinkProtocolLayer protocol;
	String connectionString;
	
	/**
	 * Placeholder so getLastAVL never returns null before the first AVL15 message arrives.
	 */
	private AVLMessage15 lastAVL = new AVLMessage15((short)0);
	
	/** Model-specific initialisation. */
	abstract void initGPS() throws IOException;
	
	public GPSManager(SinkProtocolLayer protocol_) {
		// Channel 0 always uses the fixed "comm:gps0" port; other ports need the two-argument
		// constructor.
		this(protocol_, "comm:gps0");
		logger.tmp("finished GPSManager::initGPS(SinkProtocolLayer protocol_)");
	}
	
	public boolean isUp(){
		return protocol.isUp();
	}
	
	/**
	 * To be used for non-channel 0 connections.
	 */
	public GPSManager(SinkProtocolLayer protocol_, String connectionString) {
		
		protocol = protocol_;
		this.connectionString = connectionString;
		
		try {
			logger.tmp("GPSManager: gpsConn");
			gpsConn = metaManager.getSerialManager().requestConnection(this.connectionString, this);
			logger.tmp("GPSManager: gpsIn");
			gpsIn = gpsConn.openInputStream();
			logger.tmp("GPSManager: gpsOut");
			gpsOut = gpsConn.openOutputStream();
			
			// Runs inside this constructor, before subclass field initializers, so a subclass
			// field set here must have no initializer or it is overwritten afterwards.
			initGPS();
			
		} catch (IOException ex) {
			ex.printStackTrace();
			// Only a connection that failed is closed; manage() opens it again.
			try {
				if(gpsIn != null){
					gpsIn.close();
				}
			} catch (IOException e) {
				logger.warn("Error closing gpsIn.");
			}
			
			try {
				if(gpsOut != null){
					gpsOut.close();
				}
			} catch (IOException e) {
				logger.warn("Error closing gpsOut.");
			}
			
			try {
				if(gpsConn != null){
					gpsConn.close();
				}
			} catch (IOException e) {
				logger.warn("Error closing gpsConn.");
			}
		}
	}
	
	/**
	 * Called from within main loop. Makes a limited number of attempts to read
	 * from the stream, passes the first data read to protocol and then returns
	 * control. Read errors are handled here by reopening the GPS connection.
	 */
	public void manage(){
		// Polls at most ten times and never blocks: returns after the first read, or after ten
		// empty polls.
		for(int i = 0; i < 10; i++){		
			try {
				if (gpsIn == null) {
					throw new IOException("GPS connection not open.");
				}
				if (gpsIn.available() > 0) {
					int count = gpsIn.read(buf);
					// count is whatever read returned and may be smaller than BUF_SIZE.
					protocol.insertData(count, buf);
					
					return;
				}
			} catch (IOException e) {
				logger.debug("Error reading from gpsIn, reinitialising GPS connection.");
				// The old connection and its streams are closed before new ones replace them.
				try {
					if (gpsIn != null) gpsIn.close();
					if (gpsOut != null) gpsOut.close();
					if (gpsConn != null) gpsConn.close();
				} catch (IOException ex) { }
				try {
					// Reopened with Connector directly, so SerialManager is not told about this
					// new connection.
					gpsConn = (CommConnection)Connector.open(connectionString);
					gpsIn = gpsConn.openInputStream();
					gpsOut = gpsConn.openOutputStream();
					
					// Resends the model-specific configuration over the newly opened output
					// stream.
					initGPS();
					
					logger.debug("Reinitialised GPS connection");
				} catch (IOException ex) {
					ex.printStackTrace();
					logger.exit("Couldn't reinitialise GPS connection");
				}
			}	
		}
	}
	
	public void registerGPIOManager(GPIOManager gpio_manager_){
		gpio_manager = gpio_manager_;
	}
	
	/** Retrieve the last AVL15 message. */
	public AVLMessage15 getLastAVL(){
		return lastAVL;
	}
	
	/**
	 * As raw data this is not used.
	 */
	public void insertData(int count, byte buf[]){
		logger.assert_true(false, "Programming Error: GPSManager cannot be fed raw data.");
	}
	
	/**
	 * As GPS data is consumed within GPSManager, this is used as we
	 * only deal with AVL15 messages.
	 */
	public void insertMessage(Message message){
		logger.assert_true(message instanceof AVLMessage15, "Programming Error: GPSManager can only subscribe to AVL15 messages.");
		// The cast relies on only AVL15 messages ever being delivered here.
		lastAVL = (AVLMessage15)message;
		
		if(gpio_manager != null){
			byte health = ((AVLMessage15)message).getHealth();
			// Toggles once per message with health 0 or 11, so a run of such messages makes the
			// LED blink; nothing happens until a GPIOManager is registered.
			if (health == AVLMessage14.DOING_POSITION_FIXES || health == AVLMessage14.ONLY_THREE_USABLE_SATELLITES) {
				gpio_manager.toggleGPSLED();
			}
		}
	}
	
	/**
	 * Return a human-readable string describing the use of the serial port.
	 */
	public String reportSerialStatus(){
		return "in use by GPSManager.";
	}
}
