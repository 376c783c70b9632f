/*
 * Carries a snapshot of the digital inputs as a packed byte, an ignition flag and one boolean per
 * pin.
 */
package com.tortafen.protocol;

public class GPIOMessage extends Message{
    static final int NUM_PINS = 10;
    
    public String className() {
        return "GPIOMessage";
    }
    
    private byte pinsAsByte;
    private boolean ignition;
    private boolean[] pinSet = new boolean[NUM_PINS];
    
    public GPIOMessage(byte pinsAsByte, boolean ignition, boolean[] pinSet) {
        super();
        this.pinsAsByte = pinsAsByte;
        this.ignition = ignition;
        // Copies exactly NUM_PINS entries, so a shorter caller array throws, and later changes to
        // the caller's array don't reach this message.
        for(int i = 0; i < NUM_PINS; i++)
            this.pinSet[i] = pinSet[i];
    }
    
    public void    setPinsAsByte(byte pinsAsByte) {
        this.pinsAsByte = pinsAsByte;
    }
    public byte getPinsAsByte() {
        return this.pinsAsByte;
    }
    public boolean[] getPinSet() {
        return this.pinSet;
    }
    public String toString() {
        String s = "";
        for(int i = 0; i < pinSet.length; i++) {
            s += "pin" + i + ": " + pinSet[i] + "\r\n";
        }
        s += "pinsAsByte: " + pinsAsByte + ", ignition: " + ignition;
        return s;
    }
}
