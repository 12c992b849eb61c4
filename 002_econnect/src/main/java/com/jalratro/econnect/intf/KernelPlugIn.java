package com.jalratro.econnect.intf;

import com.jalratro.econnect.plant.TxMode;

import java.util.Date;

public interface KernelPlugIn {
	@TxMode(0)
	Date now() throws Exception;
}
