package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.core.VncException;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Base class for data pump threads. An IOException ends the pump quietly.
 */
abstract class DataPump extends VncThread {
    private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

    DataPump(ServerThread server) {
        super(server);
    }

	@Override
	protected void doWork() throws VncException {
		try {
			// An IOException ends doWork normally, while a VncException still propagates.
			pumpData();
		}
		catch (IOException e) {
			/*
			 * Treat I/O errors as the end of the pump: log and return rather
			 * than re-throwing.
			 */
			LOGGER.info("Data pump, " + this.getClass().getName() + ", caught IOException");
			return;
		}
	}

	/**
	 * Subclasses pump until done. Throwing IOException is a quiet way to finish.
	 */
	abstract void pumpData() throws IOException, VncException;
}
