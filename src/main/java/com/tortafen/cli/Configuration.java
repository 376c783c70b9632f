package com.tortafen.cli;

import com.tortafen.cli.field.Field;
import com.tortafen.cli.field.FieldException;
import com.tortafen.logging.Logger;
import com.tortafen.util.Split;

import java.util.Hashtable;
import java.util.Vector;

/** A container of Fields used to configure some functionality.  Allows
 * retrieving fields by name, and setting them from strings. */
public class Configuration {

    private final Logger logger =
        Logger.getLogger();

    /** For lookup of config fields. */
    protected Hashtable hashtable =
        new Hashtable();

    /** For indexing. */
    protected Vector hashtableKeys =
        new Vector();

    /** Construct an empty configuration. */
    public Configuration() {}

    /** Construct a configuration with fields. */
    public Configuration( Field[] fields ) {
        this();
        for( int i = 0; i < fields.length; i++ ) {
            hashtable.put(
                fields[i].getName(),
                fields[i] );
            hashtableKeys.addElement( fields[i].getName() );
        }
    }

    /** Return the field associated with name, or null if none. */
    public Field getField( String name ) {
        return (Field) hashtable.get( name );
    }

    /**
     * Whether the configuration has a field with the given name.
     *
     * @param name
     *            of the field.
     * @return
     *      true if the field for this name exists
     */
    public boolean hasField( String name ) {
        return hashtable.containsKey(name);
    }

    /** sets the given field; throws an exception if the field is not
     * found or the update operation fails.
     *
     * @param name
     *      the name
     * @param value
     *      the value
     * @throws FieldException
     *      if unknown Field name.
     */
    public void set(
        String name,
        String value )
    throws FieldException {
        if ( !hasField(name) ) {
            throw new FieldException(
                "Unknown field name: '" + name + "'");
        }

        getField(name).parse( value );
    }

    /** Get a list of all field names starting with str. */
    public String[] getFieldNamesStartingWith( String str ) {
        // Count up the matching names.
        int matchCount = 0;
        for ( int i = 0; i < hashtableKeys.size(); i++ ) {
            String key = (String) hashtableKeys.elementAt(i);
            if ( key.startsWith(str) ) {
                matchCount++;
            }
        }

        // Then build the array of matching name.
        String[] ret = new String[ matchCount ];
        int arrayIndex = 0;

        for ( int i = 0; i < hashtableKeys.size(); i++ ) {
            String key = (String) hashtableKeys.elementAt(i);
            if ( key.startsWith(str) ) {
                ret[ arrayIndex++ ] = key;
            }
        }

        return ret;
    }

    /**
     * Update the field with the line of the form
     * <Field Name><space><Value String>
     *
     * @param line
     *            to be parsed and added to this configuration.
     * @throws FieldException
     *             if the field could not be parsed or if the field is not a
     *             known name.
     */
    public void updateWithLine(
        String line) throws FieldException {

        String[] words =
            Split.split( line, " ");

        if (words.length <= 1) {
            words = new String[]{
                line, "" };
        } else {
            // The value is the rest of the line, spaces and all.
            words[1] = line.substring( words[0].length() + 1 );
        }
        logger.assert_true(
            words != null,
            "Programming Error: words should not be null");
        logger.assert_true(
            words.length > 1,
            "Programming Error: words should not be empty");
        words[0] = words[0].toUpperCase();

        Field field = this.getField( words[0] );
        if (field == null ) {
            throw new FieldException(
                "Error: config field name '"
                + words[0]
                + "' not found.");
        }

        field.parse( words[1] );
    }

}
