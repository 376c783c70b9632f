package com.tortafen.util;

import com.tortafen.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

/**
 * com.tortafen.util.Util<BR><BR>
 * This is a collection of utility functions that
 * have yet to find a true "home" in there OO world.
 */
public class Util {

  // Class Variables
  static final Logger logger = Logger.getLogger();


  /**
   * Max size of configuration file/
   */
  public static final int MAX_FILE_SIZE = 10240; // 10KB


  // Class Methods
  /**
   * Format a date in accordance with ISO-8601
   * 
   * @param cal Calendar object of the date to be formatted.
   */
  public static String ISOFormat(Calendar cal) {
    // Calendar.MONTH counts from 0, hence the +1. Each field is padded, e.g. 5 March 2009 at
    // 7:04:09 gives "2009-03-05T07:04:09".
    return leftPadWithZeros(4, "" + cal.get(Calendar.YEAR)) + "-" +
           leftPadWithZeros(2, "" + (cal.get(Calendar.MONTH) + 1)) + "-" +
           leftPadWithZeros(2, "" + cal.get(Calendar.DAY_OF_MONTH)) + "T" +
           leftPadWithZeros(2, "" + cal.get(Calendar.HOUR_OF_DAY)) + ":" +
           leftPadWithZeros(2, "" + cal.get(Calendar.MINUTE)) + ":" +
           leftPadWithZeros(2, "" + cal.get(Calendar.SECOND));
  }

  /**
   * Left-pad a string with spaces to a given length
   *
   * @param letters total length of final output
   * @param inString input String
   */
  public static String leftPadWithSpaces(int letters, String inString) {
    return leftPad(letters, inString, ' ');
  }

  /**
   * Left-pad a string with zeros to a given length
   *
   * @param letters total length of final output
   * @param inString input String
   */
  public static String leftPadWithZeros(int letters, String inString) {
    return leftPad(letters, inString, '0');
  }

  /**
   * Left-pad a string with a given character pad
   *
   * @param letters total length of final output
   * @param inString input String
   */
  public static String leftPad(int letters, String inString, char pad) {
    // Adds one pad character per recursive call. Input longer than letters is cut to its first
    // letters characters, e.g. leftPad(2, "123", '0') gives "12".
    if (inString.length() >= letters)
      return inString.substring(0, letters);
    return leftPad(letters, (pad + inString), pad);
  }




  /**
   * Reads a configuration stream and splits it into its lines.
   * Only reads max size as limited by <b>MAX_FILE_SIZE</b>.
   * 
   * @param  is InputStream object of stream to read.
   * @return configuration lines read out of <b>is</b>.
   * @throws IOException if there is an error reading from the stream: 
   *                     Propagated from InputStream.read(...)
   */
  public static String[] readLines(InputStream is) throws IOException {
    byte[] incomingBuffer = new byte[MAX_FILE_SIZE];
    // Reads up to MAX_FILE_SIZE, in as many reads as the stream needs. The unfilled rest of the
    // buffer stays zero bytes.
    int n = 0, r;
    while (n < incomingBuffer.length && (r = is.read(incomingBuffer, n, incomingBuffer.length - n)) > 0) n += r;
    // assert is empty
    logger.assert_true(is.read() == -1, "Programmer Error: There should be nothing left in the config file.");
    // The whole buffer becomes the string, trailing zero characters included. splitIntoConfigLines
    // drops the line that starts with them.
    return splitIntoConfigLines(new String(incomingBuffer));
  }

  /**
   * Splits the contents of a configuration file into its lines,
   * skipping empty and commented lines.
   * 
   * @param  completeFile contents of the configuration file.
   * @return the configuration lines.
   */
  static String[] splitIntoConfigLines(String completeFile) {
    Vector v = new Vector(); // can't use generic vector because we don't just want `length' objects
  
    int searchFromHere = 0; // where to start searching for separator
    // Either LF or CR ends a line.
    int lf = '\n';
    int cr = '\r';
    
    
    // Runs one past the end with a synthetic '\n', so a last line without a terminator is still
    // taken.
    for( int i=0; i <= completeFile.length(); i++ ) {
        char c;

		if( i < completeFile.length() )
			c = completeFile.charAt( i );
		else // this will be the last item
			c = '\n';

        
        if( c == lf || c == cr ) {

            String line = completeFile.substring( searchFromHere, i );
            searchFromHere = i + 1;
            // A CR LF pair gives an empty line here, which is skipped.
            if( line.length() == 0 )
				continue;
			if( line.charAt( 0 ) == '#' ) // ignore commented lines
				continue;
			if( line.charAt( 0 ) == '\n' || line.charAt( 0 ) == '\r' ) // ignore \n\r linefeeds
				continue;
			// Drops the zero padding left after the data by readLines.
			if( line.charAt( 0 ) == '\0' ) // last line in file
				continue; 
			// Inserting at index 0 reverses the order, so the result lists lines last to first,
			// e.g. "a\nb" gives "b", "a".
			v.insertElementAt( line, 0 );
			// v.insertElementAt because for some reason it works
		}
    }

    
    String[] out = new String[v.size()];
    for (int i = 0; i < v.size(); i++)
      out[i] = (String) v.elementAt(i);
    return out;
  }
 

}
