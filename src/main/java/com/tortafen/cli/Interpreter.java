package com.tortafen.cli;

import com.tortafen.cli.command.CommandExitException;
import com.tortafen.logging.Logger;
import com.tortafen.xt65.manager.PasswordRequestor;

public class Interpreter
implements PasswordRequestor
{
    static final Logger logger =
        Logger.getLogger();

    protected String prePrompt;
    protected String prompt;

    /** If set, is invoked instead of the regular interpreter. */
    protected Interpreter chainedPreter;

    protected String newline =
        "\n";

    protected PasswordRequestor passwordRequestor;

    public Interpreter(
        String prePrompt,
        String prompt,
        PasswordRequestor passwordRequestor )
    {
        this.prePrompt = prePrompt;
        this.prompt = prompt;
        this.passwordRequestor = passwordRequestor;
    }


    public Interpreter(
        String prePrompt,
        String prompt,
        String newline,
        PasswordRequestor passwordRequestor)
    {
        this.prePrompt = prePrompt;
        this.prompt = prompt;
        this.newline = newline;
        this.passwordRequestor = passwordRequestor;
    }


    /**
     * For push/pop capability: construct an interpreter from a base
     * interpreter, taking over its pre prompt, newline and password
     * requestor with a new prompt.
     *
     * @param prompt
     *      the prompt
     * @param base
     *      the base
     */
    public Interpreter(
        String prompt,
        Interpreter base )
    {
        this(
            base.prePrompt,
            prompt,
            base.getNewline(),
            base.passwordRequestor);
    }

    /**
     * @return The string used by this interpreter to separate lines.
     */
    public String getNewline() {
        return newline;
    }

    /**
     * Interpret a command line string.  If an exception is thrown, the results can
     * still be seen by calling
     * {@link #interpret(String) interpret}.
     * @param command
     *            a string that may be a command to execute.
     * @return
     *        the output of the method as a String.
     * @throws CommandExitException
     *            if the command has exited.
     */
    public String invoke( String command )
    throws CommandExitException
    {
        if ( chainedPreter!= null ) {
            try {
                return chainedPreter.invoke( command );
            } catch ( CommandExitException e ) {
                // interpreter exited, remove it.
                chainedPreter = null;
            }
        }

        return  "";
    }


    /** Interpret a command line string.
     * @param command
     *            a string that may be a command to execute.
     * @return
     *        <ul>
     *        <li>the output of the method as a String.
     *        <li>an indication to the user to enter their next command, issue
     *        any exit commands, etc.
     *        </ul>
     * @throws CommandExitException
     *            if the command has exited.
     */
    public String interpret( String command )
    throws CommandExitException
    {
        return invoke( command )+ newline + getPrePrompt()
        + getPrompt() + " " ;
    }

    public String getPrompt() {
        if ( chainedPreter != null ) {
            return chainedPreter.getPrompt();
        } else {
            return prompt;
        }
    }

    public String getPrePrompt() {
        if ( chainedPreter != null ) {
            return chainedPreter.getPrePrompt();
        } else {
            return prePrompt;
        }
    }

    /** Sets the prompt string. */
    public void setPrompt(
        String newPrompt )
    {
        prompt = newPrompt;
    }

    /**
     * Chains an interpreter that receives the input instead of this one
     * until it exits.
     *
     * @param command to chain.
     */
    public void chain(
        Interpreter command )
    {
        chainedPreter = command;
    }



    /** Asks the password requestor for a password. */
    public String requestPassword(String passwordPrompt) {
        return passwordRequestor.requestPassword( passwordPrompt );
    }
}
