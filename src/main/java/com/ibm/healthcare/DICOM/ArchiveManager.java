package com.ibm.healthcare.DICOM;

import com.ibm.healthcare.DICOM.utility.DICOMUtility;
import com.ibm.healthcare.DICOM.utility.DirectoryUtility;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archive directory manager 
 * Provides the processing directory and archive directory locations. Provides methods that are run to either
 * move directories from the processing directory to the archive directory, then to delete the directory (or 
 * files within the directory).
 */
public class ArchiveManager {
	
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

	private static Logger LOG = LoggerFactory.getLogger(ArchiveManager.class);
	
	/**
	 * 4320 minutes is three days.
	 */
	private static final int DEFAULT_ARCHIVE_PERIOD_MINUTES = 4320;

	private static final String ARCHIVE_DIRECTORY_DICOM = "Archive";
	/**
	 * This period counts from the end of the archive period, so by default an instance is deleted
	 * six days after its last modification.
	 */
	private static final int DEFAULT_DELETE_ARCHIVE_PERIOD_MINUTES = 4320;
	
	/**
	 * Non configurable processing interval period in minutes (every 1 minute)
	 */
	private static final int ARCHIVE_PROCESSING_PERIOD_MINUTES = 1;
	
	private File processingDirectoryFile = null;
	private int archivePeriodInMinutes = DEFAULT_ARCHIVE_PERIOD_MINUTES;
	private File archiveDirectoryFile = null;
	
	private int deleteArchivePeriodInMinutes = DEFAULT_DELETE_ARCHIVE_PERIOD_MINUTES;
	
	/**
	 * Zero makes the first call to doArchiveProcessing run at once, because the elapsed time since
	 * the epoch is huge.
	 */
	private long lastArchiveTime = 0;
	
	/**
	 * This is the local title reported in the archive activity log entries until the setter
	 * changes it.
	 */
	private String applicationEntityTitle = DICOMUtility.DEFAULT_APPLICATION_ENTITY_TITLE;
	
	private ActivityLogWriter activityLog;
	
	/**
	 * The constructor
	 * @param activityLog the activity log writer
	 * @param processingDirectoryFile the processing directory to archive
	 */
	public ArchiveManager(ActivityLogWriter activityLog, File processingDirectoryFile) {
		
		this.activityLog = activityLog;

		LOG.info("Processing directory [" + processingDirectoryFile + "]");
		
		this.processingDirectoryFile = processingDirectoryFile;
		// The archive lives inside the processing directory, so the processing scan also sees it.
		// It is skipped only if it has no instance file.
		archiveDirectoryFile = new File(processingDirectoryFile, ARCHIVE_DIRECTORY_DICOM);
		LOG.info("Archive directory [" + archiveDirectoryFile + "]");
		
		// The result of mkdirs is not checked. If creation fails, listFiles later returns null and
		// the scan throws.
		if(!archiveDirectoryFile.exists())
			archiveDirectoryFile.mkdirs();
	}
	
	/**
	 * Get the application entity title
	 * @return the application entity title
	 */
	public String getApplicationEntityTitle() {
		LOG.trace("Method [getApplicationEntityTitle]");
		return applicationEntityTitle;
	}

	/**
	 * Set the application entity title
	 * @param applicationEntityTitle the application entity title
	 */
	public void setApplicationEntityTitle(String applicationEntityTitle) {
		LOG.trace("Method [setApplicationEntityTitle," + applicationEntityTitle + "]");
		
		this.applicationEntityTitle = applicationEntityTitle;
	}
	
	/**
	 * Get the archive period in minutes
	 * @return the archive period in minutes
	 */
	public int getArchivePeriodInMinutes() {
		LOG.trace("Method [getArchivePeriodInMinutes]");
		return archivePeriodInMinutes;
	}

	/**
	 * Set the archive period in minutes
	 * @param archivePeriodInMinutes the archive period in minutes
	 */
	public void setArchivePeriodInMinutes(int archivePeriodInMinutes) {
		LOG.trace("Method [setArchivePeriodInMinutes," + archivePeriodInMinutes + "]");
		
		this.archivePeriodInMinutes = archivePeriodInMinutes;
	}

	/**
	 * Get the delete archive period in minutes
	 * @return the delete archive period in minutes
	 */
	public int getDeleteArchivePeriodInMinutes() {
		LOG.trace("Method [getDeleteArchivePeriodInMinutes]");
		return deleteArchivePeriodInMinutes;
	}

	/**
	 * Set the delete archive period in minutes
	 * @param deleteArchivePeriodInMinutes the delete archive period in minutes
	 */
	public void setDeleteArchivePeriodInMinutes(int deleteArchivePeriodInMinutes) {
		LOG.trace("Method [setDeleteArchivePeriodInMinutes," + deleteArchivePeriodInMinutes + "]");
		
		this.deleteArchivePeriodInMinutes = deleteArchivePeriodInMinutes;
	}

