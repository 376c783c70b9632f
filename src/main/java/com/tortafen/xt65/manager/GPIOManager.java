/*
 * Drives the module's general-purpose pins and its two ADCs through AT commands sent via
 * ATManager, and pushes input changes up to the sink protocol layer. A constructor stores the
 * logical-to-physical pin mappings and inversion flags, then init configures the hardware and
 * registers this object for unsolicited AT results. ATEvent parses those results into adc0/adc1
 * and pinSet and queues a GPIOMessage for each pin change. manage, called repeatedly, sends the
 * queued messages in arrival order and, in EMC test mode, cycles the outputs. close switches the
 * ADCs off again.
 */
package com.tortafen.xt65.manager;

import com.siemens.icm.io.ATCommandFailedException;
import com.siemens.icm.io.ATCommandListener;
import com.tortafen.bit.Twiddling;
import com.tortafen.logging.Logger;
import com.tortafen.protocol.DefaultPushProtocolLayer;
import com.tortafen.protocol.GPIOMessage;
import com.tortafen.protocol.SinkProtocolLayer;
import com.tortafen.util.Split;
import com.tortafen.xt65.MetaManager;

import java.util.Vector;

public class GPIOManager extends DefaultPushProtocolLayer implements Manager, ATCommandListener {
	
	
	static final Logger logger = Logger.getLogger();
	
	MetaManager metaManager = MetaManager.getInstance();
		
	/**
	 * Physical pins are numbered 0 to 9; init scans them all, and pinSet is indexed by physical
	 * pin, not by logical input.
	 */
	static final int NUM_PINS = 10;
	static final int NUM_INPUTS = 5;
	static final int NUM_INPUTS_EXC_IGN = 4;
	static final int NUM_OUTPUTS = 4;	
	/**
	 * The logical input at index 4 travels in GPIOMessage as its own flag, which is why
	 * getPinsAsByte stops at NUM_INPUTS_EXC_IGN.
	 */
	public static final int IGN_INPUT_NUM = 4;
	static final int ADC_POLL_INTERVAL = 1000; // ms
	
	static final int OUT0 = 0;
	static final int OUT1 = 1;
	static final int OUT2 = 2;
	static final int OUT3 = 3;
	
	
	public static final int GPS_LED = OUT0;
	public static final int AVL_LED = OUT1;
	
	static final int MAX_EVENTS = 4; // Maximum number of undelivered events.
	
	/**
	 * Converts a raw ADC reading to volts, e.g. a reading of 100 gives 100 * 0.0157 = 1.57 V.
	 */
	static final double VOLTS_PER_STEP = 0.0157;  
	
	/**
	 * Index is the logical input or output number, value is the physical pin, and -1 marks it
	 * unmapped; init only touches pins that appear in these tables.
	 */
	int mapping[] = { -1, -1, -1, -1, -1 };
	int output_mapping[] = { -1, -1, -1, -1, -1 };
	boolean invert[] = { false, false, false, false, false };
	boolean output_invert[] = { false, false, false, false, false };
		
	/**
	 * Last raw level seen on each physical pin, before inversion; written by init's initial read
	 * and by each ^SCPOL URC.
	 */
	boolean pinSet[] = new boolean[NUM_PINS];
	
	short adc0 = 0, adc1 = 0;
	
	/**
	 * Queue filled by ATEvent and emptied by manage, oldest element first.
	 */
	Vector events = new Vector();
	ATManager atmanager;
	private boolean gps_led_state = false;
	
	private boolean emc_test = false;
	/**
	 * Holds the last (second mod NUM_OUTPUTS) value, so manage changes outputs only once per
	 * second.
	 */
	private long emcTestLastSecModNumOutputs = 0;
	
