/*
 * Implements a message-flow node that turns each message's XML body into a DICOM file and sends it
 * to a remote application entity by C-STORE, logging the start, end or failure of each send to an
 * activity log. At initialization it reads the user-defined properties to build an archive
 * manager, which runs on its own thread over the processing directory, and also builds a sender.
 * Each message then gets a fresh sender from the same properties. All per-message work runs under
 * a one-permit semaphore from a static map keyed by processing directory, so every instance of
 * this class that shares a directory sends one message at a time. After a successful send an empty
 * output message goes to the out terminal, and any failure is rethrown as an MbUserException.
 */
package com.ibm.healthcare.DICOM.nodes;

import com.ibm.broker.activitylog.ActivityLog;
import com.ibm.broker.javacompute.MbJavaComputeNode;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbOutputTerminal;
import com.ibm.broker.plugin.MbUserException;
import com.ibm.broker.plugin.MbXPath;
import com.ibm.healthcare.DICOM.ActivityLogWriter;
import com.ibm.healthcare.DICOM.ArchiveManager;
import com.ibm.healthcare.DICOM.ArchiveManagerThread;
import com.ibm.healthcare.DICOM.DICOMSender;
import com.ibm.healthcare.DICOM.resources.ResourceUtility;
import com.ibm.healthcare.DICOM.utility.ConfigurationUtility;
import com.ibm.healthcare.DICOM.utility.DICOMUtility;
import com.ibm.healthcare.DICOM.utility.UserDefinedProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * DICOM C-STORE operation is performed here.
 * 
 */
public class DICOMOutput extends MbJavaComputeNode {

	public static final String copyright = "Licensed Material - Property of Example Corp 5724-E11, 5724-E26 " 
		+ "(c)Copyright Example Corp. 2012 - All Rights Reserved. US Government Users Restricted Rights "
		+ "- Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";   
	
	private static Logger LOG = LoggerFactory.getLogger(DICOMOutput.class);

	/**
	 * Semaphore locks keyed by processing directory, shared by all output nodes
	 */
	private static Map<String, Semaphore> destinationLocks = new HashMap<String, Semaphore>();
	
	/**
	 * Application entity title for this node
	 */
	private String applicationEntityTitle;
	
	/**
	 * TCP/IP address and port for the destination computer system
	 */
	private String addressAndPort;

	/**
	 * Name of the application accepting the incoming DICOM C-STORE
	 */
	private String remoteApplicationEntityTitle;

	/**
	 * Activity log writer for this node
	 */
	private ActivityLogWriter activityLog;

	/**
	 * Thread running the archive manager
	 */
	private ArchiveManagerThread archiveThread;

	/**
	 * Core archive manager code
	 */
	private ArchiveManager archiveManager;

	/**
	 * Processing directory for this node
	 */
	private String processingDirectory;
    
    @Override
    public void onInitialize() throws MbException
    {
        // Every Throwable from the steps below, such as a NumberFormatException from a malformed
        // property or an IllegalArgumentException from a range check, is wrapped in one
        // MbUserException, so a bad configuration fails node initialization.
        try {
    		LOG.info(new StringBuilder("Configuring DICOM sender [").append(getName()).append("]").toString());

    		ResourceUtility.initResourceBundle();
        	
    		// The activity log must exist before both configure methods run, because each passes
    		// it into the object it builds.
    		activityLog = new ActivityLogWriter(this, ActivityLog.NODETYPE.OUTPUT);
    		
    		// Runs before the thread is created, because the ArchiveManagerThread built from
    		// archiveManager needs that manager to be set.
    		configureArchiveManager();
    		
    		// The returned sender is not kept. The call validates the properties at initialization
    		// and fills the applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort
    		// and processingDirectory fields.
    		configureSender();

    		archiveThread = new ArchiveManagerThread(archiveManager);
    		archiveThread.startArchive();
    		
        }
        catch(Throwable t) {
            throw new MbUserException(this, "onInitialize()", "", "", t.toString(), null);
        }
    }

