package com.tortafen.util;

/**
 * tortafen.util.DebouncerCallbackOnTrue<BR><BR>
 *
 * Purpose: encapsulates an "on true" call back for a debouncer
 *
 */
public interface DebouncerCallbackOnTrue {

    /**
     * public void callbackMethod(Debouncer debouncer) // method that calls this interface may be named anything;
     * @param debouncer the Debouncer that called the method encapsulated in this object
     *
     * @see Debouncer
     */
    public void debouncerCallbackOnTrue(Debouncer debouncer);
    
}
