package com.ibm.healthcare.DICOM.nodes;

import com.ibm.broker.activitylog.ActivityLog;
import com.ibm.broker.javacompute.MbJavaComputeNode;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbOutputTerminal;
import com.ibm.broker.plugin.MbUserException;
import com.ibm.healthcare.DICOM.ActivityLogWriter;
import com.ibm.healthcare.DICOM.ArchiveManager;
import com.ibm.healthcare.DICOM.DICOMReceiver;
import com.ibm.healthcare.DICOM.DirectoryManager;
import com.ibm.healthcare.DICOM.DirectoryManager.DirectoryState;
import com.ibm.healthcare.DICOM.model.DICOM;
import com.ibm.healthcare.DICOM.resources.ResourceUtility;
import com.ibm.healthcare.DICOM.utility.ConfigurationUtility;
import com.ibm.healthcare.DICOM.utility.DICOMUtility;
import com.ibm.healthcare.DICOM.utility.FileHandler;
import com.ibm.healthcare.DICOM.utility.UserDefinedProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User defined node for WMB.
 * The DICOM C-STORE receiver for WMB. Handles incoming DICOM C-STORE requests.
 * Waits for files to arrive in a processing directory. Inserts DICOM files into a queue.
 * 
 */
public class DICOMInput extends MbJavaComputeNode
{
	public static final String copyright = "Licensed Material - Property of Example " +
			"5724-E11, 5724-E26 " +
			"(c)Copyright Example Corp. 2012 - All Rights Reserved. " +
			"US Government Users Restricted Rights - Use," +
			"duplication or disclosure restricted by GSA ADP " +
			"Schedule Contract with Example Corp.";
	private static Logger LOG = LoggerFactory.getLogger(DICOMInput.class);

	// error if DICOM that has been processed is larger than 4 mb (mega bytes)
	private long MAXIMUM_FILE_SIZE = 4 * 1024 * 1024;

	// DICOM receiver
	private DICOMReceiver receiver = null;

	// remember configuration values for diagnostic messages
	private String applicationEntityTitle;

	// remember TCP/IP address and port
	private String addressAndPort;

	// presentation contexts (transfer capabilities)
	private String configurableServiceName = "";

	// activity log logger for DICOM C-STORE processing
	private ActivityLogWriter activityLog;

	// automates archival of DICOM instances to a local file system directory
	private ArchiveManager archiveManager;

	/**
	 * onInitialize() is called when the node is initialized for operation. DICOM receiver 
	 * is configured and listener is started. 
	 */
	public void onInitialize() throws MbException
	{
		try
		{
			LOG.info("Configuring DICOM communications [" + getName() + "]");
			ResourceUtility.initResourceBundle();

			activityLog = new ActivityLogWriter(this, ActivityLog.NODETYPE.INPUT);
			receiver = new DICOMReceiver(activityLog);

			// DICOM configuration parameters
			configureReceiver();

			// override default configuration parameters set in DICOMReceiver
			receiver.setStorageCommitReuseFrom(false);
			// Storage commit reuse is turned off in both directions regardless of the defaults in
			// DICOMReceiver.
			receiver.setStorageCommitReuseTo(false);
			receiver.setPackPDV(true);
			receiver.setTcpNoDelay(true);

			// DICOM transfer syntaxes
			receiver.initTransferCapability();

			// clear inbound directories
			receiver.clearInboundDirectories();

			// configure automatic archival of DICOM instances to a local file system directory
			configureArchiveManager();

			LOG.info("Starting DICOM communications [" + getName() + "]");
			// The receiver starts listening last, only after configuration and archive setup have
			// succeeded.
			receiver.start();
			LOG.info("DICOM communications started [" + getName() + "]");

		} catch (Throwable throwable)
		{
			// Clearing the receiver on failure means onDelete will not try to stop a receiver that
			// was only partly set up.
			receiver = null;
			throw new MbUserException(this, "onInitialize()", "", "", throwable.toString(), null);
		}

	}

