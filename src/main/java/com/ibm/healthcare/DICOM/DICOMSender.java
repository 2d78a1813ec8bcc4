/*
 * Builds a DICOM file from an XML-described message and sends it to a remote application entity
 * with C-STORE over a dcm4che2 association, optionally followed by a storage commitment request.
 * The expected order is createOutputFile, then prepareFileForTransfer on the file it returns, then
 * sendFileToRemoteApplicationEntity(File). Preparing reads the file header into the shared
 * fileTransfer and records its SOP class and transfer syntax in sopClassToTransferSyntaxMap;
 * sending turns that map into proposed presentation contexts, connects, stores, checks the
 * response and releases the association. Storage commitment results arrive on another thread
 * through onNEventReportRSP and are handed over through storageCommitResult under this object's
 * monitor.
 */
package com.ibm.healthcare.DICOM;

import com.ibm.healthcare.DICOM.resources.ResourceUtility;
import com.ibm.healthcare.DICOM.utility.DICOMUtility;
import com.ibm.healthcare.DICOM.utility.FileHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.service.StorageCommitmentService;
import org.dcm4che2.util.CloseUtils;
import org.dcm4che2.util.StringUtils;
import org.dcm4che2.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Extends StorageCommitmentService and registers itself on the local application entity, so the
 * N-EVENT-REPORT carrying a commitment result is routed to onNEventReportRSP. The local entity is
 * both initiator and acceptor for that reason.
 */
public class DICOMSender extends StorageCommitmentService {

	public static final String copyright = "Licensed Material - Property of Example Vendor 5724-E11, 5724-E26 "
			+ "(c)Copyright Example Vendor 2012 - All Rights Reserved. "
			+ "US Government Users Restricted Rights - Use,duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	private static Logger LOG = LoggerFactory.getLogger(DICOMSender.class);

	/**
	 * Passed as the read length to readDicomObject in prepareFileForTransfer. Together with the
	 * StudyDate stop tag, it keeps the header read short instead of loading the whole data set.
	 */
	private static final int DICOM_PEEK_LENGTH = 1024;

	/**
	 * Action type ID sent in the storage commitment N-ACTION request.
	 */
	private static final int STORAGE_COMMIT_ACTION_TYPE = 1;

	/**
	 * Default for maximumWaitTimeStorageCommitResponses, in seconds.
	 */
	private static final int COMMIT_RESULT_MAXIMUM_WAIT_TIME_SECONDS = 60;

	/**
	 * Milliseconds per wait() slice in waitForStorageCommitResult. After each slice the loop
	 * checks again for a result and for the overall time limit.
	 */
	private static final int WAIT_COMMIT_RESULT_TIMEOUT = 1000;

	/**
	 * Root for output; each message instance gets its own subdirectory below it. It must be set
	 * before createOutputFile, which dereferences it.
	 */
	private File processingDirectory;

	/**
	 * Numeric C-STORE priority converted from its text form in setOperationPriority and passed to
	 * cstore.
	 */
	private int operationPriority = 0;

	/**
	 * Only checked by the caller of sendFileToRemoteApplicationEntity(File). When true, one more
	 * proposed presentation context is added and commitment is requested after a successful store.
	 */
	private boolean enableStorageCommit = false;

	/**
	 * This and the next four flags are applied to the DicomOutputStream only when a data set is
	 * written, not when a command set is written.
	 */
	private boolean explicitEncodeSequenceItems = false;

	private boolean explicitEncodeSequenceItemsIfZero = true;

	private boolean includeGroupLengthAttributes = false;

	private boolean explicitEncodeSequences = false;

	private boolean explicitEncodeSequencesIfZero = true;

	/**
	 * Shared by bind in startSender and by connect, so inbound and outbound association work runs
	 * on threads from the same executor.
	 */
	private Executor executor = null;

	/**
	 * Target of connect. Its host and port live on remoteConnection and are set through
	 * setHostName and setPort.
	 */
	private NetworkApplicationEntity remoteApplicationEntity = new NetworkApplicationEntity();

	private NetworkConnection remoteConnection = new NetworkConnection();

	/**
	 * Opened in sendFileToRemoteApplicationEntity(File) and used by the no-argument send and by
	 * sendStorageCommit. Those two methods only work while it is open.
	 */
	private Association association = null;

	private Device device = null;

	private NetworkApplicationEntity applicationEntity = new NetworkApplicationEntity();

	/**
	 * Local connection. Its port is the storage commit port on which the remote side can open an
	 * association to report commitment results.
	 */
	private NetworkConnection connection = new NetworkConnection();

	/**
	 * Maps a SOP class UID to the transfer syntaxes proposed for it. It grows with each prepared
	 * file and is never cleared, so later associations also propose classes from earlier files.
	 */
	private Map<String, Set<String>> sopClassToTransferSyntaxMap = new HashMap<String, Set<String>>();

	/**
	 * Milliseconds slept in stopSender before unbinding the listening connection.
	 */
	private long shutdownDelay = 1000;

	/**
	 * Null until prepareFileForTransfer succeeds. It then holds the UIDs and position data of the
	 * file being sent, and onDimseRSP writes the C-STORE outcome into it.
	 */
	private FileTransfer fileTransfer = null;

	/**
	 * Written by onNEventReportRSP on an association thread and read by
	 * waitForStorageCommitResult. Both hold this object's monitor. sendStorageCommit resets it to
	 * null before each request.
	 */
	private DicomObject storageCommitResult = null;

