/*
 * Serialises the example AVL message with serialise14, sends it as one UDP datagram to the address
 * in the AVL_URL field, and returns those bytes as hex.
 */
package com.tortafen.xt65.command;

import com.tortafen.bit.Twiddling;
import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.command.Command;
import com.tortafen.xt65.MetaManager;
import com.tortafen.xt65.XT65;

/**
 * Sends the example AVL report to AVL_URL and shows its bytes.
 */
public class Test extends Command {

	public Test() {
		super("test");
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		MetaManager metaManager = MetaManager.getInstance();
		byte[] bytes = XT65.exampleAVLMessage().serialise14();
		metaManager.getGprsManager().sendUDP(bytes.length, bytes,
				metaManager.getConfiguration().getField("AVL_URL").toString());
		return Twiddling.bytesToHexStringBE(bytes);
	}
}
