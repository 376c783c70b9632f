package com.tortafen.protocol;

import com.tortafen.cli.Configuration;
import com.tortafen.cli.command.Command;
import com.tortafen.cli.command.CommandExitException;
import com.tortafen.cli.field.FieldException;
import com.tortafen.logging.Logger;
import com.tortafen.util.Debouncer;
import com.tortafen.util.DebouncerCallbackOnFalse;
import com.tortafen.util.DebouncerCallbackOnTrue;
import com.tortafen.xt65.MetaManager;
import com.tortafen.xt65.command.Halt;
import com.tortafen.xt65.geo.Haversine;
import com.tortafen.xt65.manager.ATManager;
import com.tortafen.xt65.manager.ClockManager;
import com.tortafen.xt65.manager.GPIOManager;
import com.tortafen.xt65.manager.GPRSManager;
import com.tortafen.xt65.manager.GPSManager;
import com.tortafen.xt65.manager.Manager;

/**
 * Turns each incoming AVLMessage15 into at most a few AVL reports, choosing a reason code for
 * each, and pushes them to the connected sinks. manage() also watches ignition and supply voltage
 * and halts the unit when either drops out.
 */
public class AVLProtocol extends DefaultPushProtocolLayer implements AVL, DebouncerCallbackOnFalse, DebouncerCallbackOnTrue, Manager {
    
    public static final Logger  logger      = Logger.getLogger();
    public static final MetaManager metaManager =  MetaManager.getInstance();

    public static final int IGNITION_OFF_MESSAGE_WINDOW = 3000;
    
    /**
     * Both arrays are indexed by the reason byte, so every reason passed to send() must lie in
     * 0..40.
     */
    int[]               messageCounts =         new int[41];
    int[]               messageSuccessCounts =  new int[41];

    // parameters, default values
    private int         AVL_INTERVAL =                  20;           // interval between regular updates
    private float       AVL_DISTANCE =                  100.0f;          // distance moved between distance marks
    private float       AVL_DISTANCE_DEBOUNCE =         1.0f;          // ignore measured distances less than this param
    private float       AVL_MAX_SPEED =                 26.6f;      // maximum speed before message is sent
    private int         AVL_START_STOP_TIME =           5;          // number of running serries of samples before moving beccomes true
    private String      AVL_MIN_VOLTAGE_ADC =                 "";      // ADC to listen on
    private double      AVL_MIN_VOLTAGE =               10.0f;          // minimum voltage
    private int         AVL_LOOP_DELAY =                100;          // mS, time between calls in manage
    private double      AVL_MAX_G =                     0.1;          // maximum instantaneous acceleration
    
    
    static final int IGNITION_OFF_DELAY =               5; // max seconds between ignition switched off and shutdown
    
    
    ClockManager clockManager;
    GPRSManager gprsManager;
    GPSManager gpsManager;
    GPIOManager gpioManager;
    ATManager atManager;
    
    boolean avlLedState = false;
    int state;
    public static final int WAITING_FOR_MANAGERS =        0;
    public static final int WAITING_FOR_TIME =            1;
    public static final int RUNNING =                     2;
    
    public static final String stateNames[] = { "WAITING_FOR_MANAGERS", "WAITING_FOR_TIME", "RUNNING" };
    
    Debouncer moving;
    
    boolean speeding =              false;
    boolean gpsWorking =            false; 
    boolean antennaWorking =        true;
    /**
     * Built in init() with the loop delay in force: 5 / (100 / 1000.0) = 50 consecutive samples at
     * the default 100 ms.
     */
    Debouncer ignitionOn;
    Debouncer powerGood;
    boolean sentFirstMessage =      false;
    boolean sentFirstFix =          false;
    short sequenceNumber =          0;
    double distanceSinceLastUpdate = 0.0;
    int odometer = 0;
    
    /**
     * Zeroed starting messages give g(), updateDistance() and the interval check a previous
     * message to compare against on the very first input.
     */
    AVLMessage15 lastMessageInput = new AVLMessage15((short)0);
    AVLMessage15 lastMessageSent = new AVLMessage15((short)0);
    
    AVLMessage15 currentAVLMessage15;