	private int maximumWaitTimeStorageCommitResponses = COMMIT_RESULT_MAXIMUM_WAIT_TIME_SECONDS;

	private ActivityLogWriter activityLog;

	/**
	 * Syntax list for the storage commitment context, which proposes Implicit VR Little Endian
	 * only.
	 */
	private static final String[] ONLY_IVLE_TS = { UID.ImplicitVRLittleEndian };
	/**
	 * Preference lists for the three uncompressed syntaxes: the file's own syntax first, then the
	 * fallbacks in order. selectTransferSyntax returns the first one the remote side accepted.
	 */
	private static final String[] IVLE_TS = {
			UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian,
			UID.ExplicitVRBigEndian };
	private static final String[] EVLE_TS = {
			UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian,
			UID.ExplicitVRBigEndian };
	private static final String[] EVBE_TS = {
			UID.ExplicitVRBigEndian, UID.ExplicitVRLittleEndian,
			UID.ImplicitVRLittleEndian };

	/***
	 * Constructor
	 */
	public DICOMSender(ActivityLogWriter activityLog) {
		// Wires one local application entity and connection into a device under the default title.
		// The same name also labels the executor's threads.
		LOG.trace("Entering [DICOMSender]");
		String name = DICOMUtility.DEFAULT_APPLICATION_ENTITY_TITLE;
        this.device = new Device(name);
        this.activityLog = activityLog;
		executor = new NewThreadExecutor(name);
		// The remote entity is declared installed and an acceptor with remoteConnection, which
		// connect requires of the target it is given.
		remoteApplicationEntity.setInstalled(true);
		remoteApplicationEntity.setAssociationAcceptor(true);
		remoteApplicationEntity.setNetworkConnection(new NetworkConnection[] { remoteConnection });
		device.setNetworkApplicationEntity(applicationEntity);
		device.setNetworkConnection(connection);
		applicationEntity.setNetworkConnection(connection);
		applicationEntity.setAssociationInitiator(true);
		applicationEntity.setAssociationAcceptor(true);
		// Registering this service lets the local entity answer the storage commitment events that
		// the remote side sends back.
		applicationEntity.register(this);
		applicationEntity.setAETitle(name);
		LOG.trace("Exiting [DICOMSender]");
	}
	
	public FileTransfer getFileTransfer() {
		return fileTransfer;
	}
	
	public String getHostName() {
		LOG.trace("Method [getHostName]");
		return remoteConnection.getHostname();
	}

	public void setHostName(String hostName) {
		LOG.trace("Method [setHostName,"+hostName+"]");
		remoteConnection.setHostname(hostName);
	}

	public int getPort() {
		LOG.trace("Method [getPort]");
		return remoteConnection.getPort();
	}

	public void setPort(int port) {
		LOG.trace("Method [setPort,"+port+"]");
		remoteConnection.setPort(port);
	}

	public String getApplicationEntityTitle() {
		LOG.trace("Method [getApplicationEntityTitle]");
		return applicationEntity.getAETitle();
	}

	public void setApplicationEntityTitle(String applicationEntityTitle) {
		LOG.trace("Method [setApplicationEntityTitle,"+applicationEntityTitle+"]");
		applicationEntity.setAETitle(applicationEntityTitle);
	}

	public String getRemoteApplicationEntityTitle() {
		LOG.trace("Method [getRemoteApplicationEntityTitle]");
		return remoteApplicationEntity.getAETitle();
	}

	public void setRemoteApplicationEntityTitle(String remoteApplicationEntityTitle) {
		LOG.trace("Method [setRemoteApplicationEntityTitle,"+remoteApplicationEntityTitle+"]");
		remoteApplicationEntity.setAETitle(remoteApplicationEntityTitle);
	}

	public File getProcessingDirectory() {
		LOG.trace("Method [getProcessingDirectory]");
		return processingDirectory;
	}

	public void setProcessingDirectory(File processingDirectory) {
		LOG.trace("Method [setProcessingDirectory,"+processingDirectory+"]");
		this.processingDirectory = processingDirectory;
	}

	public int getConnectionTimeout() {
		LOG.trace("Method [getConnectionTimeout]");
		return connection.getConnectTimeout();
	}

	public void setConnectionTimeout(int connectionTimeout) {
		LOG.trace("Method [setConnectionTimeout,"+connectionTimeout+"]");
		connection.setConnectTimeout(connectionTimeout);
	}

	public int getMaximumWaitTimeStorageCommitResponses() {
		LOG.trace("Method [getMaximumWaitTimeStorageCommitResponses]");
		return maximumWaitTimeStorageCommitResponses;
	}

	public void setMaximumWaitTimeStorageCommitResponses(int maximumWaitTimeStorageCommitResponses) {
		LOG.trace("Method [setMaximumWaitTimeStorageCommitResponses,"+maximumWaitTimeStorageCommitResponses+"]");
		this.maximumWaitTimeStorageCommitResponses = maximumWaitTimeStorageCommitResponses;
	}

	public void setPackPDV(boolean packPDV) {
		LOG.trace("Method [setPackPDV,"+packPDV+"]");
		applicationEntity.setPackPDV(packPDV);
	}

	public boolean isPackPDV() {
		LOG.trace("Method [isPackPDV]");
		return applicationEntity.isPackPDV();
	}

