/*
 * A plug-in contract with one method returning a Date, tagged TxMode TX_NONE.
 */
package com.jalratro.econnect.intf;

import com.jalratro.econnect.plant.TxBase;
import com.jalratro.econnect.plant.TxMode;

import java.util.Date;

public interface KernelPlugIn {
	@TxMode(TxBase.TX_NONE)
	Date now() throws Exception;
}