	/**
	 * Order matters: pin directions are set before URCs are enabled, levels are read before
	 * outputs are forced low, and the listener is added last so URCs are only handled once pinSet
	 * holds real levels.
	 */
	private void init() {
		try {
			emc_test = metaManager.getConfiguration().getField("EMC_TEST").toString().toLowerCase().equals("true");
			if(emc_test) {
				logger.info("'EMC_TEST mode' activated by configuration.");
			}
		
			atmanager.runCommand("at^spio=1");
							
			// Turn on both ADCs.
			atmanager.runCommand("at^sradc=0,1," + ADC_POLL_INTERVAL);
			atmanager.runCommand("at^sradc=1,1," + ADC_POLL_INTERVAL);
			
			// Configure input and output pins.
			for(int i = 0; i < NUM_PINS; ++i) {
				if(in(i, mapping)) {
					atmanager.runCommand("at^scpin=1," + i + ",0");									
				}
			}
			for(int i = 0; i < NUM_PINS; ++i) {
				if(in(i, output_mapping)) {
					atmanager.runCommand("at^scpin=1," + i + ",1");									
				}
			}
			
			// Make pins generate URCs.
			for(int i = 0; i < NUM_PINS; ++i) {
				if(in(i, mapping)) {
					atmanager.runCommand("at^scpol=1," + i);
				}
			}

			// Reading each input once seeds pinSet, so inputSet gives correct answers before the
			// first change URC arrives.
			for(int i = 0; i < NUM_PINS; ++i) {
				if(in(i, mapping)) {
					String response = atmanager.runCommand("at^sgio=" + i);
					
					boolean found_match = false;
					if(response.indexOf("^SGIO: 1") >= 0) {
						found_match = true;
						pinSet[i] = true;
					} else if(response.indexOf("^SGIO: 0") >= 0) {
						found_match = true;
						pinSet[i] = false;
					}
					
					// A response containing neither level means the pin state is unknown, so the
					// program is stopped through logger.exit.
					if(!found_match) {
						logger.exit("Hardware Error: SGIO, bad response:" + response);
					}
				}				
			}
			
			
			
			// Ensure that all outputs are low.
			for(int i = 0; i < NUM_OUTPUTS; ++i) {
				setOutput(i, false);
			}
			
			atmanager.addListener(this);

		} catch(IllegalStateException ise) {
			ise.printStackTrace();
			logger.exit("Hardware Fault: this should never happen.");
		} catch(IllegalArgumentException iae) {
			iae.printStackTrace();
			logger.exit("Hardware Fault: this should never happen.");
		} catch(ATCommandFailedException acfe) {
			acfe.printStackTrace();
			logger.exit("Hardware Fault: this should never happen.");
		}
		
	}

	public void pulseOutputs() throws InterruptedException {
		final int duration = 2000; // ms
		
		boolean state = false;
		
		while(state) { // We never loop in this version.
			for(int i = 0; i < NUM_OUTPUTS; ++i) {
				logger.info("setting pin " + i + " to " + state);
				setOutput(i, state);
				Thread.sleep(duration);				
			}
		
			state = !state;
		}		
	}
	
	/** Sets an output pin to the given state.
	 * @param index The index of the output, in the range 0 to 3.
	 */
	public void setOutput(int index, boolean state) {
		
		logger.assert_true(index >= 0 && index < NUM_OUTPUTS, 
				"Programming Error: setOutput index must be between 0 and " + (NUM_OUTPUTS-1) + ".");
		
		if(output_mapping[index] == -1) {
			logger.warn("Ouput " + index + " is not mapped.");
			return;
		}
		
		try {
			// The driven level is state XOR invert, e.g. state true with invert true sends ",0",
			// and state false with invert true sends ",1".
			if(state != output_invert[index]) {
				atmanager.runCommand("at^ssio=" + output_mapping[index] + ",1");
			} else {
				atmanager.runCommand("at^ssio=" + output_mapping[index] + ",0");
			}			
		} catch (IllegalStateException e) {
			logger.warn("IllegalStateException: Could not change output " + index + " to state '" + state + "'");
		} catch (IllegalArgumentException e) {
			logger.warn("IllegalArgumentException: Could not change output " + index + " to state '" + state + "'");
		} catch (ATCommandFailedException e) {
			logger.warn("ATCommandFailedException: Could not change output " + index + " to state '" + state + "'");
		}
					
	}
	