    private void init() {
        state = WAITING_FOR_MANAGERS;
        
        // Built here rather than at the field so they pick up AVL_START_STOP_TIME and
        // AVL_LOOP_DELAY after the constructor has assigned them.
        moving = new Debouncer(AVL_START_STOP_TIME,false);
        ignitionOn = new Debouncer((int)(IGNITION_OFF_DELAY/(AVL_LOOP_DELAY/1000.0)),true);
        powerGood  = new Debouncer((int)(IGNITION_OFF_DELAY/(AVL_LOOP_DELAY/1000.0)),true);
        this.moving.addOnFalseCallback(this);
        this.moving.addOnTrueCallback(this);
        // Only the false callbacks are registered for ignition and power. debouncerCallbackOnTrue
        // asserts that its caller is the moving debouncer.
        this.ignitionOn.addOnFalseCallback(this);
        this.powerGood.addOnFalseCallback(this);
    }
    public AVLProtocol() {
        super();
        init();
    }
    public AVLProtocol(SinkProtocolLayer sink) {
        super(sink);
        init();
    }
    public AVLProtocol(SinkProtocolLayer sink,  // connection to link layer
            int AVL_INTERVAL,                   // message transmittion interval
            float AVL_DISTANCE,                 // distance required to trigger message
            float AVL_DISTANCE_DEBOUNCE,
            float AVL_MAX_SPEED,                // speed at which a message is sent
            int AVL_START_STOP_TIME,
            double AVL_MIN_VOLTAGE,
            String AVL_MIN_VOLTAGE_ADC,
            int AVL_LOOP_DELAY,
            double AVL_MAX_G) {
        super(sink);
        this.AVL_INTERVAL =             AVL_INTERVAL;
        this.AVL_DISTANCE =             AVL_DISTANCE;
        this.AVL_DISTANCE_DEBOUNCE =    AVL_DISTANCE_DEBOUNCE;
        this.AVL_MAX_SPEED =            AVL_MAX_SPEED;
        this.AVL_START_STOP_TIME =      AVL_START_STOP_TIME;
        this.AVL_MIN_VOLTAGE =          AVL_MIN_VOLTAGE;
        this.AVL_MIN_VOLTAGE_ADC =      AVL_MIN_VOLTAGE_ADC;
        this.AVL_LOOP_DELAY =           AVL_LOOP_DELAY;
        this.AVL_MAX_G =                AVL_MAX_G;
        init();
    }
    
    /**
     * stateNames is indexed by state, so state must be one of the three constants.
     */
    void setState(int state) {
        this.state = state;
        
        logger.debug("State changed to " + stateNames[this.state]);
    }
    
    public void insertMessage(Message message) {
        switch(this.state) {
            case WAITING_FOR_MANAGERS:
                logger.exit("Programmer Error: GPS and GPRS managers must be obtained.");
                break;
            // Falls through on purpose: the first message after the managers are registered
            // switches to RUNNING and is processed at once.
            case WAITING_FOR_TIME:
                this.setState(RUNNING);
            case RUNNING:
                // Dispatch goes by the className() string, so every Message subclass must override
                // it with its exact name.
                if(message.className().equals("AVLMessage15")) {
                    // message is a local AVLMessage15, to be inserted here
                    this.currentAVLMessage15 = (AVLMessage15) message;
                    this.processAVLMessage15();
                    // Set only after processing, so that g() and updateDistance() compare the new
                    // message with the one before it.
                    this.lastMessageInput = (AVLMessage15) message;
                } else if(message.className().equals("GPIOMessage")) {
                    processGPIOMessage((GPIOMessage)message);
                } else {
                    logger.exit("Programmer Error: unexpected message  type: " + message.className());
                }
                break;
            default:
                logger.exit("Programmer Error: Unknown state: " + this.state +  ".");
        }
    }

    private void processGPIOMessage(GPIOMessage message) {
        // Reports the latest position with reason 20, but the inputs byte is taken from the GPIO
        // event.
        this.send(this.lastMessageInput, AVL_REASON_INPUT_CHANGE, message);
        this.lastMessageSent = this.lastMessageInput;
    }

