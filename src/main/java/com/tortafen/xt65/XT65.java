/*
 * Runs the MIDlet: startApp loads the configuration, builds the managers and protocol layers in
 * dependency order and registers each with the shared MetaManager. It then calls mainLoop on its
 * own thread until an exit is requested, with each pass giving every manager and the AVL protocol
 * one step before sleeping. The GPS manager owns the bottom of three stacked UBLOX protocol
 * layers. Depending on DEBUG, the top layer feeds the AVL protocol directly, alongside a recorder,
 * or through a replay player, and the AVL protocol sends its reports through the UDP layer over
 * GPRS.
 */
package com.tortafen.xt65;

import com.tortafen.bit.Twiddling;
import com.tortafen.cli.field.FieldException;
import com.tortafen.logging.Logger;
import com.tortafen.protocol.AVLMessage14;
import com.tortafen.protocol.AVLMessage14Logger;
import com.tortafen.protocol.AVLMessage14Player;
import com.tortafen.protocol.AVLProtocol;
import com.tortafen.protocol.PushProtocolLayer;
import com.tortafen.protocol.SinkProtocolLayer;
import com.tortafen.protocol.UBLOXProtocolL0;
import com.tortafen.protocol.UBLOXProtocolL1;
import com.tortafen.protocol.UBLOXProtocolL2;
import com.tortafen.xt65.manager.ATManager;
import com.tortafen.xt65.manager.CLIManager;
import com.tortafen.xt65.manager.ClockManager;
import com.tortafen.xt65.manager.GPIOManager;
import com.tortafen.xt65.manager.GPRSManager;
import com.tortafen.xt65.manager.GPSManager;
import com.tortafen.xt65.manager.SerialManager;
import com.tortafen.xt65.manager.UBLOXGPSManager;
import com.tortafen.xt65.protocol.UDPProtocolLayer;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XT65 extends MIDlet {

	public static final String PRODUCT_NAME = "XT65 Midlet";
	public static final String VERSION = "0.2.0rc0";
	public static final String RELEASE_DATE = "2010-05-06";

    /**
     * Registry shared with the rest of the program; startApp fills it, and both loops poll its
     * exit flag.
     */
    final MetaManager metaManager = MetaManager.getInstance();

    PushProtocolLayer protocolL0;
	PushProtocolLayer protocolL1;
	PushProtocolLayer protocolL2;
	AVLProtocol avlProtocol;
	SinkProtocolLayer udpProtocol;
	SerialManager serialManager;
	ClockManager clockManager;
	GPSManager gpsManager;
	GPRSManager gprsManager;
	GPIOManager gpioManager;
	CLIManager cliManager;
	ATManager atManager;
	
    static final Logger logger = Logger.getLogger();
    
    final XT65Configuration conf = new XT65Configuration();
    
    /**
     * Milliseconds slept per pass of mainLoop; the value 100 holds until startApp replaces it with
     * the AVL_LOOP_DELAY field.
     */
    long AVL_LOOP_DELAY = 100;

	/**
	 * The example report that testAVLMessage and the CLI's test command send.
	 */
	public static AVLMessage14 exampleAVLMessage() {
		return new AVLMessage14(
			(short)42,
			1259676903,
			1259676902,
			(float)1.0,
			(float)0,
			(float)90.0,
			(float)10.0,
			(float)180,
			(float)1.0,
			(byte)0,
			(byte)2,
			(byte)0
		);
	}

	/**
	 * Sends the example report straight to the UDP layer, bypassing AVLProtocol; udpProtocol is
	 * null until startApp has built it.
	 */
	protected void testAVLMessage() {
		final AVLMessage14 exampleMessage = exampleAVLMessage();
		logger.debug("testAVLmessage: message: "+Twiddling.bytesToHexStringBE(exampleMessage.serialise14()));
		udpProtocol.insertData(AVLMessage14.LENGTH,exampleMessage.serialise14());
	}

	protected void mainLoop() {
		// The order is fixed for every pass: clock, GPIO, GPS, GPRS and CLI, then the AVL
		// protocol, so within one pass the AVL protocol always runs after every manager has had
		// its step.
		clockManager.manage();
		gpioManager.manage();
		gpsManager.manage();
		gprsManager.manage();
		cliManager.manage();
		avlProtocol.manage();
		try {
			// With the 100 ms default each pass takes at least 0.1 s, so no more than ten passes
			// run per second.
			Thread.sleep(AVL_LOOP_DELAY);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Checked after the sleep, so a request made during a pass still lets that whole pass and
		// its sleep finish.
		if (metaManager.exitRequested()) {
			logger.warn("Exit requested.");
			notifyDestroyed();
		}
	}

    protected void startApp() throws MIDletStateChangeException {
        logger.setLogLevel(Logger.INFO);
        logger.prod("Acme AVL MIDlet v" + VERSION + ", (c) Acme Devices Inc. 2010.");
        try {
			// The configuration must be in place first, because every manager built below takes
			// its settings from these fields.
			conf.loadFromFile("file:///0:/xt65.conf");
			metaManager.setConfiguration(conf);
			logger.debug("Configuration OK");
		} catch (IOException e) {
			e.printStackTrace();
			logger.exit("Cannot proceed without configuration.");
		} catch (FieldException e) {
			e.printStackTrace();
			logger.exit("Error parsing configurattion.");
		}
        logger.info("Configuration successfully read.");

        clockManager = new ClockManager();
        metaManager.setClockManager(clockManager);
        try {
        	// Read first in the block, so the new delay already applies even if a later field
        	// lookup throws; the same field is passed to AVLProtocol below.
        	AVL_LOOP_DELAY = conf.getField("AVL_LOOP_DELAY").toInt();

	        serialManager = new SerialManager();
	    	metaManager.setSerialManager(serialManager);
	    	
	    	atManager = new ATManager();
	    	metaManager.setAtManager(atManager);
	    	
	        // GPRS is built on the AT manager, and the UDP layer is created only after GPRS
	        // reports isWorking.
	        gprsManager = new GPRSManager(
	        		atManager,
        			conf.getField("GPRS_APN").toString(), 
        			conf.getField("GPRS_USERNAME").toString(), 
        			conf.getField("GPRS_PASSWORD").toString(),
        			conf.getField("GPRS_NAMESERVER").toString(),
        			conf.getField("GPRS_PING_LISTENER").toString(),
        			conf.getField("GPRS_PING_DESTINATION").toString());
	    	
	        metaManager.setGprsManager(gprsManager);

	        // Wait for GPRS manager to start
	        while (!gprsManager.isWorking()) {
	        	// Polls every 500 ms with no time limit, so startApp stays here until isWorking
	        	// returns true.
	        	Thread.sleep(500);
	        }
	    	
	        udpProtocol = new UDPProtocolLayer(
	        		gprsManager,
        			conf.getField("AVL_URL").toString()
        			);
	
	        // Built after udpProtocol because it sends through it; GPIOManager below takes this
	        // protocol in turn.
	        avlProtocol = new AVLProtocol(
	        		udpProtocol,
	        		conf.getField("AVL_INTERVAL").toInt(),
	        		(float)conf.getField("AVL_DISTANCE").toDouble(),
	        		(float)conf.getField("AVL_DISTANCE_DEBOUNCE").toDouble(),
	        		(float)conf.getField("AVL_MAX_SPEED").toDouble(),
	        		conf.getField("AVL_START_STOP_TIME").toInt(),
		        	conf.getField("AVL_MIN_VOLTAGE").toDouble(),
		        	conf.getField("AVL_MIN_VOLTAGE_ADC").toString(),
		        	conf.getField("AVL_LOOP_DELAY").toInt(),
		        	conf.getField("AVL_MAX_G").toDouble()
	        		);
	
	        gpioManager = new GPIOManager(
	        		avlProtocol,
	        		atManager,
	        		conf.getField("GPIO_MAPPING").toInts(), 
	        		conf.getField("GPIO_INVERT").toInts(),
	        		conf.getField("GPIO_OUTPUT_MAPPING").toInts(), 
	        		conf.getField("GPIO_OUTPUT_INVERT").toInts()
	        		);
	        metaManager.setGpioManager(gpioManager);
	        
	        // Exactly one branch builds the GPS chain. An empty DEBUG feeds UBLOX data straight to
	        // the AVL protocol, RECORD does the same and also connects an AVLMessage14Logger to
	        // the top layer, and REPLAY routes the top layer into an AVLMessage14Player that wraps
	        // the AVL protocol. Each chain is built top-down, L2 then L1 then L0, because each
	        // layer's constructor takes the layer above it.
	        if (conf.getField("DEBUG").toString().equals("")) {
				protocolL2 = new UBLOXProtocolL2(clockManager,avlProtocol);
				protocolL1 = new UBLOXProtocolL1(protocolL2);
				protocolL0 = new UBLOXProtocolL0(protocolL1);
		        gpsManager = new UBLOXGPSManager(
		        		protocolL0,
		        		conf.getField("GPS_PORT").toString()
		        		);		        
		        metaManager.setGpsManager(gpsManager);
			}
	
	        if (conf.getField("DEBUG").toString().equals("RECORD")) {
				protocolL2 = new UBLOXProtocolL2(clockManager,avlProtocol);
				protocolL1 = new UBLOXProtocolL1(protocolL2);
				protocolL0 = new UBLOXProtocolL0(protocolL1);
		        gpsManager = new UBLOXGPSManager(
		        		protocolL0,
		        		conf.getField("GPS_PORT").toString()
		        		);	
		        metaManager.setGpsManager(gpsManager);
		        
		        AVLMessage14Logger avlLogger = new AVLMessage14Logger();
		        protocolL2.connect(avlLogger);
			}
	
	        if (conf.getField("DEBUG").toString().equals("REPLAY")) {
				AVLMessage14Player player = new AVLMessage14Player(avlProtocol);
				protocolL2 = new UBLOXProtocolL2(clockManager,player);
				protocolL1 = new UBLOXProtocolL1(protocolL2);
				protocolL0 = new UBLOXProtocolL0(protocolL1);
		        gpsManager = new UBLOXGPSManager(
		        		protocolL0,
		        		conf.getField("GPS_PORT").toString()
		        		);	
		        metaManager.setGpsManager(gpsManager);
			}
	
	        // Any other DEBUG value leaves protocolL2 null; that case is reported through
	        // logger.exit before the connect below.
	        if (protocolL2 == null) {
	        	logger.exit("Error: DEBUG must be empty, RECORD or REPLAY.");
	        }
	        // Connects the top layer to the GPS manager; in RECORD mode this is a second connect
	        // call on the same layer, after the logger's.
	        protocolL2.connect(gpsManager);
			
	        cliManager = new CLIManager();
	        metaManager.setCliManager(cliManager);
        } catch (FieldException e) {
        	e.printStackTrace();
        	logger.exit("Failure in reading configuration.");
		} catch (InterruptedException e) {
        	e.printStackTrace();
		}
        
		// Cross-registration waits until every manager exists, since GPIOManager is built after
		// GPRS and the GPS manager after GPIOManager.
		gprsManager.registerGPIOManager(gpioManager);
		gpsManager.registerGPIOManager(gpioManager);

		avlProtocol.registerManagers(gprsManager, gpsManager, gpioManager, clockManager, atManager);

        // Every later pass runs on this thread; startApp returns once an exit is requested.
        logger.debug("Initialisation succeeded.");
        while (!metaManager.exitRequested()) mainLoop();
    }
    protected void pauseApp() {
    	logger.info("Programme paused.");
    }
    /**
     * Logs and calls notifyDestroyed without touching the MetaManager exit flag.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    	logger.info("Programme finished.");
		logger.info("at^sjra=a:/xt65.jar");
        notifyDestroyed();
    }

}