    @Override
    public void onDelete()
    {
		// The null check covers an onInitialize that threw before the thread was built. Clearing
		// the field means a second call does nothing.
		if (archiveThread != null) {
			archiveThread.stopArchive();
			archiveThread = null;
		}
    }

	/**
	 * Initialize the DICOM C-STORE sender
	 * 
	 * @return instance of DICOMSender
	 */
	private DICOMSender configureSender() throws Exception {
		// The packing, presentation-context and TCP no-delay settings are fixed here for every
		// sender, before any property is applied.
		DICOMSender sender = new DICOMSender(activityLog);
		sender.setPackPDV(true);
		sender.setOfferDefaultTransferSyntaxInSeparatePresentationContext(false);
		sender.setTcpNoDelay(true);

		// Configuration parameters
		// address and port value
		Object addressAndPortValues = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_ADDRESS_AND_PORT);
		// A null attribute means the property is absent. In that case the field and the sender's
		// host and port are left unchanged, and the same holds for each property below.
		if (addressAndPortValues != null) {
			addressAndPort = addressAndPortValues.toString();

			// The local array shadows the field of the same name, which is why the field is read
			// through this. Element 0 is the host and element 1 the port.
			String[] addressAndPort = DICOMUtility.splitAddressAndPort(this.addressAndPort);
			String address = addressAndPort[0];
			sender.setHostName(address);

			// A non-numeric port throws NumberFormatException, which propagates to the caller.
			int port = Integer.parseInt(addressAndPort[1]);
			sender.setPort(port);

			LOG.info(new StringBuilder("TCP/IP address [").append(address).append("] port [").append(port).append("]").toString());
		}

