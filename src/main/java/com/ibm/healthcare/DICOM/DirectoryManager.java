/*
 * Tracks the processing state of each instance directory with one marker file, named by the "DICOM
 * " prefix followed by a bracketed state tag, such as "DICOM [Ready]". Most public methods come in
 * two forms. One takes the directory itself; the other takes a processing directory plus iuid and
 * resolves the subdirectory through getInstanceDirectory, creating it on the way. Reading the
 * state lists the directory for names with the prefix and maps the suffix to a DirectoryState.
 * Setting it renames the marker, first creating an Unknown marker when none is found.
 */
package com.ibm.healthcare.DICOM;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the processing state of an instance directory:
 * 
 * Unknown		->
 * Inbound		->	
 * Arrived		->
 * Ready		->
 * Failed
 * 
 * The processing state for this directory is managed by a marker file
 * held within the UID directory.
 * 
 */
public class DirectoryManager {
	
	public final static String copyright = "Licensed Material - Property of Example Corp "
		+ "5724-E11, 5724-E26 (c)Copyright Example Corp. 2012 - "
		+ "All Rights Reserved. US Government Users Restricted Rights - "
		+ "Use,duplication or disclosure restricted by GSA "
		+ "ADP Schedule Contract with Example Corp.";
	
	private static Logger LOG = LoggerFactory.getLogger(DirectoryManager.class);
	
	public static enum DirectoryState {UNKNOWN, INBOUND, ARRIVED, READY, FAILED};
	
	public static String UNKNOWN_DIRECTORY = "[Unknown]";
	public static String INBOUND_DIRECTORY = "[Inbound]";
	public static String ARRIVED_DIRECTORY = "[Arrived]";
	public static String READY_DIRECTORY = "[Ready]";
	public static String FAILED_DIRECTORY = "[Failed]";
	/**
	 * Marker names are this prefix, trailing space included, joined directly to one of the tags
	 * above; getCurrentStateFile matches on the prefix alone.
	 */
	public static String STATE_FILE_NAME = "DICOM ";

	private DirectoryManager() {
		// Do not allow an instance to be created
	}
	
	/**
	 * Returns the File for the Unknown marker, but creates it on disk only when
	 * getCurrentStateFile finds no single marker, so an existing marker is left untouched.
	 */
	private static File createStateFile(File instanceDirectory) throws IOException {
		File targetFile = new File(instanceDirectory, STATE_FILE_NAME + UNKNOWN_DIRECTORY);
		
		LOG.debug("Creating state file ["+instanceDirectory+"]");
		if (getCurrentStateFile(instanceDirectory) == null) {
			LOG.debug("Creating new file ["+instanceDirectory+"]");
			targetFile.createNewFile();
		}
		
		return targetFile;
	}
	
	public static File createStateFile(File processingDirectory, String iuid) throws IOException {
		LOG.debug("Creating state file ["+processingDirectory+","+iuid+"]");
		
		File instanceDirectory = getInstanceDirectory(processingDirectory, iuid);
		
		return createStateFile(instanceDirectory);
	}
	
	/**
	 * Returns the marker only when exactly one name has the prefix; listFiles gives null when the
	 * path is not a readable directory, which also ends in null here.
	 */
	public static File getCurrentStateFile(File instanceDirectory) throws IOException {
		LOG.debug("Getting current state file ["+instanceDirectory+"]");
		File[] stateFile = instanceDirectory.listFiles(new FilenameFilter() {
            public boolean accept(File directory, String name) {
               return name.startsWith(STATE_FILE_NAME);
            }
        });
		
		// Exactly one marker file is expected; anything else is an unknown state
		if ((stateFile == null) || (stateFile.length == 0) || (stateFile.length > 1)) {
			LOG.debug("Unknown directory state ["+instanceDirectory+"]");
			return null;			
		}
		
		LOG.debug("State file name ["+stateFile[0].toString()+"]");
		
		return stateFile[0];
	}
	
	public static File getCurrentStateFile(File processingDirectory, String iuid) throws IOException {
		LOG.debug("Getting current state file ["+processingDirectory+","+iuid+"]");
		File instanceDirectory = getInstanceDirectory(processingDirectory, iuid);
		
		return getCurrentStateFile(instanceDirectory);
	}
	
	/**
	 * A directory counts only when it holds exactly one marker; an Unknown marker still counts.
	 */
	public static boolean isInstanceDirectory(File instanceDirectory) throws IOException {
		return (getCurrentStateFile(instanceDirectory) != null);
	}
	
	/**
	 * Creates the path when it is missing, so every iuid-taking method here makes the directory
	 * even when it only reads state.
	 */
	public static File getInstanceDirectory(File processingDirectory, String iuid) {
		LOG.debug("Getting instance directory ["+processingDirectory+","+iuid+"]");
		File directory = new File(processingDirectory, iuid);
		
		if ((directory != null) && (!directory.exists())) {
			directory.mkdirs();
		}
		
		return directory;
	}
	