    /**
     * The checks run in priority order, and most return after their send. Only reasons 21, 35 and
     * 40 let the same message carry on to a later check.
     */
    private void processAVLMessage15() {
        Configuration config = metaManager.getConfiguration();
        // Stays 0 if AVL_15_ID_CUSTOM cannot be read.
        int customId = 0;
        
        try {
            customId = config.getField("AVL_15_ID_CUSTOM").toInt();
        } catch (FieldException e) {
            logger.warn("Exception: " + e);
        }
        
        // calculate distance
        updateDistance();
        
        currentAVLMessage15.setAnalogue0(this.gpioManager.getAdc0());
        currentAVLMessage15.setAnalogue1(this.gpioManager.getAdc1());
        // updateDistance() ran above, so this odometer value already includes the leg from the
        // previous input.
        currentAVLMessage15.setOdometer(odometer);
        currentAVLMessage15.setIPv4(0);
        currentAVLMessage15.setIMEI(gprsManager.getIMEI());
        currentAVLMessage15.setIMSI(gprsManager.getIMSI());
        currentAVLMessage15.setPin(Short.parseShort("0"));
        currentAVLMessage15.setCustom(customId);
        
        // update debounced booleans
        if(currentAVLMessage15.speed < this.AVL_DISTANCE_DEBOUNCE)
            this.moving.dec();
        else
            this.moving.inc();
        
        // send if this is the first avlMessage sent since power on
        if(!this.sentFirstMessage) {
            // Until the first send succeeds, every message retries reason 21 and no other check is
            // reached.
            if(!this.send(currentAVLMessage15, AVL_REASON_POWER_ON_IGN)) {
                return;
            }
            logger.prod("GPRS WORKING");
            this.sentFirstMessage = true;
        }
        
        // send if the service was interrupted in the meantime
        if(this.gprsManager.getServiceInterruptionEvent()) {
            // attempt to send, and clear the service interruption event only if we manage to send it.
            if(this.send(currentAVLMessage15, AVL_REASON_NETWORK_COVERAGE_RESTORED))
                this.gprsManager.clearServiceInterruptionEvent();
            // Returns whether or not the send worked. While the event stays set, each message
            // retries reason 18 and nothing else.
            return;
        }
        
        // send if the antenna was disconnected or reconnected in the meantime
        if(currentAVLMessage15.health < 0 && this.antennaWorking) {
            this.send(currentAVLMessage15, AVL_REASON_ANTENNA_FAULT);
            // The flag flips even if the send fails, so a failed antenna report is not repeated.
            this.antennaWorking = false;
            return;
        } else if(currentAVLMessage15.health >= 0 && !this.antennaWorking) {
            this.send(currentAVLMessage15, AVL_REASON_ANTENNA_FAULT_CLEARED);
            this.antennaWorking = true;
            return;
        }
        
        // send if acceleration is greater than maximum
        if(g() > this.AVL_MAX_G) {
            // No return here, so the same message may go out again below for another reason.
            this.send(currentAVLMessage15, AVL_REASON_MAX_G_EXCEEDED);
        }
        
        // send if it is time for a regular update
        if(this.lastMessageSent != null && currentAVLMessage15.tom - this.lastMessageSent.tom > this.AVL_INTERVAL) {
            logger.debug("message.tom: " + currentAVLMessage15.tom + ", " +
                    "lastMessageSent.tom: " + this.lastMessageSent.tom + ", " +
                    "TIMED_MESSAGE_INTERVAL: " + this.AVL_INTERVAL);
            send(currentAVLMessage15, AVL_REASON_TIME);
            return;
        }
        
        
        // send if a fix was obtained in the meantime
        if(!this.sentFirstFix) {
            // Health 0 or 11 counts as a fix. Until the first fix, the speed, distance and LED
            // steps below never run.
            if(currentAVLMessage15.health != AVLMessage14.DOING_POSITION_FIXES && currentAVLMessage15.health != AVLMessage14.ONLY_THREE_USABLE_SATELLITES) {
                // we don't have a fix, can't do much until we get it
                return;
            } else {
                // we have a first fix, send the log message
                if(!send(currentAVLMessage15, AVL_REASON_FIRST_FIX)) {
                    logger.warn("Unable to send FIRST FIX.");
                    return;
                }
                logger.prod("GPS WORKING");
                this.sentFirstFix = true;
                this.gpsWorking = true;
                return;
            }
        } else {
            // send if there was a GPS failure in the meantime
            if(currentAVLMessage15.health == AVLMessage14.NO_USABLE_SATELLITES && this.gpsWorking) {
                // if we get here the gps module which used
                // to function properly has stopped returning valid
                // messages, so we send a message indicating this.
                this.send(currentAVLMessage15, AVL_REASON_GPS_COVERAGE_LOST);
                // Cleared even if the send fails, so a lost failure report is not retried.
                this.gpsWorking = false;
                return;
            } else if (currentAVLMessage15.health != AVLMessage14.NO_USABLE_SATELLITES && !this.gpsWorking) {
                send(currentAVLMessage15, AVL_REASON_GPS_COVERAGE_RESTORED);
                this.gpsWorking = true;
                return;
            }
        }
        
        // send if speed is greater than max
        if(currentAVLMessage15.speed > this.AVL_MAX_SPEED && !speeding) {
            // speeding is set only on success, so a failed overspeed report is tried again on the
            // next message.
            if(this.send(currentAVLMessage15, AVL_REASON_MAX_SPEED_EXCEEDED))
                speeding = true;
        }
        // otherwise, ensure the speed flag is reset
        if(currentAVLMessage15.speed < this.AVL_MAX_SPEED && speeding) {
            speeding = false;
        }
        // send if the distance since the last sent message is too great
        if(this.distanceSinceLastUpdate > this.AVL_DISTANCE) {
            this.send(currentAVLMessage15, AVL_REASON_DISTANCE);
            return;
        }
        
        // if this point has been reached without sending a message,
        // it must be time to clear the AVLLED
        if(this.gpioManager != null) {
            // Reached only when nothing above returned, so the LED lit by a send stays on until a
            // quiet message arrives.
            this.gpioManager.clearAVLLED();
        }
    }