		// calling application entity title
		Object applicationEntityTitleValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_APPLICATION_ENTITY_TITLE);
		if (applicationEntityTitleValue != null) {
			applicationEntityTitle = applicationEntityTitleValue.toString();

			LOG.info(new StringBuilder("Application entity title [").append(applicationEntityTitle).append("]").toString());

			sender.setApplicationEntityTitle(applicationEntityTitle);
		}

		// called application entity title
		Object remoteApplicationEntityTitleValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_REMOTE_APPLICATION_ENTITY_TITLE);
		if (remoteApplicationEntityTitleValue != null) {
			remoteApplicationEntityTitle = remoteApplicationEntityTitleValue.toString();

			LOG.info(new StringBuilder("Remote application entity title [").append(remoteApplicationEntityTitle).append("]").toString());

			sender.setRemoteApplicationEntityTitle(remoteApplicationEntityTitle);
		}

		// processing directory
		Object processingDirectoryValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_PROCESSING_DIRECTORY);
		if (processingDirectoryValue != null) {
			String processingDirectoryText = processingDirectoryValue.toString();

			LOG.info(new StringBuilder("Processing directory [").append(processingDirectoryText).append("]").toString());

			// The configured text is resolved against the current broker name. The absolute path
			// is kept as a string because evaluate uses it as the key for the shared directory
			// lock.
			String currentBrokerName = getBroker().getName();
			File processingDirectory = ConfigurationUtility.getProcessingDirectory(currentBrokerName, processingDirectoryText);
			this.processingDirectory = processingDirectory.getAbsolutePath();

			sender.setProcessingDirectory(processingDirectory);
		}

		// connection timeout (SECONDS)
		Object connectionTimeoutValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_CONNECTION_TIMEOUT);
		if (connectionTimeoutValue != null) {
			String connectionTimeoutText = connectionTimeoutValue.toString();

			// Empty text is skipped and leaves the sender's own default, and the same holds for
			// each property tested this way below.
			if (connectionTimeoutText.length() > 0) {
				int connectionTimeout = Integer.parseInt(connectionTimeoutText);

				LOG.info(new StringBuilder("Connection timeout (seconds) [").append(connectionTimeout).append("]").toString());
				
				// The value is given in seconds and is scaled by DICOMUtility.MILLISECONDS before
				// the sender receives it. The range check runs on the scaled value, so an entry of
				// 0 or -5 is rejected.
				connectionTimeout *= DICOMUtility.MILLISECONDS;
				sender.setConnectionTimeout(connectionTimeout);

				if (connectionTimeout <= 0) {
					String exceptionMessage = new StringBuilder(String.valueOf(ResourceUtility.invalidConnectionTimeout)).append(" [").append(getName()).append("]").toString();
					LOG.error(exceptionMessage);
					throw new IllegalArgumentException(exceptionMessage);
				}
			}
		}

		// operation priority
		Object operationPriorityValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_OPERATION_PRIORITY);
		// Unlike the properties around it, this one has no empty-text test, so an empty string is
		// passed to the sender as is.
		if (operationPriorityValue != null) {
			String operationPriorityText = operationPriorityValue.toString();

			LOG.info(new StringBuilder("Operation priority [").append(operationPriorityText).append("]").toString());

			sender.setOperationPriority(operationPriorityText);
		}

		// explicit encoding of sequences with undefined length, even if
		// length is zero
		Object explicitEncodeSequencesIfZeroValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_EXPLICIT_ENCODE_SEQUENCES_IF_ZERO);
		if (explicitEncodeSequencesIfZeroValue != null) {
			String explicitEncodeSequencesIfZeroText = explicitEncodeSequencesIfZeroValue.toString();

			if (explicitEncodeSequencesIfZeroText.length() > 0) {
				// Boolean.parseBoolean gives true only for "true" in any letter case. Any other
				// non-empty text, such as "yes" or "1", sets the option to false and does not
				// raise an error.
				boolean explicitEncodeSequencesIfZero = Boolean.parseBoolean(explicitEncodeSequencesIfZeroText);

				LOG.info(new StringBuilder("Explicit encode sequences if zero [").append(explicitEncodeSequencesIfZeroText).append("]").toString());

				sender.setExplicitEncodeSequencesIfZero(explicitEncodeSequencesIfZero);
			}
		}

		// explicit encoding of sequences with undefined length
		Object explicitEncodeSequencesValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_EXPLICIT_ENCODE_SEQUENCES);
		if (explicitEncodeSequencesValue != null) {
			String explicitEncodeSequencesText = explicitEncodeSequencesValue.toString();

			if (explicitEncodeSequencesText.length() > 0) {
				boolean explicitEncodeSequences = Boolean.parseBoolean(explicitEncodeSequencesText);

				LOG.info(new StringBuilder("Explicit encode sequences [").append(explicitEncodeSequencesText).append("]").toString());

				sender.setExplicitEncodeSequences(explicitEncodeSequences);
			}
		}

		// explicit encoding of sequence items with undefined length, even if length is zero
		Object explicitEncodeSequenceItemsIfZeroValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_EXPLICIT_ENCODE_SEQUENCE_ITEMS_IF_ZERO);
		if (explicitEncodeSequenceItemsIfZeroValue != null) {
			String explicitEncodeSequenceItemsIfZeroText = explicitEncodeSequenceItemsIfZeroValue.toString();

			if (explicitEncodeSequenceItemsIfZeroText.length() > 0) {
				boolean explicitEncodeSequenceItemsIfZero = Boolean.parseBoolean(explicitEncodeSequenceItemsIfZeroText);

				LOG.info(new StringBuilder("Explicit encode sequence items if zero [").append(explicitEncodeSequenceItemsIfZeroText).append("]").toString());

				sender.setExplicitEncodeSequenceItemsIfZero(explicitEncodeSequenceItemsIfZero);
			}
		}

		// explicit encoding of sequence items with undefined length
		Object explicitEncodeSequenceItemsValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_EXPLICIT_ENCODE_SEQUENCE_ITEMS);
		if (explicitEncodeSequenceItemsValue != null) {
			String explicitEncodeSequenceItemsText = explicitEncodeSequenceItemsValue.toString();

			if (explicitEncodeSequenceItemsText.length() > 0) {
				boolean explicitEncodeSequenceItems = Boolean.parseBoolean(explicitEncodeSequenceItemsText);

				LOG.info(new StringBuilder("Explicit encode sequence items [").append(explicitEncodeSequenceItemsText).append("]").toString());

				sender.setExplicitEncodeSequenceItems(explicitEncodeSequenceItems);
			}
		}

		// include group length attributes in output
		Object includeGroupLengthAttributesValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_INCLUDE_GROUP_LENGTH_ATTRIBUTES);
		if (includeGroupLengthAttributesValue != null) {
			String includeGroupLengthAttributesText = includeGroupLengthAttributesValue.toString();

			if (includeGroupLengthAttributesText.length() > 0) {
				boolean includeGroupLengthAttributes = Boolean.parseBoolean(includeGroupLengthAttributesText);

				LOG.info(new StringBuilder("Include group length attributes [").append(includeGroupLengthAttributes).append("]").toString());

				sender.setIncludeGroupLengthAttributes(includeGroupLengthAttributes);
			}
		}

		// port to listen for DICOM storage commit responses; setting it enables storage commit
		Object storageCommitPortValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_STORAGE_COMMIT_PORT);
		if (storageCommitPortValue != null) {
			String storageCommitPortText = storageCommitPortValue.toString();

			if (storageCommitPortText.length() > 0) {
				// A non-numeric port throws NumberFormatException. A valid port also turns storage
				// commit on in the next line, so leaving the property empty keeps storage commit
				// at the sender's default.
				int storageCommitPort = Integer.parseInt(storageCommitPortText);

				LOG.info(new StringBuilder("Storage commit port [").append(storageCommitPort).append("]").toString());

				sender.setEnableStorageCommit(true);
				sender.setStorageCommitPort(storageCommitPort);
			}
		}

		// maximum wait time for storage commit responses (SECONDS)
		Object maximumWaitTimeStorageCommitResponsesValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_MAXIMUM_WAIT_TIME_STORAGE_COMMIT_RESPONSE);
		if (maximumWaitTimeStorageCommitResponsesValue != null) {
			String maximumWaitTimeStorageCommitResponsesText = maximumWaitTimeStorageCommitResponsesValue.toString();

			if (maximumWaitTimeStorageCommitResponsesText.length() > 0) {
				// This wait time stays in seconds and is not scaled, unlike the connection timeout
				// above. Zero or a negative value is rejected after the setter runs.
				int maximumWaitTimeStorageCommitResponses = Integer.parseInt(maximumWaitTimeStorageCommitResponsesText);
				LOG.info(new StringBuilder("Maximum wait time storage commit responses (seconds) [").append(maximumWaitTimeStorageCommitResponses).append("]").toString());

				sender.setMaximumWaitTimeStorageCommitResponses(maximumWaitTimeStorageCommitResponses);

				if (maximumWaitTimeStorageCommitResponses <= 0) {
					String exceptionMessage = new StringBuilder(String.valueOf(ResourceUtility.invalidMaximumWaitTimeStorageCommitResponses)).append(" [").append(getName()).append("]").toString(); 
					LOG.error(exceptionMessage);
					throw new IllegalArgumentException(exceptionMessage);
				}
			}
		}

		return sender;
	}

	/**
	 * Builds the archive manager from the same user-defined properties the sender uses. The
	 * processing directory must be set, because every later step in this method calls a setter on
	 * archiveManager.
	 */
	private void configureArchiveManager() throws Exception {
    	LOG.info(new StringBuilder("Configuring output archive manager [").append(getName()).append("]").toString());
    	
        // processing directory
        Object processingDirectoryValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_PROCESSING_DIRECTORY);
        if (processingDirectoryValue != null) {
        	String processingDirectoryText = processingDirectoryValue.toString();
        	
        	LOG.info(new StringBuilder("Processing directory [").append(processingDirectoryText).append("]").toString());
        	
        	String currentBrokerName = getBroker().getName();
			File processingDirectory = ConfigurationUtility.getProcessingDirectory(currentBrokerName, processingDirectoryText);

			// This is the only place where archiveManager is created, so the application entity
			// title and period setters below depend on this branch having run.
			archiveManager = new ArchiveManager(activityLog, processingDirectory);
        }

        // application entity title
        Object applicationEntityTitleValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_APPLICATION_ENTITY_TITLE);
        if (applicationEntityTitleValue != null) {
        	String applicationEntityTitle = applicationEntityTitleValue.toString();
        	archiveManager.setApplicationEntityTitle(applicationEntityTitle);
        }
                
        // archive period (configured in hours, stored in MINUTES)
        Object archivePeriodInHoursValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_ARCHIVE_PERIOD);
        if (archivePeriodInHoursValue != null) {
        	String archivePeriodInHoursText = archivePeriodInHoursValue.toString();

        	if (archivePeriodInHoursText.length() > 0) {
            	// The entry is in hours and may be fractional. It is multiplied by
            	// DICOMUtility.MINUTES_PER_HOUR and cast to int, which truncates toward zero, so
            	// half an hour gives half of MINUTES_PER_HOUR minutes. A value too small to reach
            	// one minute truncates to 0 and is rejected below.
            	int archivePeriodInMinutes = (int) (Double.parseDouble(archivePeriodInHoursText) * DICOMUtility.MINUTES_PER_HOUR);

            	LOG.info(new StringBuilder("Archive period (minutes) [").append(archivePeriodInMinutes).append("]").toString());
        		
            	archiveManager.setArchivePeriodInMinutes(archivePeriodInMinutes);

            	// Zero or negative minutes throw after the setter has run, and onInitialize turns
            	// that into a failed initialization.
            	if (archivePeriodInMinutes <= 0) {
        			String exceptionMessage = new StringBuilder(String.valueOf(ResourceUtility.invalidArchivePeriodInHours)).append(" [").append(getName()).append("]").toString();
        			LOG.error(exceptionMessage);
        			
        			throw new IllegalArgumentException(exceptionMessage);
            	}
        	}
        }

        // delete archive period (configured in hours, stored in MINUTES)
        Object deleteArchivePeriodInHoursValue = getUserDefinedAttribute(UserDefinedProperties.OUTPUT_DELETE_ARCHIVE_PERIOD);
        if (deleteArchivePeriodInHoursValue != null) {
        	String deleteArchivePeriodInHoursText = deleteArchivePeriodInHoursValue.toString();

        	if (deleteArchivePeriodInHoursText.length() > 0) {
            	// This uses the same hours-to-minutes conversion and truncation as the archive
            	// period, with its own error text.
            	int deleteArchivePeriodInMinutes = (int) (Double.parseDouble(deleteArchivePeriodInHoursText) * DICOMUtility.MINUTES_PER_HOUR);

            	LOG.info(new StringBuilder("Delete archive period (minutes) [").append(deleteArchivePeriodInMinutes).append("]").toString());
        		
            	archiveManager.setDeleteArchivePeriodInMinutes(deleteArchivePeriodInMinutes);

            	if (deleteArchivePeriodInMinutes <= 0) {
        			String exceptionMessage = new StringBuilder(String.valueOf(ResourceUtility.invalidDeleteArchivePeriodInHours)).append(" [").append(getName()).append("]").toString();
        			LOG.error(exceptionMessage);
        			
        			throw new IllegalArgumentException(exceptionMessage);
            	}
        	}
        }

    	LOG.info(new StringBuilder("Finished configuring archive manager [").append(getName()).append("]").toString());
	}

	/**
	 * Create the output instance to use with transferring the file
	 * 
	 * @param sender configured instance of the DICOM sender
	 * @param inputAssembly assembly containing the message
	 * @return the output file created
	 * @throws Exception
	 */
	public File createOutputFile(DICOMSender sender, MbMessageAssembly inputAssembly) throws Exception {
		// The thread name is used only to label log lines and the missing-location error.
		String threadName = Thread.currentThread().getName();

		// The source directory comes from the global environment, not from the message body.
		// Exactly one /Location element must be present there.
		MbElement environment = inputAssembly.getGlobalEnvironment().getRootElement();
		MbXPath locationExpression = new MbXPath("/Location");
		@SuppressWarnings("unchecked")
		List<MbElement> inputDirectoryList = (List<MbElement>) environment.evaluateXPath(locationExpression);

		// No /Location element, or more than one, counts as a missing source location and raises a
		// plain Exception, which evaluate catches.
		if (inputDirectoryList.size() != 1) {
			String exceptionMessage = new StringBuilder(String.valueOf(ResourceUtility.sourceLocationIsMissing)).append(" [").append(threadName).append("]").toString();
			LOG.error(exceptionMessage);
			throw new Exception(exceptionMessage);
		}

		String inputDirectory = inputDirectoryList.get(0).getValue().toString();
		LOG.info(new StringBuilder("Writing XML DICOM file [").append(threadName).append(",").append(inputDirectory).append("]").toString());

		// The path must already exist on disk, because the sender writes the output file relative
		// to this input directory.
		File inputDirectoryFile = new File(inputDirectory);
		if (!inputDirectoryFile.exists()) {
			String exceptionMessage = new StringBuilder(String.valueOf(ResourceUtility.sourceDirectoryDoesNotExist)).append(" [").append(inputDirectory).append("]").toString();
			LOG.error(exceptionMessage);
			throw new Exception(exceptionMessage);
		}

		MbElement messageTree = inputAssembly.getMessage().getRootElement();
		MbXPath dataExpression = new MbXPath("/BLOB");
		@SuppressWarnings("unchecked")
		List<MbElement> dataList = (List<MbElement>) messageTree.evaluateXPath(dataExpression);

		// The first /BLOB element of the message root supplies the raw bytes. If there is no
		// /BLOB, get(0) throws IndexOutOfBoundsException, which evaluate reports as a send
		// failure.
		byte[] dataContents = (byte[]) dataList.get(0).getValue();
		LOG.info(new StringBuilder("Writing XML DICOM file [").append(dataContents.length).append("]").toString());

		InputStream inputStream = new ByteArrayInputStream(dataContents);
		// The same bytes are parsed into a DOM document, so the sender receives both the raw
		// content and its parsed form.
		Document document = ConfigurationUtility.loadDocument(inputStream);
		File destinationFile = sender.createOutputFile(inputDirectory, dataContents, document);

		// The file returned by the sender is checked on disk before it is handed back, so evaluate
		// only prepares and sends a file that exists.
		if (!destinationFile.exists()) {
			String exceptionMessage = new StringBuilder(String.valueOf(ResourceUtility.destinationFileIsMissing)).append(" [").append(destinationFile.getAbsolutePath()).append("]").toString();
			LOG.error(exceptionMessage);
			throw new Exception(exceptionMessage);
		}

		return destinationFile;
	}

	/**
	 * Get the lock for a destination, creating it on first use
	 * @param destinationKey key for the thread lock
	 * @return semaphore lock associated with the destination
	 */
	private static synchronized Semaphore getDestinationLock(String destinationKey) {
		// The method is static synchronized, so the check and the put are atomic across all
		// instances. Two nodes with the same directory key always receive the same semaphore.
		if (!destinationLocks.containsKey(destinationKey)) {
			// One permit makes the semaphore a mutual-exclusion lock per directory. Fairness hands
			// the permit to waiting threads in arrival order. A null key, from a node with no
			// processing directory, is accepted by HashMap and shared by all such nodes.
			Semaphore semaphore = new Semaphore(1, true);

			destinationLocks.put(destinationKey, semaphore);
		}

		return destinationLocks.get(destinationKey);
	}

	/**
	 * Complete the DICOM C-STORE request to the remote application entity
	 * 
	 * @param inputAssembly assembly to hold the instance
	 * @throws MbException
	 */
	public void evaluate(MbMessageAssembly inputAssembly) throws MbException {
		String threadName = Thread.currentThread().getName();
		// The placeholder stays as the instance identifier in the failure log entry when an error
		// occurs before the transfer has been prepared.
		String iuid = ResourceUtility.instanceNotAvailable;

		MbMessage outputMessage = new MbMessage();

		LOG.info(new StringBuilder("Processing DICOM message [").append(threadName).append("]").toString());

		// The empty string keeps the log lines and exception inserts readable when a failure
		// happens before the output file exists.
		String destinationFileName = "";

		Semaphore destinationLock = null;
		try {
			// A fresh sender is built for each message, which re-reads every property and
			// refreshes the fields used in the log entries below.
			DICOMSender sender = configureSender();
			
			// acquire blocks until no other thread holds the lock for this processing directory.
			// The lock is held through file creation, preparation and sending. An interruption
			// during the wait is caught by the Throwable handler below.
			Semaphore directoryLock = getDestinationLock(processingDirectory);
			directoryLock.acquire();
			destinationLock = directoryLock;
			LOG.info(new StringBuilder("Semaphore acquired [").append(remoteApplicationEntityTitle).append(",").append(processingDirectory).append("]").toString());

			// create instance to send to the DICOM application
			File destinationFile = createOutputFile(sender, inputAssembly);

			destinationFileName = destinationFile.getAbsolutePath();

			LOG.info(new StringBuilder("Sending DICOM file [").append(destinationFileName).append("]").toString());

			// prepare the file for transfer
			sender.prepareFileForTransfer(destinationFile);

			// send the file to the target application
			iuid = sender.getFileTransfer().getIuid();
			// The instance identifier is known only after prepareFileForTransfer, which is why the
			// send-start entry comes after that call and not before it.
			activityLog.onSendStart(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);

			sender.sendFileToRemoteApplicationEntity(destinationFile);

			activityLog.onSendEnd(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);
		} catch (Throwable throwable) {
			// Every failure, including a failed lock wait, a configuration error or a transfer
			// error, is logged, recorded as a failed send and rethrown with the file name, titles,
			// address and exception details as inserts.
			LOG.error(new StringBuilder("Exception in DICOM C-STORE sender [").append(applicationEntityTitle).append("]").toString(), throwable);

			activityLog.onSendFailed(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);
			// The output message is never propagated on this path, so it is cleared before the
			// exception leaves the method.
			outputMessage.clearMessage();

			throw new MbUserException(this, "evaluate()", "", "", throwable.toString(),
					new Object[]{new StringBuilder(String.valueOf(ResourceUtility.destinationFileName)).append(" [").append(destinationFileName).append("]").toString(),
					new StringBuilder(String.valueOf(ResourceUtility.applicationEntityTitle)).append(" [").append(applicationEntityTitle).append("]").toString(),
					new StringBuilder(String.valueOf(ResourceUtility.addressAndPort)).append(" [").append(addressAndPort).append("]").toString(),
					new StringBuilder(String.valueOf(ResourceUtility.exceptionDetails)).append(" [").append(throwable.toString()).append("]").toString(),
					new StringBuilder(String.valueOf(ResourceUtility.remoteApplicationEntityTitle)).append(" [").append(remoteApplicationEntityTitle).append("]").toString()});
		} finally {
			// The lock is set only once acquire has returned, so release runs only for a held
			// permit: not if configureSender() threw or the wait in acquire was interrupted.
			if (destinationLock != null) {
				destinationLock.release();
				LOG.info(new StringBuilder("Semaphore released [").append(remoteApplicationEntityTitle).append(",").append(processingDirectory).append("]").toString());
			}
		}

		LOG.info(new StringBuilder("Finished processing DICOM message [").append(destinationFileName).append("]").toString());

		// The output assembly keeps the input assembly's environment but carries the new, empty
		// message. The lock has already been released at this point, so downstream nodes run
		// without holding it.
		MbMessageAssembly outputAssembly = new MbMessageAssembly(inputAssembly, outputMessage);
		MbOutputTerminal outputTerminal = getOutputTerminal("out");

		LOG.info(new StringBuilder("Propagating DICOM instance [").append(destinationFileName).append("]").toString());

		try {
			// The finally block clears the output message even when a downstream node throws
			// during propagation.
			outputTerminal.propagate(outputAssembly);
		} finally {
			outputMessage.clearMessage();
		}

		LOG.info(new StringBuilder("Finished propagating DICOM instance [").append(destinationFileName).append("]").toString());
	}
}
