/*
 * Brings up and supervises the module's GPRS packet connection and sends UDP datagrams over it.
 * The constructor stores the access settings and runs initGPRS, which caches the IMEI and IMSI,
 * sends the network settings with AT^SJNET and subscribes to bearer state callbacks. manage,
 * called repeatedly, restarts the connection through resetContext whenever no LinkWatcher reports
 * the link up. stateChanged and sendUDP keep the working flag and the serviceInterruptionEvent
 * flag current, and callers poll and clear the latter.
 */
package com.tortafen.xt65.manager;

import com.siemens.icm.io.ATCommandFailedException;
import com.siemens.icm.io.BearerControl;
import com.siemens.icm.io.BearerControlListener;
import com.tortafen.bit.Twiddling;
import com.tortafen.cli.Configuration;
import com.tortafen.logging.Logger;
import com.tortafen.util.Split;
import com.tortafen.xt65.MetaManager;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public class GPRSManager implements Manager, BearerControlListener {

	static final Logger logger = Logger.getLogger();
	static final MetaManager metaManager = MetaManager.getInstance();

	static final long ONE_SECOND_IN_MS = 1000;
	
	static final int MAX_WAIT_FOR_DOWN = 5; // Seconds.
	
	/**
	 * In EMC test mode resetContext makes at most this many attempts in total and then gives up
	 * for good.
	 */
	static final int EMC_MAX_GPRS_RETRIES = 1;
	int emcGprsRetries = 0;
	
	private static final int MAX_GPRS_COUNTER = 30;

	String apn;
	String username;
	String password;
	String dnsServer;
	String pingListener;
	String pingDestination;
	private boolean first_run = true;

	ATManager atManager = null;

	LinkWatcher linkWatcher = null;
	
	/**
	 * Starting at the maximum makes the second manage call already trigger the first context
	 * setup.
	 */
	private int gprsCounter = MAX_GPRS_COUNTER;

	/**
	 * Written by the stateChanged callback; resetContext polls it while waiting for the bearer to
	 * close.
	 */
	int bearerState = BearerControl.BEARER_STATE_DOWN;
	boolean working = true;
	boolean serviceInterruptionEvent;

	long imei = 0;
	long imsi = 0;

	GPIOManager gpio_manager;
	
	Configuration conf;

	/**
	 * Zero means not yet known, so a failed read is retried on the next call; a non-numeric reply
	 * throws NumberFormatException, which the IllegalArgumentException handler catches, and 0 is
	 * returned.
	 */
	public long getIMSI() {
		
		if(imsi != 0) {
			return imsi;
		}
		
		try {
			
			// Returns the subscriber's IMSI number 
			
			String response = atManager.runCommand("at+cimi");		
			String[] newline_terminated = Split.split(response, "\r\n"); 
			// The number is taken from the second CRLF-separated element; with two or fewer
			// elements imsi stays 0.
			if(newline_terminated.length > 2) {
				imsi = Long.parseLong(newline_terminated[1]);
			}			 

			logger.info("imsi == " + imsi);
			return imsi;
		} catch (IllegalStateException e) {
		} catch (IllegalArgumentException e) {
		} catch (ATCommandFailedException e) {
		}
	
		return 0;
		
	}
	
	public long getIMEI() {
			
		if(imei != 0) {
			return imei;
		}
	
		try {
			String response = atManager.runCommand("at+cgsn");
			String[] newline_terminated = Split.split(response, "\r\n");
			if(newline_terminated.length > 2) {
				imei = Long.parseLong(newline_terminated[1]);
			}		
			logger.info("imei == " + imei);
			return imei;
		} catch (IllegalStateException e) {
		} catch (NumberFormatException nfe) {
			logger.warn("Unable to get IMEI (check SIM).");
			return 0;
		} catch (IllegalArgumentException e) {
		} catch (ATCommandFailedException e) {
		}
		
		return 0;

	}

	/**
	 * Failures are only logged, so the object still builds and manage retries later through
	 * resetContext.
	 */
	private void initGPRS() {
		try {

			getIMEI();
			getIMSI();

			String at_command = new StringBuffer().append("AT^SJNET=\"gprs\",\"").append(apn).append("\",\"").append(username)
				.append("\",\"").append(password).append("\",\"").append(dnsServer).append("\",0\r").toString();
			
			// The command holds the password, so only the non-secret parts are logged.
			logger.debug("at_command: apn == " + apn + ", username == " + username + ", dnsServer == " + dnsServer);

			String sjnet_feedback = atManager.runCommand(at_command);

			logger.debug("sjnet_feedback == " + sjnet_feedback);
	
			BearerControl.addListener(this);
				
		} catch (IllegalStateException e) {
			logger.warn("IllegalStateException thrown in initGPS.");
		} catch (IllegalArgumentException e) {
			logger.warn("IllegalArgumentException thrown in initGPS.");
		} catch (ATCommandFailedException e) {
			logger.warn("ATCommandFailedException thrown in initGPS.");
		}
	}

	public GPRSManager(ATManager atManager, String apn, String username, String password, String dnsServer, String pingListener, String pingDestination) {
		this.atManager = atManager;
		this.apn = apn;
		this.username = username;
		this.password = password;
		this.dnsServer = dnsServer;
		this.pingListener = pingListener;
		this.pingDestination = pingDestination;
		
		conf = metaManager.getConfiguration();
		
		initGPRS();
	}

	/**
	 * The counter is compared before it is incremented: calls see 30 and then 31, so the second
	 * call resets; afterwards 0 to 31 pass, so 32 calls go by before the next check, and from then
	 * on every call checks the link until a reset happens.
	 */
	public void manage() {
		
		if(gprsCounter++ > MAX_GPRS_COUNTER) {
			if((linkWatcher == null) || ! linkWatcher.linkIsUp()) {
				if(!first_run) {
					logger.warn("Link watcher reported link going down.  Explicitly restarting context.");
					serviceInterruptionEvent = true;
				}
				first_run = false;
				gprsCounter = 0;
				resetContext();
			}
		}

	}

	/**
	 * Tears the connection down and rebuilds it: stop the watcher, hang up, wait for the bearer to
	 * close, resend the network settings, then start a new LinkWatcher.
	 */
	private void resetContext() {
		
		if(conf.getField("EMC_TEST").toString().toLowerCase().equals("true")) {
			if(emcGprsRetries >= EMC_MAX_GPRS_RETRIES) {
				logger.info("EMC_TEST mode: GPRS establishment has failed and will not be retried.");
				return;
			} else {				
				emcGprsRetries++;
				logger.info("EMC_TEST mode: " + emcGprsRetries + "/" + EMC_MAX_GPRS_RETRIES + " GPRS attempts made.");
			}
		}
	
		if(linkWatcher != null) {
			linkWatcher.stop();
		}
		BearerControl.hangUp();
		
		// Wait for the bearer to go down.
		
		for(int i = 0; i < MAX_WAIT_FOR_DOWN; ++i) {
		
			if(bearerState != BearerControl.BEARER_STATE_DOWN) {
				logger.debug("bearerState == " + getBearerStateDescription());
				try {
					Thread.sleep(ONE_SECOND_IN_MS);
				} catch (InterruptedException e) {
					logger.debug("Interrupted during while sleeping.");
				}
			} else {
				break;
			}
	
		}

		initGPRS();

		// If this fails, linkWatcher still refers to the stopped watcher, so manage finds the link
		// down on its next check and tries again.
		try {
			linkWatcher = new LinkWatcher(pingListener,
					pingDestination, this);
		} catch (IOException e) {
			logger.warn("Temporarily unable to bring up GRPS connection.");
		}
	}

	/**
	 * A connection is opened and closed for each datagram; a failed send clears working and raises
	 * serviceInterruptionEvent.
	 */
	public void sendUDP(int num_bytes, byte[] bytes, String address) {

		DatagramConnection dc = null;

		logger.debug("sendUDP: " + num_bytes + " bytes to " + address);
		logger.debug("sendUDP: data == " + Twiddling.bytesToHexStringBE(bytes));

		try {

			dc = (DatagramConnection) Connector.open(address);

			Datagram datagram = dc.newDatagram(bytes, num_bytes);

			dc.send(datagram);						

			working = true;
			
			logger.debug("sendUDP: sent datagram");

		} catch (IOException e) {
			logger.warn("sendUDP: failed to send datagram");
			working = false;
			serviceInterruptionEvent = true;
		} finally {
			if (dc != null) {
				try {
					dc.close();
				} catch (IOException e) {				
					e.printStackTrace();
				}
			}
		}

	}

	public boolean isWorking() {
		return working;
	}
	
	public boolean goodQualityLink() {
		
		if(linkWatcher == null) {
			return false;
		}
		
		boolean g = linkWatcher.goodQualityLink();
		logger.debug("goodQualityLink: " + g);
		
		// A link counts as good only if the watcher says so and the last send or bearer change
		// left working set.
		return g && working; 
	}

	public void stateChanged(int state) {

		synchronized (this) {
			bearerState = state;

			working = (bearerState == BearerControl.BEARER_STATE_UP);
			logger.warn("Bearer changed to state: " + getBearerStateDescription());
			
			// CONNECTING is not treated as an interruption, so only DOWN, CLOSING, LIMITED_UP or
			// an unknown state raise the flag.
			if((bearerState != BearerControl.BEARER_STATE_UP) && (bearerState != BearerControl.BEARER_STATE_CONNECTING)) {
				serviceInterruptionEvent = true;
			}
		}

	}

	public void setBearerStateToUp() {
		synchronized (this) {
			bearerState = BearerControl.BEARER_STATE_UP;
		}
	}

	public int getBearerState() {
		return bearerState;
	}

	public String getBearerStateDescription() {

		switch (bearerState) {
            case BearerControl.BEARER_STATE_DOWN:
				return "BEARER_STATE_DOWN ";
            case BearerControl.BEARER_STATE_CONNECTING:
				return "BEARER_STATE_CONNECTING ";
            case BearerControl.BEARER_STATE_UP:
				return "BEARER_STATE_UP";
            case BearerControl.BEARER_STATE_CLOSING:
				return "BEARER_STATE_CLOSING";
            case BearerControl.BEARER_STATE_LIMITED_UP:
				return "BEARER_STATE_LIMITED_UP ";
		}		
		
		return "Unknown bearerState code of " + bearerState;

	}

	public boolean getServiceInterruptionEvent() {
			
		return serviceInterruptionEvent;
		
	}

	public void clearServiceInterruptionEvent() {
		
		serviceInterruptionEvent = false;
		
	}
	

	public void registerGPIOManager(GPIOManager gpioManager) {
		this.gpio_manager = gpioManager;
	}
	
	/**
	 * Returns an empty string until the first LinkWatcher has been created.
	 */
	public String getLastKnownAddress() {
		if(linkWatcher == null) {
			return "";
		}
		return linkWatcher.getLastKnownAddress();
	}


}