	public void setOfferDefaultTransferSyntaxInSeparatePresentationContext(boolean enable) {
		LOG.trace("Method [setOfferDefaultTransferSyntaxInSeparatePresentationContext,"+enable+"]");
		applicationEntity.setOfferDefaultTransferSyntaxInSeparatePresentationContext(enable);
	}

	public boolean isOfferDefaultTransferSyntaxInSeparatePresentationContext() {
		LOG.trace("Method [isOfferDefaultTransferSyntaxInSeparatePresentationContext]");
		return applicationEntity.isOfferDefaultTransferSyntaxInSeparatePresentationContext();
	}

	public boolean isEnableStorageCommit() {
		LOG.trace("Method [isEnableStorageCommit]");
		return enableStorageCommit;
	}

	public void setEnableStorageCommit(boolean enableStorageCommit) {
		LOG.trace("Method [setEnableStorageCommit,"+enableStorageCommit+"]");
		this.enableStorageCommit = enableStorageCommit;
	}

	/**
	 * The storage commit port is the local connection's port, not the remote one. It decides
	 * whether startSender binds a listener.
	 */
	public int getStorageCommitPort() {
		LOG.trace("Method [getStorageCommitPort]");
		return connection.getPort();
	}

	public void setStorageCommitPort(int storageCommitPort) {
		LOG.trace("Method [setStorageCommitPort,"+storageCommitPort+"]");
		connection.setPort(storageCommitPort);
	}

	public int getOperationPriority() {
		LOG.trace("Method [getOperationPriority]");
		return operationPriority;
	}

	/**
	 * The text form is mapped to the numeric DIMSE priority by DICOMUtility before it is stored.
	 */
	public void setOperationPriority(String operationPriority) {
		LOG.trace("Method [setOperationPriority,"+operationPriority+"]");
		this.operationPriority = DICOMUtility.getOperationPriority(operationPriority);
	}

	public boolean isTcpNoDelay() {
		LOG.trace("Method [isTcpNoDelay]");
		return connection.isTcpNoDelay();
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		LOG.trace("Method [setTcpNoDelay,"+tcpNoDelay+"]");
		connection.setTcpNoDelay(tcpNoDelay);
	}

	public boolean isExplicitEncodeSequences() {
		LOG.trace("Method [isExplicitEncodeSequences]");
		return explicitEncodeSequences;
	}

	public void setExplicitEncodeSequences(boolean explicitEncodeSequences) {
		LOG.trace("Method [setExplicitEncodeSequences,"+explicitEncodeSequences+"]");
		this.explicitEncodeSequences = explicitEncodeSequences;
	}

	public boolean isExplicitEncodeSequencesIfZero() {
		LOG.trace("Method [isExplicitEncodeSequencesIfZero]");
		return explicitEncodeSequencesIfZero;
	}

	public void setExplicitEncodeSequencesIfZero(boolean explicitEncodeSequencesIfZero) {
		LOG.trace("Method [setExplicitEncodeSequencesIfZero,"+explicitEncodeSequencesIfZero+"]");
		this.explicitEncodeSequencesIfZero = explicitEncodeSequencesIfZero;
	}

	public boolean isExplicitEncodeSequenceItems() {
		LOG.trace("Method [isExplicitEncodeSequenceItems]");
		return explicitEncodeSequenceItems;
	}

	public void setExplicitEncodeSequenceItems(boolean explicitEncodeSequenceItems) {
		LOG.trace("Method [setExplicitEncodeSequenceItems,"+explicitEncodeSequenceItems+"]");
		this.explicitEncodeSequenceItems = explicitEncodeSequenceItems;
	}

	public boolean isExplicitEncodeSequenceItemsIfZero() {
		LOG.trace("Method [isExplicitEncodeSequenceItemsIfZero]");
		return explicitEncodeSequenceItemsIfZero;
	}

	public void setExplicitEncodeSequenceItemsIfZero(boolean explicitEncodeSequenceItemsIfZero) {
		LOG.trace("Method [setExplicitEncodeSequenceItemsIfZero,"+explicitEncodeSequenceItemsIfZero+"]");
		this.explicitEncodeSequenceItemsIfZero = explicitEncodeSequenceItemsIfZero;
	}

	public boolean isIncludeGroupLengthAttributes() {
		LOG.trace("Method [isIncludeGroupLengthAttributes]");
		return includeGroupLengthAttributes;
	}

	public void setIncludeGroupLengthAttributes(boolean includeGroupLengthAttributes) {
		LOG.trace("Method [setIncludeGroupLengthAttributes,"+includeGroupLengthAttributes+"]");
		this.includeGroupLengthAttributes = includeGroupLengthAttributes;
	}
	
	/**
	 * Deletes the direct entries of the instance directory, so output from an earlier run for the
	 * same instance is not mixed with the new files. The return value of delete is not checked.
	 */
	private void clearOutboundDirectory(File destinationDirectory) throws IOException {

		// Empty out any pre-existing files from last run
		LOG.info("Clearing outbound directory [" + destinationDirectory + "]");
		for (File currentFileToDelete : destinationDirectory.listFiles()) {

			// Delete one of the files out of the directory
			LOG.info("M-DELETE [" + currentFileToDelete + "]");
			currentFileToDelete.delete();
		}
		LOG.info("Exiting [clearOutboundDirectory]");
	}