	/**
	 * Linear search of the table; since pin is never negative here, -1 (unmapped) entries can
	 * never match.
	 */
	private  boolean in(final int pin, final int map[]) {
		
		for(int j = 0; j < map.length; ++j) {
			if(map[j] == pin) {
				return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * With this constructor every mapping stays -1, so init configures no pins and each setOutput
	 * call only logs a warning.
	 */
	public GPIOManager(SinkProtocolLayer sink, ATManager atManager) {
		super(sink);
		atmanager = atManager;
		init();
	}
	
	/**
	 * A value of 1 in an invert array means inverted, anything else means not inverted; the input
	 * arrays must hold at least NUM_INPUTS entries and the output arrays at least NUM_OUTPUTS.
	 */
	public GPIOManager(SinkProtocolLayer sink, ATManager atManager, int mapping_[], int invert_[], int output_mapping_[], int output_invert_[]) {
		super(sink);
		atmanager = atManager;
		System.arraycopy(mapping_, 0, mapping, 0, NUM_INPUTS);
		System.arraycopy(output_mapping_, 0, output_mapping, 0, NUM_OUTPUTS);

		for(int i = 0; i < NUM_INPUTS; ++i) {
			invert[i] = (invert_[i] == 1);
			logger.debug("invert[i] == " + invert[i]);
		}
		for(int i = 0; i < NUM_OUTPUTS; ++i) {
			output_invert[i] = (output_invert_[i] == 1);
			logger.debug("output_invert[i] == " + output_invert[i]);
		}
				
		init();
	}

	/**
	 * Packs logical inputs 0 to 3 into the low bits, e.g. inputs 0 and 2 set gives 1 + 4 = 5.
	 */
	public byte getPinsAsByte() {
		
		int i = 0;
		
		for(int j = 0; j < GPIOManager.NUM_INPUTS_EXC_IGN; ++j) {
			if(inputSet(j)) {
				i += 1 << j;
			}
		}
		
		
		return Twiddling.unsignedIntToByte(i);
		
	}
	
	public short getAdc0() {
		return adc0;
	}
	
	public short getAdc1() {
		return adc1;
	}
	
	public double getAdcV0() {
		return adc0 * VOLTS_PER_STEP;
	}
	
	public double getAdcV1() {
		return adc1 * VOLTS_PER_STEP;
	}
		
	public boolean isInputAvailable(int p) {
		return (mapping[p] != -1);
	}
	
	/**
	 * Unmapped inputs read as false; for example an inverted input whose pin is low gives true !=
	 * false, which is true.
	 */
	public boolean inputSet(int p) {
		
		// Logical XOR on pin change and invert to get result.
		
		if(mapping[p] < 0) {
			logger.debug("Input " + p + " has not been configured.");
			return false;
		} else {
			return invert[p] != pinSet[mapping[p]];
		}
		
	}

	
	/**
	 * Returns the live array itself, so callers see later updates and any change they make alters
	 * this object's state.
	 */
	public boolean[] getPinSet() {
		return pinSet;
	}
	
	/**
	 * Each message is sent before it is removed, so elementAt(0) always refers to the oldest
	 * message still waiting.
	 */
	public void manage() {
		
		while(events.size() > 0) {
			send((GPIOMessage)events.elementAt(0));
			events.removeElementAt(0);
		}
		
		if(emc_test) {
			long now = System.currentTimeMillis()/1000;
			
			// For example at second 10, 10 % 4 is 2, so output 2 is switched on and outputs 0, 1
			// and 3 off until the value changes at second 11.
			if(now % NUM_OUTPUTS != emcTestLastSecModNumOutputs) {
				for(int i = 0; i < NUM_OUTPUTS; ++i) {
					setOutput(i, now % NUM_OUTPUTS == i);
				}
				emcTestLastSecModNumOutputs = now % NUM_OUTPUTS;
			}
		}
		
	}
	
	public void close() {
		
		// We use this to shutdown the ADCs.
		
		try {
			atmanager.runCommand("at^sradc=0,0," + ADC_POLL_INTERVAL);
			atmanager.runCommand("at^sradc=1,0," + ADC_POLL_INTERVAL);			
		} catch (ATCommandFailedException acfe) {
			acfe.printStackTrace();
		}
		
	}
	
	public boolean getPin(int pin) {
		return inputSet(pin);
	}

	public void ATEvent(String event) {
		
		if(event == null) {
			return;
		}
		
		logger.debug("ATEvent received: " + event);
		
		// The URC is expected on the second CRLF-separated line as "^SRADC: a,b,c"; the first
		// comma term picks the channel and the third holds the reading, e.g. "0,1,123" stores 123
		// in adc0.
		if(event.indexOf("^SRADC: ") >= 0) {
			String lines[] = Split.split(event, "\r\n");
			logger.debug("lines[1]: !" + lines[1] + "!");
			String fields[] = Split.split(lines[1], " ");
			if(fields.length < 2) {
				logger.debug("Malformed ^SRADC: URC, missing space.");
				return;
			}
			String nums[] = Split.split(fields[1], ",");
			if(nums.length < 3) {
				logger.debug("Malformed ^SRADC: URC, insufficient terms.");
				return;
			}
			
			logger.debug("nums: '" + nums[0] + "','" + nums[1] + "','" + nums[2] + "'.");
			
			if(nums[0].equals("0")) {
				adc0 = Short.parseShort(nums[2]);
				logger.debug("getAdcV0() == " + getAdcV0() + "V");
			}
			if(nums[0].equals("1")) {
				adc1 = Short.parseShort(nums[2]);
				logger.debug("adc1 == " + adc1);
			}
			
			
		}
		
		// For example "^SCPOL: 3,1" yields pin 3 from the text between the first space and the
		// first comma, and level 1 from the single character after the comma.
		if(event.indexOf("^SCPOL: ") >= 0) {
			int space_index = event.indexOf(' ');
			int comma_index = event.indexOf(',');
				
			logger.assert_true(space_index >= 0, "Couldn't find space in response.");
			logger.assert_true(comma_index >= 0, "Couldn't find comma in response.");
						
			int pin_num = Integer.parseInt(event.substring(space_index + 1, comma_index));
			
			int pin_val = Integer.parseInt(event.substring(comma_index + 1, comma_index + 2));
			
			switch(pin_val) {
				case 1:
					pinSet[pin_num] = true;
					break;
				case 0:
					pinSet[pin_num] = false;
					break;
				default:
					logger.assert_true(false, "Unexpected pin value of " + pin_val);
					break;
			}	
			
			// The message carries the packed inputs, the ignition input and the raw pinSet array
			// itself.
			GPIOMessage gm = new GPIOMessage(getPinsAsByte(), inputSet(IGN_INPUT_NUM), pinSet);
				
			// A new message is dropped only when more than MAX_EVENTS are already waiting, so the
			// queue can reach MAX_EVENTS + 1 entries.
			if(events.size() > MAX_EVENTS) {
				logger.warn("IOverload, throwing away input.");
				return;
			}
			
			events.addElement(gm);
			
		}
		
	}

	public void CONNChanged(boolean on) {
	}

	public void DCDChanged(boolean on) {
	}

	public void DSRChanged(boolean on) {
	}

	public void RINGChanged(boolean on) {
	}

	/**
	 * In EMC test mode manage owns all outputs, so each LED method returns without touching them.
	 */
	public void toggleGPSLED() {
		if(emc_test) {
			return;
		}

		
		gps_led_state = !gps_led_state;
		
		setOutput(GPIOManager.GPS_LED, gps_led_state);
		
	}
	
	public void setAVLLED() {
		if(emc_test) {
			return;
		}
		setOutput(GPIOManager.AVL_LED, true);
	}
	
	public void clearAVLLED() {
		if(emc_test) {
			return;
		}
		setOutput(GPIOManager.AVL_LED, false);
	}

}
