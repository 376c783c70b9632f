package com.tortafen.util;

/**
 * tortafen.util.DebouncerCallbackOnFalse<BR><BR>
 *
 * Purpose: encapsulates an "on false" call back for a debouncer
 *
 */
public interface DebouncerCallbackOnFalse {

    /**
     * public void callbackMethod(Debouncer debouncer) // method that calls this interface may be named anything
     * @param debouncer the Debouncer that called the method encapsulated in this object
     *
     * @see Debouncer
     */
    public void debouncerCallbackOnFalse(Debouncer debouncer);
    
}