	/**
	 * Get the processing directory file
	 * @return the processing directory file
	 */
	public File getProcessingDirectoryFile() {
		return processingDirectoryFile;
	}

	/**
	 * Get the archive directory file
	 * @return the archive directory file 
	 */
	public File getArchiveDirectoryFile() {
		return archiveDirectoryFile;
	}

	/**
	 * Do the archive processing (every ARCHIVE_PROCESSING_PERIOD_MINUTES minutes)
	 */
	public synchronized void doArchiveProcessing() {
		try {
			
			// find the elapsed milliseconds
			long currentTime = System.currentTimeMillis();
			long elapsedMillis = currentTime - lastArchiveTime;

			// calculate the elapsed minutes
			long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);

			// The scan runs at most once per minute even though the thread calls this every
			// second. The minute count is truncated, so 119 seconds counts as 1.
			if(elapsedMinutes >= ARCHIVE_PROCESSING_PERIOD_MINUTES) {
				
				// set the last archive time
				lastArchiveTime = currentTime;
				
				// delete the archive directories that are X minutes off ...
				deleteArchiveDirectories();

				// archive the processing directories that are X minutes off ...
				archiveProcessingDirectories();
			}
		}
		catch (Exception exception) {
			LOG.error("Exception processing archive [" + exception.getMessage() + "]");
		}
	}
	
	/**
	 * The age is taken from the instance file's modification time, not the directory's, so the
	 * archive move itself does not reset it.
	 */
	private void deleteArchiveDirectories() throws IOException {

		LOG.info("Scanning directories to delete [" + archiveDirectoryFile + "]");
		
		File[] fileArray = archiveDirectoryFile.listFiles();
		// listFiles returns null if the directory cannot be read. The resulting exception ends the
		// pass and is logged by doArchiveProcessing.
		for(File file : fileArray) {
			if(file.isDirectory()) {
				// Directories without an instance file are never deleted, however old they are.
				File instanceFile = DirectoryManager.getInstanceFile(file);
				if(instanceFile != null) {

					// find the elapsed milliseconds
					long lastModifiedTime = instanceFile.lastModified();
					long currentTime = System.currentTimeMillis();
					long elapsedMillis = currentTime - lastModifiedTime;

					// calculate the elapsed minutes 
					long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);

					// if the elapsed minutes greater than or equal to the delete archive period + archive period
					if(elapsedMinutes >= (deleteArchivePeriodInMinutes + archivePeriodInMinutes)) {
						// The directory name is taken to be the instance UID, and that name is
						// what gets logged.
						String iuid = file.getName();

						LOG.info("Deleting archive directory [" + file + "]");
						
						// write activity log entry
						activityLog.onDeleteArchiveInstance(iuid, applicationEntityTitle);
						
						// delete the directory and all the files within the directory
						DirectoryUtility.deleteDirectory(file);
					}
				}
			}
		}

		LOG.trace("Exiting [deleteArchiveDirectories]");
	}

	/**
	 * This relies on renameTo, which is not guaranteed across file systems; a directory it can't
	 * move stays in the processing directory and is tried again on the next pass.
	 */
	private void archiveProcessingDirectories() throws IOException {

		LOG.info("Scanning directories to archive [" + processingDirectoryFile + "]");
		
		File[] fileArray = processingDirectoryFile.listFiles();
		for(File file : fileArray) {
			if(file.isDirectory()) {
				File instanceFile = DirectoryManager.getInstanceFile(file);
				if(instanceFile != null) {
					
					// find the elapsed milliseconds
					long lastModifiedTime = instanceFile.lastModified();
					long currentTime = System.currentTimeMillis();
					long elapsedMillis = currentTime - lastModifiedTime;

					// calculate the elapsed minutes
					long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);

					// if the elapsed minutes greater than or equal to the archive period
					if(elapsedMinutes >= archivePeriodInMinutes) {
						String iuid = file.getName();
						
						// move from processing to archive
						File newArchiveFile = new File(archiveDirectoryFile, iuid);

						LOG.info("Archiving directory [" + newArchiveFile + "]");
						
						// if archive file already exists, delete it
						if(newArchiveFile.exists())
							DirectoryUtility.deleteDirectory(newArchiveFile);
						
						// move to the archive directory, and write the activity log entry once it is there
						if(file.renameTo(newArchiveFile))
							activityLog.onArchiveInstance(iuid, applicationEntityTitle);
						else
							LOG.error("Unable to archive directory [" + file + "]");
					}
				}
			}
		}

		LOG.trace("Exiting [archiveProcessingDirectories]");
	}

}
