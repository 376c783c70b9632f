package com.tortafen.cli;

import com.tortafen.cli.command.Command;
import com.tortafen.cli.command.CommandExitException;
import com.tortafen.logging.Logger;
import com.tortafen.util.Split;
import com.tortafen.xt65.manager.PasswordRequestor;

import java.util.Enumeration;
import java.util.Hashtable;

/** A command prompt interpreter for executing Command-s. */

public class CommandInterpreter
extends Interpreter
{
    static final Logger logger =
        Logger.getLogger();

    /** Table of available commands, by name */
    Hashtable commandsByName =
        new Hashtable();

    /**
     * Construct a command interpreter.
     * 
     * @param prePrompt
     *      the pre prompt
     * @param prompt
     *      the prompt
     * @param passwordRequestor
     */
    public CommandInterpreter(
        String prePrompt,
        String prompt,
        PasswordRequestor passwordRequestor )
    {
        super(prePrompt, prompt, passwordRequestor);
    }

    /**
     * Construct a command interpreter where the newline string
     * is specified.
     *
     * @param prePrompt
     *            the pre prompt
     * @param prompt
     *            the prompt
     * @param newline
     *            the newline
     * @param passwordRequestor
     */
    public CommandInterpreter(
        String prePrompt,
        String prompt,
        String newline,
        PasswordRequestor passwordRequestor )
    {
        super(prePrompt, prompt, newline, passwordRequestor);
    }

    /** For push/pop capability:
     * construct a commandinterpreter from another one. Copies all of the
     * non-changing characteristics, especially the commands available, to
     * another command interpreter, then changes the command prompt.
     *
     * @param prompt
     *      the prompt
     * @param base
     *      the base
     */
    public CommandInterpreter(
        String prompt,
        CommandInterpreter base
        )
    {
        super( prompt, base );
        this.commandsByName = new Hashtable();
        Enumeration keyList = base.commandsByName.keys();
        while( keyList.hasMoreElements() ) {
            Object key = keyList.nextElement();
            commandsByName.put( key, base.commandsByName.get(key) );
        }
    }


    /**
     * Interpret a command.
     *
     * @param line
     *        - the command line to interpret.
     * @return String - output associated with response to the command.
     */
    @Override
    public String invoke( String line )
    throws CommandExitException
    {
        if ( chainedPreter!= null ) {
            try {
                return chainedPreter.invoke( line );
            } catch ( CommandExitException e ) {
                // interpreter exited, remove it.
                chainedPreter = null;
                return "";
            }
        }

        String [] words = Split.split(line, " ");
        String commandName =  words[0];

        if ( commandName.equals("") ) {
            return "";
        }

        if ( !commandsByName.containsKey(commandName) ){
            return
            "Error: Command '"
            + commandName
            + "' not found."
            + newline
            + "Hint: You may need to type 'enable <password>'.";
        }

        // copy all words, including the command name itself.
        String[] commandArgs = new String[ words.length ];
        System.arraycopy(
            words, 0, commandArgs, 0, commandArgs.length );

        return ( (Command) commandsByName.get(commandName) )
        .invoke( this, commandArgs );
    }


    /**
     * Register a new command with this command interpreter.
     * @param command
     *            - the Command instance to register.
     */
    public void register( Command command ) {
        register( command, command.getDefaultName() );
    }


    /**
     * Register a command by its given name.
     * @param command
     *            to register.
     * @param name
     *            to be used for the command.
     */
    public void register( Command command, String name ) {
        register( command, new String[]{ name } );
    }

    /**
     * If command was already registered, unregisters it.
     * @param name
     *            - the name of the command to unregister.
     */
    public void unregister( String name ) {
        commandsByName.remove( name );
    }

    /**
     * Register a named array of String commands.
     * @param command
     *            - the Command to register.
     * @param names
     *            - array of command names to be used.
     */
    public void register( Command command, String[] names ) {
        for( int i = 0; i < names.length; i++ ) {
            commandsByName.put( names[i], command );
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
     * @param command
     */
    public void chain(
        Interpreter command )
    {
        chainedPreter = command;
    }
}
