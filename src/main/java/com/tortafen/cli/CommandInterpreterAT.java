/*
 * Sends each console line that starts with lowercase "at" to the ATManager and returns its reply,
 * and hands every other line to the inherited named-command lookup. While another interpreter is
 * chained, the superclass call passes even "at" lines to it. A failed AT command comes back as an
 * error string, not an exception.
 */
package com.tortafen.cli;

import com.siemens.icm.io.ATCommandFailedException;
import com.tortafen.cli.command.CommandExitException;
import com.tortafen.xt65.manager.ATManager;
import com.tortafen.xt65.manager.PasswordRequestor;

public class CommandInterpreterAT extends CommandInterpreter {

    ATManager atManager;

    public CommandInterpreterAT (
        String prePrompt,
        String prompt,
        ATManager atManager,
        PasswordRequestor passwordRequestor)
    {
        super(prePrompt, prompt, passwordRequestor);
        this.atManager = atManager;
    }

    public CommandInterpreterAT (
            String prePrompt,
            String prompt,
            String newline,
            ATManager atManager,
            PasswordRequestor passwordRequestor)
        {
            super(prePrompt, prompt, newline, passwordRequestor);
            this.atManager = atManager;
        }

    public CommandInterpreterAT(String prompt, CommandInterpreter base, ATManager atManager) {
        super(prompt, base);
        this.atManager = atManager;
    }

    /**
     * The prefix test is case-sensitive, so "ATI" is not sent as an AT command and is looked up as
     * a command name instead.
     */
    @Override
    public String invoke(String line) throws CommandExitException
    {
        // While an interpreter is chained, every line goes to it.
        if (chainedPreter == null && line.startsWith("at")) {
            try {
                return atManager.runCommand(line);
            } catch (ATCommandFailedException e) {
                // Returning the failure text as output keeps the prompt loop running.
                return "Error: ATCommand failed: " + e;
            }
        } else {
            return super.invoke(line);
        }
    }
}