	/**
	 * Creates the whole path, including missing parents, only when the directory is absent.
	 */
	private void createProcessingDirectory() {

		LOG.trace("Method [createProcessingDirectory]");

		// Ensure that the output directory exists
		if (!this.processingDirectory.exists()) {
			this.processingDirectory.mkdirs();
			String absolutePath = this.processingDirectory.getAbsolutePath();
			LOG.info("Created processing directory [" + absolutePath + "]");
		}
	}

	/**
	 * Writes the raw message bytes to the .xml file, which combineMessageWithData then parses from
	 * disk.
	 */
	public void writeMessageToFile(File instanceFile, byte[] dataContents) throws IOException {

		LOG.info("Writing XML DICOM file [" + dataContents.length + "]");

		// Write out file containing message in original format
		String instanceFileName = instanceFile.getAbsolutePath();
		FileHandler.writeFileAsBytes(instanceFileName, dataContents);
		LOG.info("Finished writing XML DICOM file [" + instanceFile + "]");
	}

	/**
	 * Parses the XML file with SAX, and MessageContentHandler adds its elements to the caller's
	 * dicomObject. The result lives in the object passed in, so callers supply an empty one and
	 * use it afterwards.
	 */
	public void combineMessageWithData(File inputDirectoryFile, File instanceFile, DicomObject dicomObject) throws Exception {

		LOG.info("Parsing XML DICOM file [" + instanceFile + "]");
		
		// Parse out file, without resolving external entities
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// Both features turn off external entity resolution, so entity references in the message
		// cannot pull other files or URLs into the parsed content.
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = parserFactory.newSAXParser();
		MessageContentHandler contentHandler = new MessageContentHandler(dicomObject, inputDirectoryFile);
		parser.parse(instanceFile, contentHandler);
		LOG.info("Finished parsing XML DICOM file [" + instanceFile + "]");
	}

	/**
	 * Finds the text of the first DICOM:Attribute whose Tag equals the tag in hexadecimal. For
	 * example, Tag.SOPInstanceUID, 0x00080018, becomes "00080018". The prefix is resolved through
	 * DICOMNamespaceContext. Returns null when there is no match or the text is empty.
	 */
	private String getMessageInstanceFromDocument(Document document, int instanceTagUID) throws Exception {

		LOG.trace("Entering [getMessageInstanceFromDocument]");

		// Look up the text of the attribute with the given tag
		String instanceTag = StringUtils.intToHex(instanceTagUID);
		XPath xPath = XPathFactory.newInstance().newXPath();
		NamespaceContext namespaceContext = new DICOMNamespaceContext();
		xPath.setNamespaceContext(namespaceContext);
		String expressionText = "//DICOM:Attribute[@Tag='" + instanceTag + "']/text()";
		XPathExpression expression = xPath.compile(expressionText);
		// A STRING evaluation yields an empty string, not null, when nothing matches, hence the
		// length check below.
		String messageInstanceUID = (String) expression.evaluate(document, XPathConstants.STRING);

		if (messageInstanceUID != null && messageInstanceUID.length() > 0) {
			return messageInstanceUID;
		}

		LOG.trace("Exiting [getMessageInstanceFromDocument]");
		return null;
	}

	/**
	 * Looks up SOPInstanceUID first and MediaStorageSOPInstanceUID second. If both are absent it
	 * falls back to the input directory's own name, so the result is never null.
	 */
	private String getMessageInstanceUID(Document document, String inputDirectory) throws Exception {

		LOG.trace("Entering [getMessageInstanceUID]");

		// First, look in standard place to find message instance ('SOPInstanceUID')
		String messageInstanceUID = getMessageInstanceFromDocument(document, Tag.SOPInstanceUID);

		// If not found, then use the alternate (in this case, the SOP instance is in the 'MediaStorageSOPInstanceUID')
		if (messageInstanceUID == null) {
			messageInstanceUID = getMessageInstanceFromDocument(document, Tag.MediaStorageSOPInstanceUID);
		}

		// Return our message instance UID if found
		if (messageInstanceUID != null && messageInstanceUID.length() > 0) {
			LOG.trace("Exiting [getMessageInstanceUID]");
			return messageInstanceUID;
		}

		// Otherwise... just use the directory name (!)
		File inputDirectoryFile = new File(inputDirectory);
		messageInstanceUID = inputDirectoryFile.getName();
		LOG.info("No message instance UID (!) [" + messageInstanceUID + "]");
		return messageInstanceUID;
	}

