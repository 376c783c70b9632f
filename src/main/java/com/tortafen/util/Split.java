package com.tortafen.util;

import java.util.Vector;

public class Split {

  /**
   * Split a string into tokens separated by <b>separator</b>
   */
  public static String[] split(String toSplit, String separator) {
    Vector v = new Vector(); // can't use generic vector because we don't just want `length' objects
  
    int searchFromHere = 0; // where to start searching for separator
    
    while (true) {
      // Adjacent separators give empty strings, and the remainder is always added. E.g. "a,,b," on
      // "," gives "a", "", "b", "". Input without a separator gives one element.
      int index = toSplit.indexOf(separator, searchFromHere);
      if (index == -1) {
        v.addElement(toSplit.substring(searchFromHere));
        return toArray(v);
      } else {
        String thisLine = toSplit.substring(searchFromHere, index);
        v.addElement(thisLine);
        searchFromHere = index + separator.length();
      }
    }
  }

  /**
   * Split a string into non-empty lines at cr + lf.
   */
  public static String[] splitIntoNonEmptyLines(String toSplit) {
    Vector v = new Vector(); // can't use generic vector because we don't just want `length' objects
  
    int searchFromHere = 0; // where to start searching for separator
    
    while (true) {
      int index = toSplit.indexOf(/* n */0x0A, searchFromHere);
      int crIndex = toSplit.indexOf(/* r */0x0D, searchFromHere);
      // Either LF or CR ends a line, whichever comes first. In a CR LF pair, the LF gives an empty
      // segment.
      if (crIndex != -1 && (index == -1 || crIndex < index))
        index = crIndex;
      if (index == -1) {
        // An empty remainder, after a last terminator or of an empty string, is dropped too.
        if (searchFromHere < toSplit.length())
          v.addElement(toSplit.substring(searchFromHere));
        return toArray(v);
      } else {
        // Empty segments between terminators are dropped, so "a\r\nb" gives "a", "b".
        if (index != searchFromHere)
          v.addElement(toSplit.substring(searchFromHere, index));
        searchFromHere = index + 1;
      }
    }
  }

  private static String[] toArray(Vector v) {
    String[] out = new String[v.size()];
    for (int i = 0; i < v.size(); i++)
      out[i] = (String) v.elementAt(i);
    return out;
  }

}