	/**
	 * Configure DICOM receiver using user defined attributes.
	 * 
	 * @throws Exception
	 */
	private void configureReceiver() throws Exception
	{
		LOG.info("Configuring DICOM receiver [" + this.getName() + "]");

		// tags to exclude from processing
		Object excludeTagsValue = this.getUserDefinedAttribute(UserDefinedProperties.INPUT_EXCLUDE_TAGS);
		if (excludeTagsValue != null)
		{
			String excludeTagsText = excludeTagsValue.toString();
			LOG.info("Exclude DICOM tags [" + excludeTagsText + "]");
			int[] excludeTags = DICOMUtility.splitExcludeTags(excludeTagsText);
			receiver.setExcludeTags(excludeTags);
		}

		// tcpip address:port
		Object addressAndPortValues = this.getUserDefinedAttribute(UserDefinedProperties.INPUT_ADDRESS_AND_PORT);
		if (addressAndPortValues != null)
		{
			String addressAndPortText = addressAndPortValues.toString();
			String[] addressAndPort = DICOMUtility.splitAddressAndPort(addressAndPortText);
			// addressAndPort is kept only for diagnostics in evaluate's error report.
			// Integer.parseInt below throws if the port part is not numeric, and that aborts
			// initialization.
			this.addressAndPort = addressAndPort[0] + ":" + addressAndPort[1];

			String address = addressAndPort[0];
			int port = Integer.parseInt(addressAndPort[1]);
			receiver.setPort(port);
			receiver.setHostName(addressAndPort[0]);
			LOG.info("TCP/IP address [" + address + "] port [" + port + "]");
		}

		// application entity title
		Object applicationEntityTitleValue = this.getUserDefinedAttribute(UserDefinedProperties.INPUT_APPLICATION_ENTITY_TITLE);
		if (applicationEntityTitleValue != null)
		{
			this.applicationEntityTitle = applicationEntityTitleValue.toString();
			String applicationEntityTitleText = applicationEntityTitleValue.toString();
			receiver.setApplicationEntityTitle(applicationEntityTitleText);
			LOG.info("Application entity title [" + applicationEntityTitleText + "]");
		}

		// processing directory
		Object processingDirectoryValue = this.getUserDefinedAttribute(UserDefinedProperties.INPUT_PROCESSING_DIRECTORY);
		if (processingDirectoryValue != null)
		{
			String processingDirectoryText = processingDirectoryValue.toString();
			LOG.info("Processing directory [" + processingDirectoryText + "]");
			String currentBrokerName = this.getBroker().getName();
			File processingDirectory = ConfigurationUtility.getProcessingDirectory(currentBrokerName,
					processingDirectoryText);
			receiver.setProcessingDirectory(processingDirectory);
		}

		// connection timeout
		Object connectionTimeoutValue = this.getUserDefinedAttribute(UserDefinedProperties.INPUT_CONNECTION_TIMEOUT);
		if (connectionTimeoutValue != null)
		{
			String connectionTimeoutText = connectionTimeoutValue.toString();
			// An empty string means the attribute was left blank, and the receiver's default
			// timeout is kept.
			if (connectionTimeoutText.length() > 0)
			{
				int connectionTimeout = Integer.parseInt(connectionTimeoutText);
				LOG.info("Connection timeout (seconds) [" + connectionTimeout + "]");
				// The value is entered in seconds and passed on in milliseconds, for example 30
				// becomes 30000. The receiver is set before the check below, and a zero or
				// negative value then stops initialization.
				connectionTimeout = connectionTimeout * DICOMUtility.MILLISECONDS;
				receiver.setConnectionTimeout(connectionTimeout);
				if (connectionTimeout <= 0)
				{
					String exceptionMessage = ResourceUtility.invalidConnectionTimeout + " ["
							+ this.getName() + "]";
					LOG.error(exceptionMessage);
					throw new IllegalArgumentException(exceptionMessage);
				}
			}
		}

		// storage commit port
		Object storageCommitPortValue = this.getUserDefinedAttribute(UserDefinedProperties.INPUT_STORAGE_COMMIT_PORT);
		if (storageCommitPortValue != null)
		{
			String storageCommitPortText = storageCommitPortValue.toString();
			if (storageCommitPortText.length() > 0)
			{
				int storageCommitPort = Integer.parseInt(storageCommitPortText);
				LOG.info("Storage commit port [" + storageCommitPort + "]");
				receiver.setStorageCommitPort(storageCommitPort);
				// Storage commitment is switched on only when a port is given. Leaving the
				// attribute blank keeps it in its default state.
				receiver.setStorageCommitEnabled(true);
			}
		}

		// presentation contexts (transfer capabilities) service name
		Object presentationContextsValue = this.getUserDefinedAttribute(UserDefinedProperties.INPUT_CONFIGURABLE_SERVICE_NAME);
		if (presentationContextsValue != null)
		{
			this.configurableServiceName = presentationContextsValue.toString();
			String presentationContextsText = presentationContextsValue.toString();
			LOG.info("Configurable service name [" + presentationContextsText + "]");
			DICOM presentationContexts = ConfigurationUtility
					.loadUserDefinedConfigurableService(presentationContextsText);
			receiver.setPresentationContexts(presentationContexts);
		}

		LOG.info("Finished configuring DICOM receiver [" + this.getName() + "]");
	}

