package com.ibm.healthcare.DICOM;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archive manager thread
 * Runs the archive and delete archive process in pre-defined intervals. Depending on archive and delete archive 
 * periods, files are archived from the processing directory, and then deleted (if aged enough) from the archive
 * directory.
 */
public class ArchiveManagerThread implements Runnable {

	/** 
	 * The copyright.
	 */
	public static final String copyright = 
			"Licensed Material - Property of Northwind " +
			"5724-E11, 5724-E26 " +
			"(c)Copyright Northwind 2012 - All Rights Reserved. " +
			"US Government Users Restricted Rights - Use," +
			"duplication or disclosure restricted by GSA ADP Schedule " +
			"Contract with Northwind.";
	
	private static Logger LOG = LoggerFactory.getLogger(ArchiveManagerThread.class);
	
	private ArchiveManager archiveManager;
	private Thread archiveThread = null;
	/**
	 * This is volatile so that a stop flag set by another thread is seen by the loop in run.
	 */
	private volatile boolean stopThread = false;

	/**
	 * The constructor
	 * @param archiveManager the archive manager
	 */
	public ArchiveManagerThread(ArchiveManager archiveManager) {
		this.archiveManager = archiveManager;
	}

	/**
	 * Start the archive thread (non-configurable processing period).
	 */
	public void startArchive() {
		// A second call while the thread is alive does nothing, so only one archive thread runs.
		if(archiveThread == null) {
			stopThread = false;
			archiveThread = new Thread(this);
			archiveThread.start();
		}
	}
	
	/**
	 * Stop the archive thread
	 */
	public void stopArchive() {
		stopThread = true;
		try {
			if(archiveThread != null) {
				// The join can block for up to a full scan plus the one second sleep.
				archiveThread.join();
				archiveThread = null;
			}
		}
		catch(Exception exception) {
			LOG.error("Exception stopping archive thread [" + exception.getMessage() + "]");
		}
	}
	
	/**
	 * Run the archive thread
	 */
	@Override
	public void run() {
		Thread currentThread = Thread.currentThread();
		long threadId = currentThread.getId();
		LOG.info("Archive thread starting [" + threadId + "]");

		// The flag is checked only between iterations, so a scan in progress always completes.
		while(!stopThread) {
			try {
				// do the archive processing
				archiveManager.doArchiveProcessing();

				// sleep 
				Thread.sleep(1000);
			}
			catch(Exception exception) {
				// An interrupt during sleep lands here and the loop continues, so only the stop
				// flag ends the thread.
				LOG.error("Exception processing archive [" + exception.getMessage() + "]");
			}
		}
		
		LOG.info("Archive thread stopped [" + threadId + "]");
	}
	   
}
