package com.tortafen.xt65.manager;

import com.tortafen.logging.Logger;
import com.tortafen.protocol.AVLMessage3F;
import com.tortafen.protocol.MalformedPacketException;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;

/**
 * Monitors GPRS link based on AVL3F pings.
 *
 * Goodwill is lowered for every ping sent and raised to its maximum
 * whenever a ping reply is received; the link is considered up while
 * goodwill stays above zero.
 */
public class LinkWatcher {
	final Logger logger = Logger.getLogger();
	
	/* Amount of pings after which we consider the link lost. */
	final static int MAX_GOODWILL = 7;
	/**
	 * Starts below MAX_GOODWILL: with 60 s pings and no replies, the link reads as down after 5
	 * pings, about five minutes.
	 */
	final static int INITIAL_GOODWILL = 5;
	
	/* Interval in msec between pings. */
	public final static int PING_INTERVAL = 60 * 1000;
	final private static long MS_IN_SECOND = 1000;
	
	final private String goodwillSync = "GOODWILL_SYNC";
	/**
	 * Above zero means the link is up; 4 or more also counts as good quality.
	 */
	int goodwill = INITIAL_GOODWILL;
	
	final private String seqSync = "SEQ_SYNC";
	/**
	 * Incremented once per ping; as a short it wraps from 32767 to -32768.
	 */
	short seq = 0;
	
	GPRSManager gprsManager;
	String connection;
	String destination;
	
	PingSender pingSender = null;
	ReplyWatcher replyWatcher = null;
	
	/* UDP connection used for sending pings and receiving replies. */
	UDPDatagramConnection conn = null;
	
	/**
	 * Order matters: PingSender is joined before conn is closed, so its last send uses an open
	 * connection, and ReplyWatcher is joined only after the close unblocks its receive.
	 */
	public void stop(){
		
		if(pingSender != null){
			pingSender.askToStop();
			pingSender.interrupt();
		}
		
		if(replyWatcher != null){
			replyWatcher.askToStop();
			replyWatcher.interrupt();
		}
		
		try{
			pingSender.interrupt();
			pingSender.join();

			//this leads to an IOException on replyWatcher.conn.receive(), permitting it to be stopped
			if(conn != null){
				conn.close();
			}			
			
			replyWatcher.interrupt();
			replyWatcher.join();
		} catch (InterruptedException e){
			logger.debug("InterruptedException caught durning stop().");
		} catch (IOException e){
			logger.debug("IOException caught durning stop().");
		}
		logger.debug("LinkWatcher::stop() finished.");
	}
	
	/**
	 * Starts LinkWatcher thread.
	 */
	public LinkWatcher(String connection_, String destination_, GPRSManager gprsManager_) throws IOException {
		connection = connection_;
		destination = destination_;
		gprsManager = gprsManager_;
		
		pingSender = new PingSender();
		replyWatcher = new ReplyWatcher(); 
		
		while (conn == null) {
			try {
				conn = (UDPDatagramConnection) Connector.open(connection);
				// Set only here, so it is the address at connection time.
				lastKnownAddress = conn.getLocalAddress();				
			} catch (IOException e) {
				try {
					Thread.sleep(MS_IN_SECOND);
				} catch (InterruptedException e2) {	}
				throw new IOException("Temporarily unable to bring up GRPS connection.");
			}
		}
		
		pingSender.start();
		replyWatcher.start();
	}
	
	public boolean linkIsUp() {
		logger.debug("LinkWatcher::goodwill == " + goodwill + ", " + "linkState == " + gprsManager.getBearerStateDescription());
		return (goodwill > 0);
	}
	
	/**
	 * Periodically sends AVL3F pings, lowering goodwill for each one sent.
	 */
	class PingSender extends Thread {
		private boolean askedToStop = false;
		
		public void askToStop(){
			askedToStop = true;
		}
		
		public void run(){
			manage();
		}
		
		public void manage(){
			while(askedToStop != true){
				try {
					// Sleeps before sending, so the first ping goes out one interval after start;
					// an interrupt cuts the sleep short but a ping is still sent.
					sleep(PING_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				Datagram datagram = null;
				AVLMessage3F avlPacket = null;
				
				synchronized(seqSync){
					avlPacket = new AVLMessage3F(AVLMessage3F.PING, seq++);
				}
				
				synchronized(goodwillSync) {
					//Note: no point in checking here because that check wouldn't be atomic.
					goodwill--;
				}
				
				try {
					datagram = conn.newDatagram(avlPacket.serialise(), AVLMessage3F.LENGTH, destination);
					conn.send(datagram);
				} catch (IOException e) {
					logger.debug("IOException thrown while sending ping.");
				}
			}
			logger.warn("PingSender stopped.");
		}
	}
	
	class ReplyWatcher extends Thread {
		final static int BUF_SIZE = 1024;
		byte[] buf = new byte[BUF_SIZE];
		private boolean askedToStop = false;
		public boolean interrupted = false;
		
		public void askToStop(){
			askedToStop = true;
		}
		
		public void run(){
			manage();
		}
		
		public void manage(){
			Datagram datagram;
			try {
				datagram = conn.newDatagram(buf, buf.length);
				
				// Receive errors and malformed packets are only logged; the loop ends only after
				// askToStop.
				while(askedToStop != true){
					AVLMessage3F msg = null;
					
					try {
						interrupted = false;
						// Fills buf, which backs this datagram, so the parse below reads the
						// received bytes.
						conn.receive(datagram); //blocking
						
						//possibly anything could be received...
						msg = new AVLMessage3F(buf);
						
						synchronized(goodwillSync){ 
							// Any datagram that parses as AVL3F restores full goodwill, whatever
							// its sequence number; goodQualityLink then stays true for three more
							// unanswered pings (7 down to 4).
							goodwill = MAX_GOODWILL;
							logger.debug("AVL ping received.");
						}
					} catch (MalformedPacketException e) {
						logger.warn("ReplyWatcher: received malformed packet.");
					} catch (InterruptedIOException iioe){
						interrupted = true;
						logger.warn("ReplyWatcher: interrupted.");
					} catch (IOException e) {
						logger.warn("ReplyWatcher: error receiving packet.");
					}
				}
				logger.warn("ReplyWatcher stopped.");
			} catch (IOException e) {
				// The loop is never entered, so goodwill is never restored from here on.
				logger.warn("ReplyWatcher: error creating datagram.");
			}
		}
	}
	
	private String lastKnownAddress = "";
	public boolean goodQualityLink() {
		return (goodwill >= 4);
	}
	
	public String getLastKnownAddress() {
		return lastKnownAddress;
	}
	
}
