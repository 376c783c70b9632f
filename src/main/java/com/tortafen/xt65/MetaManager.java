/*
 * Holds one shared, eagerly created registry through which the configuration and the application's
 * managers can be reached. XT65.startApp stores each object with its setter as soon as it builds
 * it, so every getter returns null until then. The exit flag lets any holder of the instance ask
 * the XT65 loop to stop.
 */
package com.tortafen.xt65;

import com.tortafen.cli.Configuration;
import com.tortafen.xt65.manager.ATManager;
import com.tortafen.xt65.manager.CLIManager;
import com.tortafen.xt65.manager.ClockManager;
import com.tortafen.xt65.manager.GPIOManager;
import com.tortafen.xt65.manager.GPRSManager;
import com.tortafen.xt65.manager.GPSManager;
import com.tortafen.xt65.manager.SerialManager;

/**
 * There should be only one MetaManager instance.
 *
 */
public class MetaManager {
	
	public static final MetaManager INSTANCE = new MetaManager();
	
	/**
	 * Private, so INSTANCE, created during class initialisation, is the only instance this class
	 * makes.
	 */
	private MetaManager() {
	}

	public static MetaManager getInstance() {
		return INSTANCE;
	}
	
	private ATManager atManager = null;
	public void setAtManager( ATManager atManager ) { this.atManager = atManager; }
	public ATManager getAtManager() { return atManager; }
	private CLIManager cliManager = null;
	public void setCliManager( CLIManager cliManager ) { this.cliManager = cliManager; }
	public CLIManager getCliManager() { return cliManager; }
	private ClockManager clockManager = null;
	public void setClockManager( ClockManager clockManager ) { this.clockManager = clockManager; }
	public ClockManager getClockManager()	{ return clockManager; }
	private GPIOManager gpioManager = null;
	public void setGpioManager( GPIOManager gpioManager ) { this.gpioManager = gpioManager; }
	public GPIOManager getGpioManager() { return gpioManager; }
	private GPRSManager gprsManager = null;
	public void setGprsManager( GPRSManager gprsManager ) { this.gprsManager = gprsManager; }
	public GPRSManager getGprsManager() { return gprsManager; }
	/**
	 * XT65 sets this only when DEBUG is empty, RECORD or REPLAY; for any other value it stays
	 * null.
	 */
	private GPSManager gpsManager = null;
	public void setGpsManager( GPSManager gpsManager ) { this.gpsManager = gpsManager; }
	public GPSManager getGpsManager() { return gpsManager; }
	private Configuration configuration = null;
	public void setConfiguration( Configuration configuration ) { this.configuration = configuration; }
	public Configuration getConfiguration() { return configuration; }
	private SerialManager serialManager = null;
	public void setSerialManager( SerialManager serialManager ) { this.serialManager = serialManager; }
	public SerialManager getSerialManager() { return serialManager; }
	/**
	 * Polled by XT65 after each pass of its main loop, which then ends. Nothing in this class
	 * clears it once set.
	 */
	private boolean exitRequested = false;
	public boolean exitRequested() { return exitRequested; }
	/**
	 * XT65 notices the flag only at the end of the pass under way, then calls notifyDestroyed, and
	 * its startApp loop stops calling mainLoop.
	 */
	public void requestExit() { exitRequested = true; }
}