    /**
     * return an estimate of instantaneous acceleration using
     * the last two messages.
     * 
     * @return estimated acceleration
     */
    private double g() {
        // d is the sum of the two speeds. r is half the heading change in radians. Example: speeds
        // 10 and 10, turning 90°: 20 × (π/4) / 9.8 ≈ 1.60.
        float d = currentAVLMessage15.speed+lastMessageInput.speed;
        if(d < this.AVL_DISTANCE_DEBOUNCE)
            return 0.0;
        float deltaHeading = Math.abs(currentAVLMessage15.heading-lastMessageInput.heading);
        // Example: headings 350 and 10 give 340, which becomes 20.
        if(deltaHeading >= 180.0f)
            deltaHeading = 360.0f - deltaHeading; // take the smaller angle between the headings
        double r = (deltaHeading*Math.PI)/360;
        return (d*r)/9.8;
    }

    private void updateDistance() {
        logger.assert_true(lastMessageSent != null, "Programmer Fault: lastMessageSent should be non-null at this point.");
        // Measured from the previous input, not from the last sent message. Steps below
        // AVL_DISTANCE_DEBOUNCE are dropped, and so is a step from (0,0), the position of the
        // zeroed starting message and of every input before the first fix.
        if(lastMessageInput.lat == 0 && lastMessageInput.lng == 0) {
            return;
        }
        double distance = Haversine.haversine(lastMessageInput.lat, lastMessageInput.lng, currentAVLMessage15.lat, currentAVLMessage15.lng);
        if(distance < this.AVL_DISTANCE_DEBOUNCE) {
            return;
        }
        distanceSinceLastUpdate += distance;
        // odometer is an int, so the compound assignment truncates after each step: 5 + 2.7 stores
        // 7.
        odometer += distance;
    }

    
    private boolean send(AVLMessage15 m, byte reason) {
        return this.send(m, reason, null);
    }
    
    boolean haveWarnedAboutLinkQuality = false;
    /**
     * A poor link returns false before a sequence number is used. The warning is logged once for
     * each unbroken stretch of poor link.
     */
    private boolean send(AVLMessage15 m, byte reason, GPIOMessage gpioMessage) {
        Configuration config = metaManager.getConfiguration();

        if(!gprsManager.goodQualityLink()) {
            if(!haveWarnedAboutLinkQuality) {
                logger.warn("Not sending message, due to lack of quality link.");
            }
            haveWarnedAboutLinkQuality = true;
            return false;
        } else {
            haveWarnedAboutLinkQuality = false;
        }
        
        // short sequence number: after 32767 it wraps to -32768.
        m.setSeq(sequenceNumber++);
        m.setReason(reason);
        if(gpioMessage != null) { // use the gpio message with the events that occured if supplied.
            m.inputs = gpioMessage.getPinsAsByte();
        } else { // otherwise use the current state of inputs
            m.inputs = this.gpioManager.getPinsAsByte();
        }
        
        logger.info("Attempting to send AVL - reason: " + AVL_REASON_NAMES[reason]);
        
        // select the message version based on config setting
        try {
            boolean sent = false;
            // AVL_VERSION is re-read on every send. Version 14 always writes 40 bytes. Any value
            // other than 14 or 15 writes nothing, and the send fails.
            if(config.getField("AVL_VERSION").toInt() == 14) {
                logger.info("AVLMessage14: " + m.toString14());
                this.send(AVLMessage14.LENGTH, m.serialise14());
                sent = true;
            }

            if(config.getField("AVL_VERSION").toInt() == 15) {
                String s = config.getField("AVL_15_ID_TYPE").toString().toLowerCase();

                if(s.equals("imei")) 
                    m.setIdTypes(AVLMessage15.ID_IMEI_MASK);
                if(s.equals("imsi")) 
                    m.setIdTypes(AVLMessage15.ID_IMSI_MASK);
                // Any other AVL_15_ID_TYPE leaves the id types unchanged.
                if(s.equals("custom")) 
                    m.setIdTypes(AVLMessage15.ID_CUSTOM_MASK); 
   
                logger.info("AVLMessage15: " + m.toString15());
                this.send(m.length(), m.serialise15());
                sent = true; 
            }
            if(sent == false) {
                logger.warn("Unknown AVL_VERSION: " + config.getField("AVL_VERSION").toInt());
                return false;
            }
            
        } catch(FieldException e) {
            logger.exit("Error: AVL_VERSION must be 14 or 15.");
        }

        // update count regardless of status count attempts
        messageCounts[reason] ++;
        
        // send
        if(this.gprsManager.isWorking()) {
            // record new message as last
            this.lastMessageSent = m;
            
            // reset the distance since last update
            this.distanceSinceLastUpdate = 0.0;
            
            // update counts
            messageSuccessCounts[reason] ++;
            
            // update LED
            logger.info("AVLMessage sent");
            if(this.gpioManager != null)
                this.gpioManager.setAVLLED();
            return true;
        } else {
            logger.warn("AVLMessage not sent");
            return false;
        }
    }

