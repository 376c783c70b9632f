package com.tortafen.protocol;

import com.siemens.icm.io.file.FileConnection;
import com.tortafen.bit.Twiddling;
import com.tortafen.logging.Logger;
import com.tortafen.xt65.manager.ClockManager;
import com.tortafen.xt65.manager.GPSManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.io.Connector;

/**
 * Collects the per-epoch NAV messages. Once all five share one iTOW, it pushes one AVLMessage15
 * status report to the layer below.
 */
public class UBLOXProtocolL2
extends DefaultPushProtocolLayer
{
  // Class Attributes
  static final Logger logger = Logger.getLogger();
  static final String LEAP_SECONDS_FILE = "file:///0:/xt65.leap";
  static final int BUF_SIZE = 255;

  
  // Class Attributes
  // UBlox Messages
  UBLOXMessageNAVPOSLLH position    = null;
  UBLOXMessageNAVSTATUS status      = null;
  UBLOXMessageNAVTIMEGPS time       = null;
  UBLOXMessageNAVVELNED velocity    = null;
  UBLOXMessageNAVDOP dop            = null;
  UBLOXMessageMONHW monitor         = null;
  UBLOXMessageNAVSVINFO svinfo      = null;

  // Other
  private ClockManager clockManager  = null;

  // holds the last fix to retain it on loss.
  Fix lastFix   = null;
  
  // Time reported in the last status message; falls back to the
  // clock manager when the GPS time is not available.
  int unrealTime = 0;
  
  // We use this to avoid having to go to flash constantly
  // for a piece of data that changes very slowly.
  // this value gets initialized from flash in the constructor
  private byte leapSeconds = 10;

  /**
   * Reads the last known leap seconds from flash.
   * 
   * TODO: Make it default to a VERY recent value.
   */
  private void init() {
    FileConnection fc = null;
    InputStream fis = null;
    try {
      fc = (FileConnection) Connector.open(LEAP_SECONDS_FILE);
      fis = fc.openInputStream();
      byte[] buf = new byte[BUF_SIZE];
      // A single read of up to BUF_SIZE bytes. The file is expected to hold only a short decimal
      // number, as written by processLeapSeconds.
      int strLen = fis.read(buf);
      fis.close();
      // Only the bytes actually read are copied, so the parsed string carries no trailing zero
      // bytes from the buffer. An empty file (-1) gives an empty string.
      byte[] trueBuf = new byte[Math.max(strLen, 0)];
      System.arraycopy(buf, 0, trueBuf, 0, trueBuf.length);
      String leapSecondsStr = new String(trueBuf);
      leapSeconds = (byte) Integer.parseInt(leapSecondsStr.trim());
      logger.debug("Read leap seconds: " + leapSeconds);
    } catch (IOException e) { } // a file that cannot be opened is reported below
    catch (NumberFormatException e) { } // no number in the file: the default stays
    // Reached even after a caught exception. A missing file keeps the default; a handle that is
    // null, or a file that is unreadable or closed, goes to logger.exit.
    if (fc == null || (fc.exists() && (!fc.canRead() || !fc.isOpen()))) {
      logger.exit("Error opening " + LEAP_SECONDS_FILE );
    }
    try { fc.close(); } catch (IOException e) { }
  }
  
  /*
   * Construct a GPS protocol layer with a clock manager to keep
   * track of the time.
   */
  public UBLOXProtocolL2(ClockManager clockManager) {
    this.clockManager = clockManager;
    init();
  }
  
  /*
   * Construct a GPS protocol layer with a clock manager to 
   * update the clock as well as the final layer in a UBlox 
   * GPS sink protocol.
   */
  public UBLOXProtocolL2(ClockManager clockManager,
                         SinkProtocolLayer sink)
  {
    super(sink);
    this.clockManager = clockManager;
    init();
  }

  // sloppy multiple inheritance, this should really be a SinkProtocolLayer
  // closely examine defaultPushProtocolLayer to see if insertData(...) belongs
  // there.
  public void insertData(int length, byte[] data) {
    // Only echoes the bytes to standard output. Nothing is passed to another layer.
    System.out.print("UBLOXProtocolL2 says: ");
    for (int i = 0; i < data.length; i++)
      System.out.print( (char) data[i]);
    System.out.println();
  }
  
  /**
   * True only when all five per-epoch messages are held and carry the same iTOW, so a report never
   * mixes data from different epochs.
   */
  boolean fullHouse() {
    if (position != null && status  != null && 
        time     != null && velocity!= null && dop != null) {
      // WARNING : We require that all the times be identical
      return 
        position.iTOW == status.iTOW  &&
        status.iTOW   == time.iTOW    &&
        time.iTOW     == velocity.iTOW&&
        velocity.iTOW == dop.iTOW;
    } else return false;
  }

/*
  MON-HW: the antenna status is added to the GPS health byte.
  aStatus: 0=Init, 1=DontKnow, 2=OK, 3=Short, 4=Open
 */
  public void insertMessage(Message m) {
    if (m.className().equals("UBLOXMessageNAVPOSLLH")) {
      position = (UBLOXMessageNAVPOSLLH) m;}
    else if (m.className().equals("UBLOXMessageNAVSTATUS")) {
      status = (UBLOXMessageNAVSTATUS) m;}
    else if (m.className().equals("UBLOXMessageNAVTIMEGPS")) {
      time = (UBLOXMessageNAVTIMEGPS) m;
      // Runs before time_t() so that time.leapS already holds the stored value when the receiver's
      // own is not flagged valid.
      processLeapSeconds();
      try {
        clockManager.setGPSTime(time.time_t());
      } catch (UBLOXInvalidGPSTimeException e) {
        logger.warn("GPS time not yet good.");
      }
    }
    else if (m.className().equals("UBLOXMessageNAVVELNED")) {
      velocity = (UBLOXMessageNAVVELNED) m;}
    else if (m.className().equals("UBLOXMessageNAVDOP")) {
      dop = (UBLOXMessageNAVDOP) m;}
    else {
      logger.debug("UBLOXProtocolL2 received a "+ m.className());
      if (m.className().equals("UBLOXMessageMONHW")) {
        monitor = (UBLOXMessageMONHW) m;
        logger.debug("monitor == " + monitor);
      } else if (m.className().equals("UBLOXMessageCFGANT")) {
        logger.debug("cfgant == " + m);
      } else if (m.className().equals("UBLOXMessageNAVSVINFO")) {
        svinfo = (UBLOXMessageNAVSVINFO) m;
      } else {
        logger.warn("Unexpected message of type: " + m.className());
      }
    }
    // The five per-epoch messages are cleared, so the next report needs a fresh matching set.
    // monitor and svinfo are kept and reused by later reports.
    if(fullHouse()) {
      send();   
      position = null;
      status = null;
      time = null;
      velocity = null;
      dop = null;
    }
  }
  
  /**
   * Updates the RAM value and the value in flash
   * of the leap seconds if needed.
   */
  private void processLeapSeconds() {
    // 0x07 has one more flag bit set than 0x03. Only with 0x07 is the receiver's leapS taken as
    // current. Any other pattern leaves leapS as received.
    if (time.valid == 0x03) {
      time.leapS = leapSeconds;
      logger.debug("Using default leap seconds: " + time.leapS);
    } else if (time.valid == 0x07) {
      logger.debug("Using up-to-date leap seconds: " + time.leapS);
      // update the location on the flash
      if (leapSeconds != time.leapS) {
        logger.debug("Writing up-to-date leap seconds: " + time.leapS);
        leapSeconds = time.leapS;
        FileConnection fc = null;
        PrintStream fos = null;
        try {
          fc = (FileConnection) Connector.open(LEAP_SECONDS_FILE);
          // On a first start the file may never have been written.
          if (!fc.exists()) fc.create();
          fos = new PrintStream(fc.openOutputStream());
          // Stored as decimal text to match Integer.parseInt in init.
          fos.print("" + leapSeconds);
          fos.close();
          logger.debug("Wrote leap seconds: " + leapSeconds);
        } catch (IOException e) { } // a file that cannot be opened is reported below
        if (fc == null || !fc.exists() || !fc.canWrite() || !fc.isOpen()) {
          logger.exit("Error opening " + LEAP_SECONDS_FILE );
        }
        try { fc.close(); } catch (IOException e) { }
      }
    } else {
      logger.debug("Invalid time.valid: " + time.valid);
    }
  }
  
  // Sends the fix and all other information to the layer below
  void send() {
    // lastFix lives across calls. Without a usable fix, the previous position, speed and tof are
    // sent again.
    if (lastFix == null)
      lastFix = new Fix();

    // only update the fix for 2D, 3D or static fixes.
    if (status.gpsFix == UBLOXMessageNAVSTATUS.FIX_2D || status.gpsFix == UBLOXMessageNAVSTATUS.FIX_3D
        || status.gpsFix == UBLOXMessageNAVSTATUS.FIX_PLUS_DEAD_RECKONING) {
      try {
        lastFix.tof = time.time_t();
      } catch (UBLOXInvalidGPSTimeException e) {
        // A fix without good GPS time takes the clock manager's time, as the report's time does
        // below, so the new position does not carry the previous fix's time.
        lastFix.tof = clockManager.getTime();
        logger.debug("Unable to get good time despite fix.  Unforseen.");
        logger.debug("NAVTIMEGPS valid != 7: valid == " + time.valid);
      }
      lastFix.lat = (float) position.getLatitude();
      lastFix.lng = (float) position.getLongitude();
      lastFix.alt = (float) position.getAltitude();
      lastFix.speed   =  velocity.getSpeed();
      lastFix.heading =  velocity.getHeading();
      lastFix.pdop    = (float) dop.getPDop();
    }
    // Health byte values
    byte health = AVLMessage14.NO_USABLE_SATELLITES;
    if (status.gpsFix == UBLOXMessageNAVSTATUS.FIX_2D) health = AVLMessage14.ONLY_THREE_USABLE_SATELLITES;
    if (status.gpsFix == UBLOXMessageNAVSTATUS.FIX_3D || status.gpsFix == UBLOXMessageNAVSTATUS.FIX_PLUS_DEAD_RECKONING)
      health = AVLMessage14.DOING_POSITION_FIXES;
    // GPS_LOST_ANT
    if (monitor != null && monitor.aStatus != UBLOXMessageMONHW.ANTENNA_OK)
      health = Twiddling.unsignedIntToByte(Twiddling.byteToUnsignedInt(health) | 0x80);

    String monitorStatus = "UNKNOWN";
    if (monitor != null)
      switch(monitor.aStatus) {
      case UBLOXMessageMONHW.ANTENNA_INIT:      monitorStatus = "INIT";      break;
      case UBLOXMessageMONHW.ANTENNA_DONT_KNOW: monitorStatus = "DONTKNOW";  break;
      case UBLOXMessageMONHW.ANTENNA_OK:        monitorStatus = "OK";        break;
      case UBLOXMessageMONHW.ANTENNA_SHORT:     monitorStatus = "SHORT";     break;
      case UBLOXMessageMONHW.ANTENNA_OPEN:      monitorStatus = "OPEN";      break;
      default: monitorStatus = "ERROR";    break;
      }
    int temperature = 0;
    int geofenceStatus = 0;

    try {
      unrealTime = time.time_t();
    } catch (UBLOXInvalidGPSTimeException e) {
      logger.debug("Unable to get time, setting health to NO_GPS_TIME.");
      // Replaces the whole health byte, including any antenna bit set above.
      health = AVLMessage14.NO_GPS_TIME;
      unrealTime = clockManager.getTime();
    }
    // Event 0x1f. Inputs, counters, analog values, temperature and geofence are not sourced here
    // and are sent as zero.
    AVLMessage15 avl = new AVLMessage15(
        (short) 0x1f,                  // event
        (short) 0, //tofReference ,      // reference event number status report
        unrealTime,                     // tofTime.  WARNING: This can cause the clock to "move backwards"
        lastFix.tof,                  // tofGPS
        lastFix.lat,                  // lat
        lastFix.lng,                  // lng
        lastFix.alt,                  // alt
        lastFix.speed,                // speed
        lastFix.heading,              // heading
        lastFix.pdop,                 // pdop
        health,                       // health
        (byte) temperature,            // temperature
        (byte) geofenceStatus,         // geofenceStatus
        (short) 0, //inputBits,           // inputBits
        (short) 0, //outputBits,          // outputBits
        0, //analog0,             // analog 0
        0, //analog1,             // analog 1
        0L, //inputCounterA,       // counter a
        0L, //inputCounterB,       // counter b
        (short) 0, //inputCounterC,       // counter c
        0L,//DTC10,               // DTC10
        monitorStatus,                     // a status
        this.svinfo);     // add in the svinfo message
    send(avl);
  }
  
  private AVLMessage15 lastAVL = null;
  private GPSManager gpsManager;
  
}