	/**
	 * The instance file shares its directory's name, e.g. processing/1.2.3/1.2.3; null means that
	 * file is absent.
	 */
	public static File getInstanceFile(File instanceDirectory) throws IOException {
		LOG.debug("Getting instance file ["+instanceDirectory+"]");
		String instanceName = instanceDirectory.getName();
		File instanceFile = new File(instanceDirectory, instanceName);

		if (!instanceFile.exists()) {
			LOG.debug("Unknown instance file ["+instanceDirectory+"]");
			return null;
		}
		
		return instanceFile;
	}
	
	public static DirectoryState getDirectoryState(File instanceDirectory) throws IOException {
		LOG.debug("Getting directory state ["+instanceDirectory+"]");
		File stateFile = getCurrentStateFile(instanceDirectory);
		
		// No marker, or more than one, reads the same as an explicit Unknown marker.
		if (stateFile == null) {
			return DirectoryState.UNKNOWN;
		}

		String stateFileName = stateFile.getName();
		
		LOG.debug("Current directory state file ["+stateFileName+"]");
		
		// Matching is by suffix: "DICOM [Arrived]" ends with "[Arrived]" and gives ARRIVED, while
		// a marker with any other suffix reaches the last branch and reads as UNKNOWN.
		if (stateFileName.endsWith(UNKNOWN_DIRECTORY)) {
			LOG.debug("Directory state [UNKNOWN]");
			return DirectoryState.UNKNOWN;
		} else if (stateFileName.endsWith(INBOUND_DIRECTORY)) {
			LOG.debug("Directory state [INBOUND]");
			return DirectoryState.INBOUND;
		} else if (stateFileName.endsWith(ARRIVED_DIRECTORY)) {
			LOG.debug("Directory state [ARRIVED]");
			return DirectoryState.ARRIVED;
		} else if (stateFileName.endsWith(READY_DIRECTORY)) {
			LOG.debug("Directory state [READY]");
			return DirectoryState.READY;
		} else if (stateFileName.endsWith(FAILED_DIRECTORY)) {
			LOG.debug("Directory state [FAILED]");
			return DirectoryState.FAILED;
		} else {
			LOG.debug("Directory state [UNKNOWN]");
			return DirectoryState.UNKNOWN;
		}
	}
	
	public static DirectoryState getDirectoryState(File processingDirectory, String iuid) throws IOException {
		LOG.debug("Getting directory state ["+processingDirectory+","+iuid+"]");
		File instanceDirectory = getInstanceDirectory(processingDirectory, iuid);
		
		return getDirectoryState(instanceDirectory);
	}
	
	/**
	 * Returns the rename result, so a marker that could not be moved shows up as false rather than
	 * as an exception.
	 */
	public static boolean setDirectoryState(File instanceDirectory, DirectoryState state) throws IOException {
		LOG.debug("Setting directory state ["+instanceDirectory+","+state+"]");
		File stateFile = getCurrentStateFile(instanceDirectory);

		// With no single marker, an Unknown marker is made first so there is a file to rename;
		// when Unknown was the requested state, that new file is already the result.
		if (stateFile == null) {
			stateFile = createStateFile(instanceDirectory);
			
			if (state == DirectoryState.UNKNOWN) {
				return true;
			}
		}
		
		File targetFile = null;
		
		switch (state) {
		case UNKNOWN:
			targetFile = new File(instanceDirectory, STATE_FILE_NAME + UNKNOWN_DIRECTORY);
			break;
		case INBOUND:
			targetFile = new File(instanceDirectory, STATE_FILE_NAME + INBOUND_DIRECTORY);
			break;
		case ARRIVED:
			targetFile = new File(instanceDirectory, STATE_FILE_NAME + ARRIVED_DIRECTORY);
			break;
		case READY:
			targetFile = new File(instanceDirectory, STATE_FILE_NAME + READY_DIRECTORY);
			break;
		case FAILED:
			targetFile = new File(instanceDirectory, STATE_FILE_NAME + FAILED_DIRECTORY);
			break;
		}
		
		// Moving from Inbound to Arrived, for example, renames "DICOM [Inbound]" to "DICOM
		// [Arrived]" in the same directory.
		return stateFile.renameTo(targetFile);		
	}
	
	public static boolean setDirectoryState(File processingDirectory, String iuid, DirectoryState state) throws IOException {
		LOG.debug("Setting directory state ["+processingDirectory+","+iuid+","+state+"]");
		File instanceDirectory = getInstanceDirectory(processingDirectory, iuid);
		
		return setDirectoryState(instanceDirectory, state);
	}
	
}