    /**
     * Must be called before the first insertMessage or manage(), since both use these managers.
     */
    public void registerManagers(GPRSManager gprsManager, GPSManager gpsManager, GPIOManager gpioManager, ClockManager clockManager, ATManager atManager) {
        this.gprsManager =  gprsManager;
        this.gpsManager = gpsManager;
        this.gpioManager = gpioManager;
        this.clockManager = clockManager;
        this.atManager = atManager;
        this.setState(WAITING_FOR_TIME);
    }


    // CALLBACKS
    
    /**
     * called when the debouncer switches from true to false
     * @param d the calling debouncer.
     */
    public void debouncerCallbackOnFalse(Debouncer d) {
        logger.debug("debouncerCallbackOnFalse");
        if(d == this.moving) {
            // Reason 6 when the moving debouncer falls to false. It uses the message that tipped
            // the debouncer, which insertMessage assigns before processing.
            this.send(this.currentAVLMessage15, (byte) 6);
        } else if (d == this.ignitionOn) {
            this.shutdown();
        }
        if(d == this.powerGood) {
            this.shutdown();
        }
    }
    
    /**
     * called when the debouncer switches from false to true
     * @param d the calling debouncer
     */
    public void debouncerCallbackOnTrue(Debouncer d) {
        logger.assert_true(d == this.moving, "Programmer Error: debouncer != moving");
        logger.debug("debouncerCallbackOnTrue");
        // Reason 7 when the moving debouncer rises to true.
        this.send(this.currentAVLMessage15, (byte) 7);
    }
    
    private void shutdown() {
        logger.warn("Ignition off for several seconds, shutting down now.");

        // The final report uses the last input, since shutdown can start from manage() between
        // messages.
        this.send(this.lastMessageInput, AVL_REASON_SHUTDOWN_IGN);
        
        try {
            // Gives the link IGNITION_OFF_MESSAGE_WINDOW ms to transmit reason 24 before the halt.
            // An interrupt only shortens the wait.
            Thread.sleep(IGNITION_OFF_MESSAGE_WINDOW);
        } catch (InterruptedException e) { }

        Command command = new Halt(atManager, clockManager);
        try {
            command.invoke(null, null);
        } catch (CommandExitException e) {
            logger.assert_true(false, "Programming Error: the 'halt' command should not throw an exit exception.");
        }
    }
    
    public void manage() {
        // debounce the ignition input
        if(this.gpioManager.isInputAvailable(GPIOManager.IGN_INPUT_NUM))
            if(this.gpioManager.inputSet(GPIOManager.IGN_INPUT_NUM))
                ignitionOn.inc();
            else {
                ignitionOn.dec();
                logger.warn("Ignition is off.");
            }
        
        // ensure the power is good, if not, preform a graceful shutdown
        if(AVL_MIN_VOLTAGE_ADC.equals("ADC0")) {
            // A voltage exactly at the minimum counts as good.
            if(this.gpioManager.getAdcV0() >= AVL_MIN_VOLTAGE)
                   powerGood.inc();
            if(this.gpioManager.getAdcV0() < AVL_MIN_VOLTAGE){
                   powerGood.dec();
                   logger.warn("input voltage of " + this.gpioManager.getAdcV0() + "V is below minimum of " + AVL_MIN_VOLTAGE + "V.");
                   logger.info("adc: " + gpioManager.getAdc0());
            }
        }
    }
}