	/**
	 * Configure archive manager using user defined attributes.
	 * 
	 * @throws Exception
	 */
	private void configureArchiveManager() throws Exception
	{
		LOG.info("Configuring input archive manager [" + this.getName() + "]");

		// processing directory
		Object processingDirectoryValue = this.getUserDefinedAttribute(UserDefinedProperties.INPUT_PROCESSING_DIRECTORY);
		if (processingDirectoryValue != null)
		{
			String processingDirectoryText = processingDirectoryValue.toString();
			LOG.info("Processing directory [" + processingDirectoryText + "]");
			String currentBrokerName = this.getBroker().getName();
			File processingDirectory = ConfigurationUtility.getProcessingDirectory(currentBrokerName,
					processingDirectoryText);
			archiveManager = new ArchiveManager(activityLog, processingDirectory);
		}

		// application entity title
		Object applicationEntityTitleValue = this.getUserDefinedAttribute(UserDefinedProperties.INPUT_APPLICATION_ENTITY_TITLE);
		if (applicationEntityTitleValue != null)
		{
			String applicationEntityTitle = applicationEntityTitleValue.toString();
			// archiveManager exists only if ProcessingDirectory was set above. Setting this title
			// without that attribute would throw a NullPointerException.
			archiveManager.setApplicationEntityTitle(applicationEntityTitle);
		}

		// archive period in hours
		Object archivePeriodInHoursValue = this.getUserDefinedAttribute(UserDefinedProperties.INPUT_ARCHIVE_PERIOD);
		if (archivePeriodInHoursValue != null)
		{
			String archivePeriodInHoursText = archivePeriodInHoursValue.toString();
			if (archivePeriodInHoursText.length() > 0)
			{
				double archivePeriodInHours = Double.parseDouble(archivePeriodInHoursText);
				// Hours may be fractional and are truncated to whole minutes, for example 1.5
				// hours becomes 90 minutes. A value below 1/60 hour truncates to 0 and is rejected
				// below.
				int archivePeriodInMinutes = (int) (archivePeriodInHours * DICOMUtility.MINUTES_PER_HOUR);
				LOG.info("Archive period (minutes) [" + archivePeriodInMinutes + "]");
				archiveManager.setArchivePeriodInMinutes(archivePeriodInMinutes);
				if (archivePeriodInMinutes <= 0)
				{
					String exceptionMessage = ResourceUtility.invalidArchivePeriodInHours + " ["
							+ this.getName() + "]";
					LOG.error(exceptionMessage);
					throw new IllegalArgumentException(exceptionMessage);
				}
			}
		}

		// delete archive period in hours
		Object deleteArchivePeriodInHoursValue = this.getUserDefinedAttribute(UserDefinedProperties.INPUT_DELETE_ARCHIVE_PERIOD);
		if (deleteArchivePeriodInHoursValue != null)
		{
			String deleteArchivePeriodInHoursText = deleteArchivePeriodInHoursValue.toString();
			if (deleteArchivePeriodInHoursText.length() > 0)
			{
				double deleteArchivePeriodInHours = Double.parseDouble(deleteArchivePeriodInHoursText);
				// The same conversion applies here, for example 0.01 hours is 0.6 minutes, which
				// truncates to 0 and is rejected.
				int deleteArchivePeriodInMinutes = (int) (deleteArchivePeriodInHours * DICOMUtility.MINUTES_PER_HOUR);
				LOG.info("Delete archive period (minutes) [" + deleteArchivePeriodInMinutes + "]");
				archiveManager.setDeleteArchivePeriodInMinutes(deleteArchivePeriodInMinutes);
				if (deleteArchivePeriodInMinutes <= 0)
				{
					String exceptionMessage = ResourceUtility.invalidDeleteArchivePeriodInHours + " ["
							+ this.getName() + "]";
					LOG.error(exceptionMessage);
					throw new IllegalArgumentException(exceptionMessage);
				}
			}
		}

		LOG.info("Finished configuring archive manager [" + this.getName() + "]");
	}

