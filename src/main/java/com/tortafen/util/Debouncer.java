package com.tortafen.util;

import java.util.Vector;

/**
 * The Debouncer class keeps a reference variable 
 * between 0 and some maximum number, calling the registered
 * callbacks when the value reaches that maximum and when
 * it drops to 0.
 */
public class Debouncer {
    // When maxStep has been reached value is at the max.
    private int maxStep;
    
    // current number steps from 0.  This is between 0 and 
    // maxStep inclusive.
    private int value;
    
    // A true false indicator of the current value,
    // where true is on, false is off.  This is 
    // only set true when value == maxStep.
    // this is only set to false when value == 0.
    private boolean state;

    private Vector onTrue  = new Vector();
    private Vector onFalse = new Vector();
    
    private int numCallsInState = 0;

    /**
     * Create a new Debouncer object with a maximum steps value of "steps"
     * and initialize the state to the specified value.
     * 
     * @param  steps maximum step value of this debouncer
     * @param  state initial state of this debouncer
     */
    public Debouncer(int steps, boolean state) {
        // Values run from 0 to steps-1. E.g. the default 10 steps gives maxStep 9, and a true
        // start sets value to 9.
        maxStep = steps-1;
        this.state = state;
        if (this.state)
            value = maxStep;
        else
            value = 0;
    }

    /**
     * Create a new Debouncer object with a maximum steps value of "steps".
     * The initial state defaults to true.
     * @param  steps maximum step value of this debouncer
     */
    public Debouncer(int steps) {
        this(steps, true);
    }

    /**
     * Create a new Debouncer object with a maximum steps value of 10 steps
     * The initial state defaults to true.
     */
    public Debouncer() {
        this(10);
    }

    /**
     * Add a method with the following signature to be 
     * called on this debouncer when the debouncer becomes true.  Added
     * callback methods are executed in the reverse of the order in 
     * which they were added.
     * public void callbackMethod(Debouncer debouncer) // where "callbackMethod"
     *                                                 // is nearly anything
     * @param dcbot Object encapsulating the method to be added to the services
     *        provided by this debouncer
     */
    public void addOnTrueCallback(DebouncerCallbackOnTrue dcbot) {
        // Inserting at the front makes the callbacks run in reverse order of registration.
        onTrue.insertElementAt(dcbot, 0);
    }

    /**
     * Add a method with the following signature to be 
     * called on this debouncer when the debouncer becomes false.  Added
     * callback methods are executed in the reverse of the order in 
     * which they were added.
     * public void callbackMethod(Debouncer debouncer) // where "callbackMethod"
     *                                                 // is nearly anything
     * @param dcbof Object encapsulating the method to be added to the services
     *        provided by this debouncer
     */
    public void addOnFalseCallback(DebouncerCallbackOnFalse dcbof) {
        onFalse.insertElementAt(dcbof, 0);
    }

    /**
     * Increment the debouncer value by a specified step and invoke the callbacks
     * created for this debouncer with a signature of <BR>public void callbackMethod(Debouncer debouncer).
     *
     * @param    steps    number of steps to add to the debouncer value
     *
     */
    public void inc(int steps) {
        // Counts every call. If the call flips the state, setState zeroes the count, so the
        // flipping call leaves it at 0.
        numCallsInState++;
        value += steps;
        // Hysteresis: state goes false only at 0 and true only at maxStep, and holds in between.
        // With maxStep 9 and state true, eight dec() calls reach 1 and stay true; the ninth
        // reaches 0 and goes false.
        if (value <= 0 && state == true) {
            setState(false);
            for (int i = 0; i < onFalse.size(); i++) {
                ((DebouncerCallbackOnFalse) onFalse.elementAt(i)).
                   debouncerCallbackOnFalse(this);
            }
        }
        // Tested on the unclamped sum, so one large step can cross the whole range and fire in a
        // single call.
        if (value >= maxStep && state == false) {
            setState(true);
            for (int i = 0; i < onTrue.size(); i++) {
                ((DebouncerCallbackOnTrue) onTrue.elementAt(i)).
                   debouncerCallbackOnTrue(this);
            }
        }
        // Clamping happens after the callbacks, so a callback reading getValue() can see a value
        // outside 0..maxStep, e.g. -3.
        if (value < 0) 
            value = 0;
        if (value > maxStep) 
            value = maxStep;
    }

    /**
     * Increment the debouncer value by 1 and invoke the callbacks
     * created for this debouncer with a signature of <BR>public void callbackMethod(Debouncer debouncer).
     *
     */
    public void inc() {
        inc(1);
    }

    /**
     * Decrement the debouncer value by a specified step and invoke the callbacks
     * created for this debouncer with a signature of <BR>public void callbackMethod(Debouncer debouncer).
     *
     * @param    steps    number of steps to subtract from the debouncer value
     *
     */
    public void dec(int steps) {
        inc(-steps);
    }

    /**
     * Decrement the debouncer value by 1 and invoke the callbacks
     * created for this debouncer with a signature of <BR>public void callbackMethod(Debouncer debouncer).
     *
     */
    public void dec() {
        inc(-1);
    }

    /**
     * reset the state and value of this debouncer to *true* after incrementing
     * this debounder's value to it's maximum value.  Causes the onTrue 
     * callbacks to be called just like an <b>inc</b>(steps) command.
     */
    public void resetToTrue() {
        // value is never below 0, so adding maxStep always reaches the top and fires onTrue if the
        // state was false.
        inc(maxStep);
    }

    /**
     * reset the state and value of this debouncer to *false* after clearing
     * this debounder's value to it's minimum.  Causes the onFalse callbacks 
     * to be called just like an <b>dec</b>(steps) command.
     */
    public void resetToFalse() {
       // value never exceeds maxStep, so subtracting it always reaches 0 and fires onFalse if the
       // state was true.
       dec(maxStep);
    }

    /**
     * Internal, set the state
     *
     * @param state
     */
    private void setState(boolean state) {
        // The call count is reset only on an actual change of state.
        if (this.state != state) {
		this.numCallsInState = 0;
		this.state = state;
	}
    }
    
    /**
     * Obtain the current debouncer state
     *
     */
    public boolean getState() {
        return this.state;
    }
 
    /**
     * Obtain the current debouncer value
     *
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Represent this object in string format
     *
     */
    public String toString() {
        return "debouncer(maxStep: " + maxStep + ", value: " + value
                + ", state: " + state + ")";
    }


		/**
		 * The number of times a signal has called the debouncer
	 	 * for this given state.
		 *
		 * Can be used for to measure a debounced state within 
		 * a timed state-machine.
		 */
		public int getNumCallsInState() {
			return numCallsInState;
		}
}