	/**
	 * Writes the message as processingDirectory/instance/instance.xml, parses it into a new DICOM
	 * object and writes that object to processingDirectory/instance/instance, with no extension.
	 * Returns that last file for prepareFileForTransfer.
	 */
	public File createOutputFile(String inputDirectory, byte[] dataContents, Document document) throws Exception {

		LOG.trace("Entering [createOutputFile]");

		// Pull instance UID out of XML
		String instance = getMessageInstanceUID(document, inputDirectory);
		LOG.info("DICOM object instance [" + instance + "]");
		DicomOutputStream dicomOutputStream = null;

		// The input directory also holds the "current" state file indicator
		File inputDirectoryFile = new File(inputDirectory);
		LOG.info("Writing DICOM file [" + inputDirectory + "]");

		// Create destination directory if required
		createProcessingDirectory();
		// The instance UID comes from the message content, so the directory built from it is
		// checked before anything is written.
		File destinationDirectoryFile = new File(this.processingDirectory, instance);
		checkInsideProcessingDirectory(destinationDirectoryFile, instance);

		// Make sure directory exists
		if (!destinationDirectoryFile.exists()) {
			// mkdirs creates a missing directory and its parents. An existing directory is reused
			// and then emptied by clearOutboundDirectory.
			destinationDirectoryFile.mkdirs();
		}

		// Build file path of file
		File instanceFile = new File(destinationDirectoryFile, instance + ".xml");

		// Touch the current state file if it exists
		File inputStateFile = DirectoryManager.getCurrentStateFile(inputDirectoryFile);
		if (inputStateFile.exists()) {
			boolean success = inputStateFile.setLastModified(System.currentTimeMillis());
			if (!success) {
				LOG.error("Could not update last modified time [" + inputStateFile.getAbsolutePath() + "]");
			}
		}

		// The finally block closes the DICOM output stream whether writing succeeds or throws. The
		// stream is still null if the failure happens before it is created.
		try {
			// Clear any files from the last run
			clearOutboundDirectory(destinationDirectoryFile);

			// Write out raw message to file
			writeMessageToFile(instanceFile, dataContents);

			// Create a new empty dicom object
			DicomObject dicomObject = new BasicDicomObject();

			// Now augment the empty DICOM object with elements from the original XML
			combineMessageWithData(inputDirectoryFile, instanceFile, dicomObject);

			// Create DICOM file with file contents
			File destinationFile = new File(destinationDirectoryFile, instance);
			FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			dicomOutputStream = new DicomOutputStream(bufferedOutputStream);

			// Write out command file if present
			if (!dicomObject.command().isEmpty()) {

				dicomOutputStream.writeCommand(dicomObject);
				LOG.info("Created DICOM command set [" + destinationFile + "]");
			} else {
				LOG.info("Writing DICOM object [" + destinationFile + "]");
				dicomOutputStream.setExplicitItemLength(explicitEncodeSequenceItems);
				dicomOutputStream.setExplicitItemLengthIfZero(explicitEncodeSequenceItemsIfZero);
				dicomOutputStream.setExplicitSequenceLength(explicitEncodeSequences);
				dicomOutputStream.setExplicitSequenceLengthIfZero(explicitEncodeSequencesIfZero);
				dicomOutputStream.setIncludeGroupLength(includeGroupLengthAttributes);
				dicomOutputStream.writeDicomFile(dicomObject);
				LOG.info("Finished writing DICOM object [" + destinationFile.toString() + "]");
			}
			LOG.trace("Exiting [createOutputFile]");
			return destinationFile;
		} finally {
			String outputFileName = instanceFile.getAbsolutePath();
			LOG.trace("Closing output file [" + outputFileName + "]");
			DICOMUtility.safeClose(dicomOutputStream);
			LOG.trace("Closing output file [" + outputFileName + "]");
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. Path.startsWith
	 * works on whole name elements: "/data/proc2" is not inside "/data/proc". An instance of "."
	 * resolves to the base itself and is rejected, as is "../x", which resolves outside it.
	 */
	private void checkInsideProcessingDirectory(File directory, String instance) throws IOException {

		File base = this.processingDirectory.getCanonicalFile();
		File resolved = directory.getCanonicalFile();
		if (resolved.equals(base) || !resolved.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid DICOM object instance [" + instance + "]");
		}
	}

	/**
	 * A new entry for a SOP class is seeded with Implicit VR Little Endian, then the supplied
	 * syntax is added. The set discards duplicates: a CT file in Explicit VR Little Endian gives
	 * {Implicit VR LE, Explicit VR LE}, and a second such file adds nothing.
	 */
	public void addTransferCapability(String cuid, String tsuid) {

		LOG.trace("Entering [addTransferCapability]");
		Set<String> transferSyntaxSet = this.sopClassToTransferSyntaxMap.get(cuid);

		// If an entry does not exist for a transfer capability (identified by CUID) create one
		if (transferSyntaxSet == null) {
			transferSyntaxSet = new HashSet<String>();
			transferSyntaxSet.add(UID.ImplicitVRLittleEndian);
			this.sopClassToTransferSyntaxMap.put(cuid, transferSyntaxSet);
		}

		// Add supplied transfer syntax to set
		transferSyntaxSet.add(tsuid);
		LOG.trace("Exiting [addTransferCapability]");
	}

	/**
	 * Reads only the head of the file to record its transfer syntax, the end of its meta
	 * information, and its SOP class and instance UIDs. fileTransfer is replaced only after all of
	 * these are found. A missing UID throws and leaves the previous transfer in place.
	 */
	public void prepareFileForTransfer(File destinationFile) throws Exception {

		LOG.trace("Entering [prepareFileForTransfer]");
		DicomObject dicomObject = new BasicDicomObject();
		String destinationFileName = destinationFile.toString();
		DicomInputStream inputStream = null;
		FileTransfer transfer = new FileTransfer(destinationFile);
		LOG.info("Preparing DICOM file [" + destinationFileName + "]");

		try {
			inputStream = new DicomInputStream(destinationFile);
			// Stop reading at 'StudyDate'
			inputStream.setHandler(new StopTagInputHandler(Tag.StudyDate));
			// The handler stops parsing at StudyDate, so only the meta information and the early
			// data set elements are read.
			inputStream.readDicomObject(dicomObject, DICOM_PEEK_LENGTH);
			transfer.setTsuid(inputStream.getTransferSyntax().uid());
			transfer.setFileMetaInformationEndPosition(inputStream.getEndOfFileMetaInfoPosition());

			// Look for SOP class UID in either the meta information ('MediaStorageSOPClassUID') or in the body of the DICOM object ('SOPClassUID')
			String cuid = dicomObject.getString(Tag.MediaStorageSOPClassUID, dicomObject.getString(Tag.SOPClassUID));
			if (cuid == null) {
				throw new Exception(ResourceUtility.missingSOPClassUID + " [" + destinationFileName + "]");
			}
			LOG.info("DICOM SOP class UID [" + cuid + "," + destinationFileName + "]");

			// Look for SOP instance UID in either the meta information ('MediaStorageSOPInstanceUID') or in the body of the DICOM object ('SOPInstanceUID')
			String iuid = dicomObject.getString(Tag.MediaStorageSOPInstanceUID, dicomObject.getString(Tag.SOPInstanceUID));
			if (iuid == null) {
				throw new Exception(ResourceUtility.missingSOPInstanceUID + " [" + destinationFileName + "]");
			}
			LOG.info("DICOM SOP instance UID [" + iuid + "," + destinationFileName + "]");
			transfer.setCuid(cuid);
			// The syntax registered for this class is the file's own, read from the stream above.
			String tsuid = transfer.getTsuid();
			transfer.setIuid(iuid);
			addTransferCapability(cuid, tsuid);
			this.fileTransfer = transfer;
			LOG.info("Finished preparing file for transfer [" + destinationFileName + "]");
		} finally {
			LOG.trace("Closing input stream [" + destinationFileName + "]");
			CloseUtils.safeClose(inputStream);
			LOG.trace("Input stream closed [" + destinationFileName + "]");
		}
		LOG.trace("Exiting [prepareFileForTransfer]");
	}

	/**
	 * Turns the map into one SCU capability per SOP class. When commitment is enabled, slot 0 is
	 * reserved for the storage commitment class, shifting the others by one. The loop reads
	 * exactly as many iterator entries as the map holds. HashMap order is unspecified, so the
	 * order of the proposed contexts is too.
	 */
	private void configureTransferCapability(File destinationFile) {

		LOG.trace("Entering [configureTransferCapability]");
		String destinationFileName = destinationFile.toString();
		LOG.info("Configuring transfer capabilities [" + destinationFileName + "]");
		int offset = this.enableStorageCommit ? 1 : 0;
		TransferCapability[] transferCapability = new TransferCapability[offset + this.sopClassToTransferSyntaxMap.size()];

		if (offset > 0) {
			LOG.trace("Adding transfer capability [UID.StorageCommitmentPushModelSOPClass]");
			transferCapability[0] = new TransferCapability(UID.StorageCommitmentPushModelSOPClass, ONLY_IVLE_TS, "SCU");
		}
		Iterator<Map.Entry<String, Set<String>>> iter = this.sopClassToTransferSyntaxMap.entrySet().iterator();

		for (int i = offset; i < transferCapability.length; i++) {
			Map.Entry<String, Set<String>> entry = iter.next();
			String cuid = entry.getKey();
			Set<String> ts = entry.getValue();
			LOG.trace("Adding transfer capability [" + cuid + "]");
			transferCapability[i] = new TransferCapability(cuid, ts.toArray(new String[ts.size()]), "SCU");
		}
		this.applicationEntity.setTransferCapability(transferCapability);
		LOG.trace("Exiting [configureTransferCapability]");
	}

	/**
	 * Binds the local connection only when it reports that it is listening, which is the case once
	 * a storage commit port is configured. Otherwise no inbound associations are accepted.
	 */
	public void startSender() throws IOException {

		LOG.trace("Entering [startSender]");
		if (this.connection.isListening()) {
			this.connection.bind(this.executor);
			System.out.println("Started server listening on port [" + this.connection.getPort() + "]");
		}
		LOG.trace("Exiting [startSender]");
	}

	/**
	 * Unbinds only a connection that startSender would have bound. An interrupted sleep is logged
	 * and the unbind still happens.
	 */
	public void stopSender() {
		LOG.trace("Entering [stopSender]");
		if (this.connection.isListening()) {
			try {
				Thread.sleep(this.shutdownDelay);
			} catch (InterruptedException exception) {
				LOG.error("Shutdown interrupted?", exception);
			}
			this.connection.unbind();
		}
		LOG.trace("Exiting [stopSender]");
	}

	/**
	 * For the three uncompressed syntaxes, the matching preference list allows a fallback. For
	 * example, a file in Explicit VR Big Endian on an association that accepted [Implicit VR LE,
	 * Explicit VR LE] gets Explicit VR LE. Any other syntax must be accepted as is, or null is
	 * returned.
	 */
	private String selectTransferSyntax(String[] available, String tsuid) {

		LOG.trace("Entering [selectTransferSyntax]");
		// Short-circuit selection if IVLE/EVLE/EVBE
		if (tsuid.equals(UID.ImplicitVRLittleEndian)) {
			LOG.trace("Transfer syntax selected [UID.ImplicitVRLittleEndian]");
			return selectTransferSyntax(available, IVLE_TS);
		}
		if (tsuid.equals(UID.ExplicitVRLittleEndian)) {
			LOG.trace("Transfer syntax selected [UID.ExplicitVRLittleEndian]");
			return selectTransferSyntax(available, EVLE_TS);
		}
		if (tsuid.equals(UID.ExplicitVRBigEndian)) {
			LOG.trace("Transfer syntax selected [UID.ExplicitVRBigEndian]");
			return selectTransferSyntax(available, EVBE_TS);
		}

		// Otherwise, simply match the requested transfer syntax against the list of available transfer syntaxes
		for (int i = 0; i < available.length; i++) {
			if (available[i].equals(tsuid)) {
				LOG.trace("Transfer syntax selected [" + tsuid + "]");
				return tsuid;
			}
		}
		LOG.trace("Exiting [selectTransferSyntax]");
		return null;
	}

	/**
	 * The outer loop runs over the preferences, so the preference order wins over the order of the
	 * accepted list.
	 */
	private String selectTransferSyntax(String[] available, String[] tsuids) {

		LOG.trace("Method [selectTransferSyntax]");
		for (int i = 0; i < tsuids.length; i++) {
			for (int j = 0; j < available.length; j++) {
				if (available[j].equals(tsuids[i])) {
					return available[j];
				}
			}
		}
		return null;
	}

	/**
	 * Stores the status on fileTransfer. Success and the three listed warning codes mark the file
	 * as transferred. Any other status stores the error comment and leaves the transferred flag
	 * unchanged, which the caller later checks.
	 */
	private void onDimseRSP(DicomObject commandObject) {

		LOG.trace("Entering [onDimseRSP]");
		int status = commandObject.getInt(Tag.Status);
		int messageId = commandObject.getInt(Tag.MessageIDBeingRespondedTo);
		this.fileTransfer.setStatus(status);

		switch (status) {
			case CommandUtils.SUCCESS:
				this.fileTransfer.setTransferred(true);
				break;
			case 45056: // 'B000 - warning' coercion of data elements
			case 45062: // 'B006 - warning' elements discarded
			case 45063: // 'B007 - warning' data set does not match SOP class
				this.fileTransfer.setTransferred(true);
				LOG.warn("DICOM warning response [" + status + "," + messageId + "]");
				break;
			default:

				// Error response
				LOG.info("DICOM error response [" + status + "," + messageId + "]");
				String errorComment = commandObject.getString(Tag.ErrorComment);
				LOG.info("Error comment [" + errorComment + "]");
				this.fileTransfer.setErrorComment(errorComment);
				break;
		}
		LOG.trace("Exiting [onDimseRSP]");
	}

	/**
	 * Needs an open association and a prepared fileTransfer. It throws if the remote side rejected
	 * the SOP class or none of its accepted syntaxes fits, and otherwise blocks until the C-STORE
	 * response has been handled.
	 */
	public void sendFileToRemoteApplicationEntity() throws Exception {

		LOG.trace("Entering [sendFileToRemoteApplicationEntity]");
		String cuid = this.fileTransfer.getCuid();
		String remoteApplicationEntityTitle = this.remoteApplicationEntity.getAETitle();

		// Get the transfer capability negotiated for the SOP class
		TransferCapability transferCapability = this.association.getTransferCapabilityAsSCU(cuid);

		if (transferCapability == null) {
			throw new Exception(ResourceUtility.sopClassUIDNotAvailable + " [" + cuid + "," + remoteApplicationEntityTitle + "]");
		}
		String tsuid = selectTransferSyntax(transferCapability.getTransferSyntax(), this.fileTransfer.getTsuid());

		if (tsuid == null) {
			throw new Exception(ResourceUtility.transferSyntaxNotAvailable + " [" + this.fileTransfer.getTsuid() + "," + remoteApplicationEntityTitle + "]");
		}
		// The anonymous handler forwards to the outer private method through DICOMSender.this,
		// because its own onDimseRSP would otherwise shadow it.
		DimseRSPHandler rspHandler = new DimseRSPHandler() {

			public void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {

				DICOMSender.this.onDimseRSP(cmd);
			}
		};

		// Send C-STORE message
		LOG.trace("Invoking C-STORE on remote application entity [" + this.fileTransfer.getIuid() + "]");
		// cstore returns before the response arrives. The handler runs when it does, and
		// waitForDimseRSP below blocks until then, so fileTransfer holds the outcome when this
		// method returns.
		this.association.cstore(this.fileTransfer.getCuid(), this.fileTransfer.getIuid(), operationPriority, new MessageDataWriter(this.fileTransfer), tsuid, rspHandler);

		// Wait for the DIMSE response
		LOG.trace("Waiting for DIMSE response...");
		this.association.waitForDimseRSP();
		LOG.trace("Exiting [sendFileToRemoteApplicationEntity]");
	}

	/**
	 * Sends one N-ACTION naming the transferred instance under a fresh transaction UID. Returns
	 * true only when the N-ACTION response status is success, which is what makes the caller wait
	 * for the separate event report. Each outcome is passed to the activity log.
	 */
	public boolean sendStorageCommit() throws Exception {

		LOG.trace("Entering [sendStorageCommit]");
		String remoteApplicationEntityTitle = this.getRemoteApplicationEntityTitle();
		String addressAndPort = this.getHostName() + ":" + this.getPort();
		String applicationEntityTitle = getApplicationEntityTitle();
		String iuid = this.fileTransfer.getIuid();
		DicomObject actionInformation = new BasicDicomObject();
		actionInformation.putString(Tag.TransactionUID, VR.UI, UIDUtils.createUID());
		DicomElement referencedSOPSequence = actionInformation.putSequence(Tag.ReferencedSOPSequence);

		LOG.info("Sending storage commit [" + iuid + "]");
		activityLog.onSendStorageCommitStart(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);
		BasicDicomObject referencedSOP = new BasicDicomObject();
		String cuid = fileTransfer.getCuid();
		referencedSOP.putString(Tag.ReferencedSOPClassUID, VR.UI, cuid);
		referencedSOP.putString(Tag.ReferencedSOPInstanceUID, VR.UI, iuid);
		referencedSOPSequence.addDicomObject(referencedSOP);
		// Cleared before the request so that a result left over from an earlier transfer cannot
		// satisfy the coming wait.
		storageCommitResult = null;
		DimseRSP response = this.association.naction(UID.StorageCommitmentPushModelSOPClass, UID.StorageCommitmentPushModelSOPInstance, STORAGE_COMMIT_ACTION_TYPE, actionInformation, UID.ImplicitVRLittleEndian);
		// Reads the single N-ACTION response before its command is inspected.
		response.next();
		DicomObject command = response.getCommand();
		int status = command.getInt(Tag.Status);

		if (status == CommandUtils.SUCCESS) {
			LOG.info("Storage commit completed successfully [" + remoteApplicationEntityTitle + "]");
			activityLog.onSendStorageCommitEnd(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);
			return true;
		} else {
			// The status is logged as four hex digits with an H suffix, for example B000H.
			LOG.warn("Storage commit failed with status [" + StringUtils.shortToHex(status) + "H]");
			activityLog.onSendStorageCommitFailed(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort, status);
			return false;
		}
	}

	// Override 'StorageCommitmentService'
	protected synchronized void onNEventReportRSP(Association association, int pcid, DicomObject request, DicomObject result, DicomObject response) {

		LOG.trace("Entering [onNEventReportRSP]");
		storageCommitResult = result;
		notifyAll();
		LOG.info("Storage commit result reported [" + pcid + "]");
	}

	/**
	 * Holds the monitor, but wait releases it, so onNEventReportRSP can run meanwhile. Elapsed
	 * time is truncated to whole seconds and compared with a strict greater-than. With the default
	 * of 60 it gives up on the first check after 61 seconds, logs a timeout to the activity log
	 * and throws.
	 */
	private synchronized DicomObject waitForStorageCommitResult() throws Exception {

		LOG.trace("Entering [waitForStorageCommitResult]");
		long startTime = System.nanoTime();
		String iuid = this.fileTransfer.getIuid();
		String remoteApplicationEntityTitle = this.getRemoteApplicationEntityTitle();
		String addressAndPort = this.getHostName() + ":" + this.getPort();
		String applicationEntityTitle = getApplicationEntityTitle();

		while (true) {
			if (this.storageCommitResult != null) {
				LOG.trace("Exiting [waitForStorageCommitResult]");
				return this.storageCommitResult;
			}
			LOG.trace("Waiting for storage commit result...");
			wait(WAIT_COMMIT_RESULT_TIMEOUT);
			long elapsedTime = System.nanoTime() - startTime;
			long seconds = TimeUnit.SECONDS.convert(elapsedTime, TimeUnit.NANOSECONDS);
			LOG.info("Waiting for storage commit result [" + seconds + "," + remoteApplicationEntityTitle + "]");

			if (seconds > this.maximumWaitTimeStorageCommitResponses) {

				// Timed out waiting for the result
				String exceptionMessage = ResourceUtility.timedOutWaitingForStorageCommitResult + " [" + remoteApplicationEntityTitle + "]";
				LOG.error(exceptionMessage);
				activityLog.onSendStorageCommitTimedOut(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);
				throw new Exception(exceptionMessage);
			}
		}
	}

	/**
	 * Needs prepareFileForTransfer to have run. The file argument only labels log lines; the data
	 * sent comes from fileTransfer. The nested finally blocks release the association even when
	 * sending fails and unbind the listener even when connect fails.
	 */
	public void sendFileToRemoteApplicationEntity(File destinationFile) throws Exception {

		LOG.trace("Entering [sendFileToRemoteApplicationEntity]");
		String destinationFileName = destinationFile.toString();

		LOG.info("Sending DICOM file [" + destinationFileName + "]");
		configureTransferCapability(destinationFile);
		startSender();
		try {
			String remoteApplicationEntityTitle = this.remoteApplicationEntity.getAETitle();
			LOG.info("Connecting to remote application entity [" + remoteApplicationEntityTitle + "]");
			// connect negotiates the presentation contexts built by configureTransferCapability,
			// so a class missing from the map cannot be stored.
			this.association = this.applicationEntity.connect(this.remoteApplicationEntity, this.executor);
			LOG.info("Connection established to application entity [" + remoteApplicationEntityTitle + "]");
			try {

				// Perform SOP class specific operations
				sendFileToRemoteApplicationEntity();

				// Make sure file was sent to remote application entity
				if (!this.fileTransfer.isTransferred()) {
					String errorComment = this.fileTransfer.getErrorComment();
					throw new Exception(errorComment);
				}

				// Perform storage commit request
				if (isEnableStorageCommit() && sendStorageCommit()) {
					LOG.info("Waiting for commit result [" + remoteApplicationEntityTitle + "]");
					waitForStorageCommitResult();
					LOG.info("Commit completed [" + remoteApplicationEntityTitle + "]");
				}
			} finally {
				LOG.info("Releasing connection [" + remoteApplicationEntityTitle + "]");
				this.association.release(false);
				LOG.info("Connection released [" + remoteApplicationEntityTitle + "]");
			}
		} finally {
			stopSender();
		}
		LOG.trace("Exiting [sendFileToRemoteApplicationEntity]");
	}
}
