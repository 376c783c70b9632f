/* Stand-in for the XT65 module's listener for unsolicited AT results and line changes. */
package com.siemens.icm.io;

public interface ATCommandListener {
	void ATEvent(String event);
	void CONNChanged(boolean on);
	void DCDChanged(boolean on);
	void DSRChanged(boolean on);
	void RINGChanged(boolean on);
}
