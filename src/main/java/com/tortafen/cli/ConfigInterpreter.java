/*
 * Applies each non-empty line as a setting on the shared configuration from MetaManager and
 * returns any field error as that line's output. A line starting with "exit" throws
 * CommandExitException; a chaining Interpreter catches it, drops this interpreter and goes back to
 * its own prompt.
 */
package com.tortafen.cli;

import com.tortafen.cli.command.CommandExitException;
import com.tortafen.cli.field.FieldException;
import com.tortafen.logging.Logger;
import com.tortafen.xt65.MetaManager;

public class ConfigInterpreter
extends Interpreter
{
    MetaManager metaManager =
        MetaManager.getInstance();
    Logger logger =
        Logger.getLogger();

    public ConfigInterpreter(
        String prompt,
        Interpreter base )
    {
        super(
            base.getPrePrompt(),
            prompt,
            base.getNewline(),
            base.passwordRequestor );
    }

    /**
     * Interpret a configuration line. A line starting with "exit" ends the
     * interpreter; a field error is returned as the output.
     */
    public String invoke( String line )
    throws CommandExitException    
    {   
        if ( line == null  || line.equals("") ) {
            return "";
        } else if ( line.startsWith("exit") ){
            throw new CommandExitException();
        }

        Configuration configuration = metaManager.getConfiguration();
        try {            
            // The field name is uppercased and the rest of the line after the first space is the
            // value, so "apn a b" parses "a b" into field APN.
            configuration.updateWithLine( line );
        } catch ( FieldException e ) {            
            return e.getMessage();
        }
        return "";
    }
}