	/**
	 * This method is called when the node operation is terminated. 
	 * DICOM receiver is stopped.
	 */
	public void onDelete()
	{
		if (receiver != null)
		{
			LOG.info("Stopping DICOM receiver [" + this.getName() + "]");
			receiver.stop();
			LOG.info("DICOM receiver stopped [" + this.getName() + "]");
			receiver = null;
		}
	}

	/**
	 * Escape text for use as XML element content.
	 */
	private static String escapeXml(String text)
	{
		// String.valueOf turns a null argument into the text "null" rather than throwing.
		// Ampersand is replaced first so the entities added for < and > are not escaped a second
		// time. Quotes are left alone, which is enough for element content but not for attribute
		// values.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Propagate a failed DICOM file to the alternate terminal. Parameter iuid is the SOPInstanceUID
	 * for the failed DICOM file.
	 */
	private void propagateFailedMessage(MbMessageAssembly inputAssembly, File instanceDirectory,
			String iuid, String failureReason, String errorComment) throws Exception
	{
		LOG.error("DICOM instance failed [" + iuid + "," + failureReason + "]");
		MbMessage outputMessage = new MbMessage();
		MbMessageAssembly outputAssembly = new MbMessageAssembly(inputAssembly, outputMessage);
		MbOutputTerminal alternateTerminal = this.getOutputTerminal("alternate");

		MbElement outputRoot = outputMessage.getRootElement();

		// create an XML result describing the failure
		errorComment = (errorComment == null) ? "" : errorComment;
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<SOPInstanceUID>" + escapeXml(iuid) + "</SOPInstanceUID>");
		stringBuilder.append("<FailureReason>" + escapeXml(failureReason) + "</FailureReason>");
		stringBuilder.append("<ErrorComment>" + escapeXml(errorComment) + "</ErrorComment>");
		String failedMessage = "<DICOM:Results xmlns:DICOM=\"" + DICOMUtility.DICOM_NAMESPACE + "\">"
				+ stringBuilder.toString() + "</DICOM:Results>";
		// The bytes are UTF-8 and 1208 is the matching CCSID, so the XMLNSC parser decodes them in
		// the same encoding they were written in.
		outputRoot.createElementAsLastChildFromBitstream(failedMessage.getBytes(DICOMUtility.UTF8_ENCODING), "XMLNSC",
				null, null, null, DICOMUtility.UTF8_CCSID, DICOMUtility.UTF8_CCSID, 0);

		LOG.info("Propagating failed DICOM instance [" + iuid + "]");
		alternateTerminal.propagate(outputAssembly);
		LOG.info("Finished propagating failed DICOM instance [" + iuid + "]");

		// The directory is marked FAILED only after the alternate propagate returns. If that
		// propagate throws, the state is left as it was and the next evaluate may pick the
		// instance up again.
		DirectoryManager.setDirectoryState(instanceDirectory, DirectoryState.FAILED);
		return;
	}

	/**
	 * Propagate the converted XML file of a DICOM instance as a BLOB message to the out
	 * terminal and mark the instance directory as ready.
	 * 
	 * @param inputAssembly message assembly to propagate
	 * @param iuid SOPInstanceUID for DICOM file
	 */
	private void propagateMessage(MbMessageAssembly inputAssembly, String iuid) throws Throwable
	{
		LOG.info("Propagating DICOM file [" + iuid + "]");
		File destinationDirectory = receiver.getProcessingDirectory();
		File instanceDirectory = DirectoryManager.getInstanceDirectory(destinationDirectory, iuid);
		File outputFile = new File(instanceDirectory, iuid + ".xml");

		// variables to construct an output message for processing by a user-written node
		MbOutputTerminal outputTerminal = null;
		MbMessage outputMessage = new MbMessage();
		MbMessageAssembly outputAssembly = null;

		LOG.info("Processing DICOM instance [" + iuid + "]");
		String absolutePath = outputFile.getAbsolutePath();
		String fileContents = FileHandler.readFileContents(absolutePath);
		Charset charSet = FileHandler.getCharset();
		byte[] contentBytes = fileContents.getBytes(charSet);
		LOG.info("DICOM file processed successfully [" + iuid + "]");

		outputAssembly = new MbMessageAssembly(inputAssembly, outputMessage);
		outputTerminal = this.getOutputTerminal("out");

		// append binary data
		MbElement outputRoot = outputMessage.getRootElement();
		MbElement outputParser = outputRoot.createElementAsLastChild("NONE");
		outputParser.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "BLOB", contentBytes);

		try
		{
			LOG.info("Propagating DICOM instance [" + iuid + "]");
			activityLog.onReceiveSendToQueueStart(iuid, applicationEntityTitle);
			outputTerminal.propagate(outputAssembly);
			LOG.info("Finished propagating DICOM instance [" + iuid + "]");
			activityLog.onReceiveSendToQueueEnd(iuid, applicationEntityTitle);
		} catch (Throwable throwable)
		{
			activityLog.onReceiveSendToQueueFailed(iuid, applicationEntityTitle);
			String errorMessage = throwable.getMessage();
			LOG.error("Propagate DICOM instance to queue failed [" + iuid + "," + errorMessage
					+ "]");
			throw throwable;
		}

		// READY is set only when propagation to the out terminal succeeds. On failure the
		// throwable is rethrown before this line, so the directory keeps its earlier state.
		DirectoryManager.setDirectoryState(instanceDirectory, DirectoryState.READY);
	}

