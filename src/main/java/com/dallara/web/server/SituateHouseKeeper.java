package com.dallara.web.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.session.HouseKeeper;

/**
 * Jetty session housekeeper that also runs its own thread, which repeatedly calls
 * scavengeDirectory on the Situate session handler.
 */
public class SituateHouseKeeper extends HouseKeeper {

	private static final Log log = LogFactory
			.getLog(SituateHouseKeeper.class);

	private long scavengePeriodMillis = 60 * 2 * 1000;
	private volatile SituateSessionHandler situateSessionHandler = null;
	// The running scavenge thread; null once the housekeeper has stopped.
	private volatile Thread scavenger;

	public SituateHouseKeeper(long scavengePeriodSeconds) {
		super();
		// Periods under 30 seconds are ignored and the default of 2 * 60 * 1000 = 120000 ms is
		// kept; an argument of 120 also gives 120000 ms.
		if (scavengePeriodSeconds >= 30) {
			this.scavengePeriodMillis = scavengePeriodSeconds * 1000;
		}
		// The thread starts before any handler is set; until setSituateSessionHandler is called,
		// each pass just sleeps.
		startDirectoryScavenge();
	}

	private void startDirectoryScavenge() {
		Thread t = new Thread() {
			public void run() {
				scavengeDirectory();
			}
		};
		t.setName("LoginService");
		t.setDaemon(true);
		scavenger = t;
		t.start();
	}

	@Override
	protected void doStart() throws Exception {
		// A housekeeper started again after a stop gets a new scavenge thread.
		if (scavenger == null) {
			startDirectoryScavenge();
		}
		super.doStart();
	}

	@Override
	protected void doStop() throws Exception {
		Thread t = scavenger;
		scavenger = null;
		t.interrupt();
		super.doStop();
	}

	public void setSituateSessionHandler(SituateSessionHandler mgr) {
		this.situateSessionHandler = mgr;
	}

	public void scavengeDirectory() {
		// The loop ends once this is no longer the scavenge thread, as after doStop.
		while (scavenger == Thread.currentThread()) {
			if (situateSessionHandler != null) {
				log.debug("Scavenging Situate Directory connections");
				situateSessionHandler.scavengeDirectory();
			}
			try {
				Thread.sleep(scavengePeriodMillis);
			} catch (InterruptedException e) {
			}
		}
	}

}
