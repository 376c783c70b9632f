/*
 * Answers "show PART..." with one block of text per argument, joined with the interpreter's
 * newline, built from the managers held by the shared MetaManager. With no part it returns the
 * usage line; an unknown part gives an error naming it while the other parts are still shown.
 */
package com.tortafen.xt65.command;

import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.command.Command;
import com.tortafen.protocol.AVLMessage15;
import com.tortafen.util.Util;
import com.tortafen.xt65.MetaManager;
import com.tortafen.xt65.XT65;
import com.tortafen.xt65.manager.GPIOManager;
import com.tortafen.xt65.manager.GPRSManager;

import java.util.Calendar;

/**
 * Shows status from the managers, one part per argument.
 */
public class Show extends Command {

	/**
	 * Serves both as the reply to a bare "show" and inside the unknown-part error.
	 */
	static final String WORDS = "show version|gps|gprs|gpio|serial|clock";

	/**
	 * The managers are fetched through it on each call rather than kept here.
	 */
	final MetaManager metaManager = MetaManager.getInstance();

	public Show() {
		super("show");
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		String nl = interpreter.getNewline();
		if (args.length < 2) {
			return WORDS;
		}
		String result = "";
		// Starts at 1 to skip the command's own name; "show gps clock" gives the gps block, a
		// newline, then the clock.
		for (int i = 1; i < args.length; i++) {
			if (i > 1) {
				result += nl;
			}
			result += show(args[i], nl);
		}
		return result;
	}

	private String show(String what, String nl) {
		if (what.equals("version")) {
			return XT65.PRODUCT_NAME + " " + XT65.VERSION + " (" + XT65.RELEASE_DATE + ")" + nl
				+ "Uptime: " + metaManager.getClockManager().getUptimeStr();
		}
		if (what.equals("gps")) {
			AVLMessage15 last = metaManager.getGpsManager().getLastAVL();
			String result = "GPS layer up: " + metaManager.getGpsManager().isUp() + nl
				+ "Last AVL: " + last + nl
				+ "Antenna: " + last.getAntennaStatus();
			// The satellite table is added only when satellite info exists and has at least one
			// channel.
			if (last.getSvInfo() != null && last.getSvInfo().getNumCh() > 0) {
				result += nl + last.getSvInfo().toTable();
			}
			return result;
		}
		if (what.equals("gprs")) {
			GPRSManager gprs = metaManager.getGprsManager();
			return "Bearer: " + gprs.getBearerStateDescription() + nl
				+ "Good link: " + gprs.goodQualityLink() + nl
				+ "Address: " + gprs.getLastKnownAddress() + nl
				+ "IMEI: " + gprs.getIMEI() + nl
				+ "IMSI: " + gprs.getIMSI();
		}
		if (what.equals("gpio")) {
			GPIOManager gpio = metaManager.getGpioManager();
			String result = "";
			// Inclusive bound: inputs 0 through IGN_INPUT_NUM are listed, each followed by a
			// newline.
			for (int i = 0; i <= GPIOManager.IGN_INPUT_NUM; i++) {
				result += "Input " + i + ": " + gpio.inputSet(i) + nl;
			}
			return result + "Inputs: " + gpio.getPinsAsByte() + nl
				+ "ADC0: " + gpio.getAdcV0() + " V" + nl
				+ "ADC1: " + gpio.getAdcV1() + " V";
		}
		if (what.equals("serial")) {
			String[] status = metaManager.getSerialManager().interfaceStatus();
			String result = "";
			for (int i = 0; i < status.length; i++) {
				// Status lines are joined with no newline after the last.
				result += (i > 0 ? nl : "") + status[i];
			}
			return result;
		}
		if (what.equals("clock")) {
			return Util.ISOFormat(Calendar.getInstance());
		}
		return "Error: unknown '" + what + "'. Usage: " + WORDS;
	}
}