	/**
	 * Convert a DICOM instance to an XML file and check its size. Instances that fail
	 * conversion or are too large are propagated to the alternate terminal.
	 * 
	 * @param inputAssembly message assembly to propagate
	 * @param iuid SOPInstanceUID for DICOM file
	 * @return true if DICOM file converted successfully otherwise false
	 */
	private boolean convertDICOMInstance(MbMessageAssembly inputAssembly, String iuid) throws Throwable
	{
		File destinationDirectory = receiver.getProcessingDirectory();
		LOG.info("Converting DICOM instance [" + destinationDirectory + "," + iuid + "]");
		File instanceDirectory = DirectoryManager.getInstanceDirectory(destinationDirectory, iuid);

		try
		{
			// create DICOM xml file
			receiver.convertDICOMInstance(iuid);

			// check for large objects
			File outputFile = new File(instanceDirectory, iuid + ".xml");
			if (!outputFile.exists())
			{
				String outputFileName = outputFile.toString();
				LOG.warn("DICOM file does not exist [" + outputFileName + "]");
				throw new FileNotFoundException(outputFileName);
			}

			long outputFileSize = outputFile.length();
			// The limit is checked against the converted XML file, not the received DICOM file.
			// MAXIMUM_FILE_SIZE is 4 * 1024 * 1024 = 4194304 bytes, so a file of 4194305 bytes is
			// rejected.
			if (outputFileSize > this.MAXIMUM_FILE_SIZE)
			{
				LOG.error("DICOM processing failed because it is too large (>4MB) [" + iuid + "]");
				activityLog.onLargeInstanceFailed(iuid, applicationEntityTitle);

				// propagate this DICOM instance as failed
				String failureReason = ResourceUtility.activityLogLargeInstanceFailed;
				propagateFailedMessage(inputAssembly, instanceDirectory, iuid, failureReason, null);
				return false;
			}
		} catch (Throwable throwable)
		{
			LOG.error("Failed to process DICOM instance [" + iuid + "]");
			activityLog.onProcessInstanceFailed(iuid, applicationEntityTitle);

			// propagate this DICOM instance as failed
			String failureReason = ResourceUtility.activityLogProcessInstanceFailed;
			String errorComment = throwable.getMessage();
			// Some exceptions carry no message, so toString is used instead to keep at least the
			// exception class name in the error comment.
			errorComment = (errorComment != null) ? errorComment : throwable.toString();
			propagateFailedMessage(inputAssembly, instanceDirectory, iuid, failureReason, errorComment);
			return false;
		}

		return true;
	}

