/* Stand-in for the XT65 module's listener for GPRS bearer state changes. */
package com.siemens.icm.io;

public interface BearerControlListener {
	void stateChanged(int state);
}