	/**
	 * Called by the message broker to process the input message.
	 */
	@Override
	public void evaluate(MbMessageAssembly inputAssembly) throws MbException
	{
		File destinationDirectory = receiver.getProcessingDirectory();
		LOG.debug("Checking for DICOM arrivals [" + destinationDirectory + "]");
		// This placeholder stands until the first ARRIVED directory is found. After that, iuid
		// holds the last instance attempted.
		String iuid = ResourceUtility.instanceNotAvailable;
		try
		{
			// do archive processing 
			archiveManager.doArchiveProcessing();

			// look at all directories in destination directory, the root of the tree
			for (File currentFile : destinationDirectory.listFiles())
			{
				if (!currentFile.isDirectory())
				{
					continue; // files are not processed
				}

				// every directory is a unique DICOM instance
				DirectoryState state = DirectoryManager.getDirectoryState(currentFile);
				// Only directories in the ARRIVED state are converted, so instances already marked
				// READY or FAILED are skipped on later calls.
				if (state != DirectoryState.ARRIVED)
				{
					continue;
				}

				iuid = currentFile.getName();
				boolean convertResult = convertDICOMInstance(inputAssembly, iuid);
				if (convertResult)
				{
					// propagate a message with the convert file contents
					propagateMessage(inputAssembly, iuid);
				}
			}
		} catch (Throwable exception)
		{
			// Any failure, including one from a single instance during propagation, aborts the
			// rest of the scan for this call. The configured title, address and service name are
			// attached as diagnostics.
			LOG.error("Exception in DICOM C-STORE receiver [" + this.applicationEntityTitle + "]",
					exception);
			throw new MbUserException(this, "evaluate()", "", "", exception.toString(), new Object[] {
					ResourceUtility.applicationEntityTitle + " [" + this.applicationEntityTitle + "]",
					ResourceUtility.addressAndPort + " [" + this.addressAndPort + "]",
					ResourceUtility.configurableServiceName + " [" + this.configurableServiceName
							+ "]", });
		}

		return;
	}
}
