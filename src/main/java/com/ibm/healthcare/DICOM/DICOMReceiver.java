/*
 * Sets up one DICOM network entity and connection, which it configures, binds and answers through.
 * Incoming store requests reach onCStoreRequest, and commitment requests reach onNActionRQ,
 * through the StorageSCP and StorageCommitSCP services that initTransferCapability registers.
 * Callers set the properties first, then call initTransferCapability, clearInboundDirectories and
 * start, because presentationContexts and storageCommitEnabled are read only in
 * initTransferCapability. convertDICOMInstance later reads a stored file back and writes it out as
 * XML through MessageWriter. Each accepted commitment becomes a task on the shared
 * storageCommitTimer, and stop cancels that timer.
 */
package com.ibm.healthcare.DICOM;

import com.ibm.healthcare.DICOM.DirectoryManager.DirectoryState;
import com.ibm.healthcare.DICOM.model.DICOM;
import com.ibm.healthcare.DICOM.model.PresentationContext;
import com.ibm.healthcare.DICOM.model.TransferSyntax;
import com.ibm.healthcare.DICOM.model.TransferSyntaxGroup;
import com.ibm.healthcare.DICOM.utility.DICOMUtility;
import com.ibm.healthcare.DICOM.utility.DirectoryUtility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executor;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.util.CloseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The C-STORE SCP behind DICOMInput: each instance received is stored as a Part 10 file in its own
 * instance directory of the processing directory, whose state goes INBOUND, then ARRIVED. As
 * storage commitment SCP it answers each N-ACTION with an N-EVENT-REPORT on a new association to
 * the requester's StorageCommitPort.
 */
public class DICOMReceiver {

	public static final String copyright = "Licensed Material - Property of Example Vendor 5724-E11, 5724-E26 "
			+ "(c)Copyright Example Vendor 2012 - All Rights Reserved. "
			+ "US Government Users Restricted Rights - Use,duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	private static Logger LOG = LoggerFactory.getLogger(DICOMReceiver.class);

	/**
	 * Subdirectory of the processing directory. onNActionRQ also searches it when deciding whether
	 * a referenced instance is held.
	 */
	private static final String ARCHIVE_DIRECTORY_DICOM = "Archive";

	/**
	 * Failure reason of a referenced instance that is not held (PS3.4 J.3.2.1.1.4).
	 */
	private static final int NO_SUCH_OBJECT_INSTANCE = 0x0112;

	/**
	 * C-STORE status 0110H, put into the response when an instance cannot be stored.
	 */
	private static final int PROCESSING_FAILURE = 0x0110;

	/**
	 * Storage Commitment is negotiated in Implicit VR Little Endian only, both when accepting a
	 * request and when connecting out to report.
	 */
	private static final String[] ONLY_IVLE_TS = { UID.ImplicitVRLittleEndian };

	/**
	 * Told when each receipt starts and ends, and handed to each scheduled commitment report task.
	 */
	private final ActivityLogWriter activityLog;

	/**
	 * One NewThreadExecutor, named after the default AE title. It runs the threads of the listener
	 * and of each outbound report association.
	 */
	private final Executor executor;

	private final NetworkApplicationEntity applicationEntity = new NetworkApplicationEntity();

	private final NetworkConnection connection = new NetworkConnection();

	/**
	 * A daemon timer, so its thread never keeps the JVM alive. Every scheduled commitment report
	 * of this receiver shares it.
	 */
	private final Timer storageCommitTimer = new Timer("DICOMReceiver storage commitment", true);

	/**
	 * Handed to MessageWriter by convertDICOMInstance. When the array is empty, every top-level
	 * element keeps its value in the XML.
	 */
	private int[] excludeTags = new int[0];

	/**
	 * Must be set before clearInboundDirectories, onCStoreRequest, convertDICOMInstance or
	 * onNActionRQ runs, since each of them resolves paths under it.
	 */
	private File processingDirectory;

	/**
	 * Port on the requester's host that receives reports. The host itself is taken from the socket
	 * of the request's association.
	 */
	private int storageCommitPort;

	private boolean storageCommitEnabled = false;

	private boolean storageCommitReuseFrom = true;

	private boolean storageCommitReuseTo = true;

	private DICOM presentationContexts;

	/**
	 * Exposed only through its getter. No setter changes it from 3.
	 */
	private int storageCommitRetry = 3;

	/**
	 * Milliseconds between scheduled runs of a report task, 5000 unless changed.
	 */
	private long storageCommitRetryPeriod = 5000;

	/**
	 * The device and the entity share the single connection, and the entity accepts associations
	 * rather than opening them.
	 */
	public DICOMReceiver(ActivityLogWriter activityLog) {
		LOG.trace("Entering [DICOMReceiver]");
		String name = DICOMUtility.DEFAULT_APPLICATION_ENTITY_TITLE;
		this.activityLog = activityLog;
		// The executor and the device keep the default title even if setApplicationEntityTitle
		// later changes the entity's title.
		this.executor = new NewThreadExecutor(name);
		Device device = new Device(name);
		device.setNetworkApplicationEntity(applicationEntity);
		device.setNetworkConnection(connection);
		applicationEntity.setNetworkConnection(connection);
		applicationEntity.setAssociationAcceptor(true);
		applicationEntity.setAETitle(name);
		LOG.trace("Exiting [DICOMReceiver]");
	}

	public void setExcludeTags(int[] excludeTags) {
		this.excludeTags = excludeTags;
	}

	public void setPort(int port) {
		connection.setPort(port);
	}

	public void setHostName(String hostName) {
		connection.setHostname(hostName);
	}

	public void setApplicationEntityTitle(String applicationEntityTitle) {
		applicationEntity.setAETitle(applicationEntityTitle);
	}

	public File getProcessingDirectory() {
		return processingDirectory;
	}

	public void setProcessingDirectory(File processingDirectory) {
		this.processingDirectory = processingDirectory;
	}

	/**
	 * Also copied onto each outbound report connection by sendStorageCommitResult.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		connection.setConnectTimeout(connectionTimeout);
	}

	public void setStorageCommitPort(int storageCommitPort) {
		this.storageCommitPort = storageCommitPort;
	}

	public void setStorageCommitEnabled(boolean storageCommitEnabled) {
		this.storageCommitEnabled = storageCommitEnabled;
	}

	public void setPresentationContexts(DICOM presentationContexts) {
		this.presentationContexts = presentationContexts;
	}

	/**
	 * Whether a commitment request may come on the association of its instances; the report is
	 * always sent on a new association.
	 */
	public void setStorageCommitReuseFrom(boolean storageCommitReuseFrom) {
		this.storageCommitReuseFrom = storageCommitReuseFrom;
	}

	/**
	 * Whether the report may reuse the association of its request; the report is always sent on a
	 * new association.
	 */
	public void setStorageCommitReuseTo(boolean storageCommitReuseTo) {
		this.storageCommitReuseTo = storageCommitReuseTo;
	}

	public void setPackPDV(boolean packPDV) {
		applicationEntity.setPackPDV(packPDV);
	}

	/**
	 * Like the connect timeout, also copied onto each outbound report connection.
	 */
	public void setTcpNoDelay(boolean tcpNoDelay) {
		connection.setTcpNoDelay(tcpNoDelay);
	}

	public Executor executor() {
		return executor;
	}

	/**
	 * Always 0, so DIMSE responses are sent without delay.
	 */
	public int getDimseResponseDelay() {
		return 0;
	}

	public int getStorageCommitRetry() {
		return storageCommitRetry;
	}

	/**
	 * In milliseconds.
	 */
	public long getStorageCommitRetryPeriod() {
		return storageCommitRetryPeriod;
	}

	/**
	 * The local listener as host:port, for example "localhost:104", used in log lines and activity
	 * log entries.
	 */
	private String getAddressAndPort() {
		return connection.getHostname() + ":" + connection.getPort();
	}

	/**
	 * One transfer capability per presentation context of the model, with the transfer syntaxes of
	 * its group in their order, and Storage Commitment when it is enabled; the services for them are
	 * registered.
	 */
	public void initTransferCapability() {
		LOG.trace("Entering [initTransferCapability]");
		// Maps each group id to the transfer syntax UIDs of that group, kept in their listed
		// order.
		Map<String, String[]> transferSyntaxGroups = new HashMap<String, String[]>();
		List<TransferCapability> transferCapabilities = new ArrayList<TransferCapability>();
		List<String> sopClasses = new ArrayList<String>();
		if (presentationContexts != null) {
			// All groups are read before any context, so each context can look up its group by id.
			for (TransferSyntaxGroup group : presentationContexts.getTransferSyntaxGroups().getTransferSyntaxGroup()) {
				List<String> syntaxes = new ArrayList<String>();
				for (TransferSyntax transferSyntax : group.getTransferSyntaxList().getTransferSyntax()) {
					syntaxes.add(transferSyntax.getOID());
				}
				transferSyntaxGroups.put(group.getGroupId(), syntaxes.toArray(new String[syntaxes.size()]));
			}
			for (PresentationContext context : presentationContexts.getPresentationContextList().getPresentationContext()) {
				LOG.info("Adding transfer capability [" + context.getOID() + "," + context.getTransferSyntaxGroupId() + "]");
				// Each context's SOP class becomes both an SCP transfer capability and one of the
				// classes StorageSCP serves.
				transferCapabilities.add(new TransferCapability(context.getOID(), transferSyntaxGroups.get(context.getTransferSyntaxGroupId()), "SCP"));
				sopClasses.add(context.getOID());
			}
		}
		// Only when commitment is enabled is its capability offered and its service registered.
		// Otherwise an N-ACTION request can't be negotiated at all.
		if (storageCommitEnabled) {
			transferCapabilities.add(new TransferCapability(UID.StorageCommitmentPushModelSOPClass, ONLY_IVLE_TS, "SCP"));
			applicationEntity.register(new StorageCommitSCP(this));
		}
		applicationEntity.setTransferCapability(transferCapabilities.toArray(new TransferCapability[transferCapabilities.size()]));
		// StorageSCP is registered even when presentationContexts is null, and then it serves an
		// empty list of SOP classes.
		applicationEntity.register(new StorageSCP(this, sopClasses.toArray(new String[sopClasses.size()])));
		LOG.trace("Exiting [initTransferCapability]");
	}

	/**
	 * Deletes the instance directories that an interrupted receipt left INBOUND.
	 */
	public void clearInboundDirectories() throws IOException {
		LOG.trace("Entering [clearInboundDirectories]");
		// mkdirs runs first because listFiles returns null on a directory that doesn't exist. On a
		// first start the loop then finds nothing.
		processingDirectory.mkdirs();
		for (File directory : processingDirectory.listFiles()) {
			// Only INBOUND directories are removed. ARRIVED and FAILED directories are left for
			// later processing.
			if (directory.isDirectory() && DirectoryManager.getDirectoryState(directory) == DirectoryState.INBOUND) {
				LOG.info("Deleting inbound directory [" + directory + "]");
				DirectoryUtility.deleteDirectory(directory);
			}
		}
		LOG.trace("Exiting [clearInboundDirectories]");
	}

	public void start() throws IOException {
		LOG.info("Starting listener [" + getAddressAndPort() + "]");
		// From here the connection accepts associations, each handled on a thread from executor.
		connection.bind(executor);
	}

	public void stop() {
		LOG.info("Stopping listener [" + getAddressAndPort() + "]");
		connection.unbind();
		// Cancelling drops every scheduled report, and a cancelled Timer accepts no new tasks, so
		// this receiver can't schedule reports after stop.
		storageCommitTimer.cancel();
	}

	/**
	 * Stores the received instance as a Part 10 file named after its SOP instance UID.
	 */
	public void onCStoreRequest(Association association, int pcid, DicomObject rq, PDVInputStream dataStream, String tsuid,
			DicomObject rsp) throws IOException {
		// Both UIDs come from the C-STORE command, not from the data set.
		String cuid = rq.getString(Tag.AffectedSOPClassUID);
		String iuid = rq.getString(Tag.AffectedSOPInstanceUID);
		String applicationEntityTitle = applicationEntity.getAETitle();
		String remoteApplicationEntityTitle = association.getCallingAET();
		LOG.info("Receiving DICOM instance [" + iuid + "," + remoteApplicationEntityTitle + "]");
		// Logged before any disk work, so a failed receipt still has its start entry.
		activityLog.onReceiveStart(iuid, applicationEntityTitle, remoteApplicationEntityTitle, getAddressAndPort());
		File instanceDirectory = DirectoryManager.getInstanceDirectory(processingDirectory, iuid);
		DicomOutputStream outputStream = null;
		try {
			// INBOUND is marked before writing, so a crash mid-write leaves a directory that
			// clearInboundDirectories removes on the next start.
			DirectoryManager.setDirectoryState(instanceDirectory, DirectoryState.INBOUND);
			// The data set is parsed in the transfer syntax negotiated for this presentation
			// context.
			DicomObject dataset = new DicomInputStream(dataStream, tsuid).readDicomObject();
			// writeDicomFile builds the file meta header from these group 0002 elements, and
			// writes the data set in tsuid, the syntax it arrived in.
			dataset.putString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
			dataset.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
			dataset.putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
			dataset.putString(Tag.SourceApplicationEntityTitle, VR.AE, remoteApplicationEntityTitle);
			// The file is named after the instance UID inside its own directory, which is the path
			// convertDICOMInstance reads back.
			outputStream = new DicomOutputStream(new BufferedOutputStream(new FileOutputStream(new File(instanceDirectory, iuid))));
			outputStream.writeDicomFile(dataset);
			// The stream is closed before ARRIVED is set, so an ARRIVED directory always holds a
			// fully flushed file.
			outputStream.close();
			DirectoryManager.setDirectoryState(instanceDirectory, DirectoryState.ARRIVED);
			activityLog.onReceiveEnd(iuid, applicationEntityTitle, remoteApplicationEntityTitle, getAddressAndPort());
		} catch (Exception exception) {
			LOG.error("Receiving DICOM instance failed [" + iuid + "]", exception);
			CloseUtils.safeClose(outputStream);
			DirectoryManager.setDirectoryState(instanceDirectory, DirectoryState.FAILED);
			rsp.putInt(Tag.Status, VR.US, PROCESSING_FAILURE);
			// String.valueOf turns a null message into the text "null" instead of failing here.
			rsp.putString(Tag.ErrorComment, VR.LO, String.valueOf(exception.getMessage()));
		}
	}

	/**
	 * Writes the instance's XML file beside it, its excluded tags left in the DICOM file.
	 */
	public void convertDICOMInstance(String iuid) throws Exception {
		LOG.trace("Entering [convertDICOMInstance," + iuid + "]");
		File instanceDirectory = DirectoryManager.getInstanceDirectory(processingDirectory, iuid);
		File instanceFile = new File(instanceDirectory, iuid);
		DicomObject dicomObject;
		// The stream is closed before any XML is written, whether the read succeeded or not.
		DicomInputStream inputStream = new DicomInputStream(instanceFile);
		try {
			dicomObject = inputStream.readDicomObject();
		} finally {
			CloseUtils.safeClose(inputStream);
		}
		// The XML goes beside the instance file, for example "1.2.3.xml" next to "1.2.3".
		OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(instanceDirectory, iuid + ".xml")));
		try {
			// newTransformerHandler with no stylesheet is an identity transform, which serializes
			// the SAX events from MessageWriter unchanged.
			SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
			TransformerHandler handler = factory.newTransformerHandler();
			handler.setResult(new StreamResult(outputStream));
			// Passing the instance file selects the namespaced form, with its Location and a
			// Source for each excluded tag.
			MessageWriter writer = new MessageWriter(handler, instanceFile);
			writer.setExcludeTags(excludeTags);
			writer.write(dicomObject);
		} finally {
			outputStream.close();
		}
		LOG.trace("Exiting [convertDICOMInstance," + iuid + "]");
	}

	/**
	 * Builds the commitment result and schedules its report to the requester.
	 */
	public void onNActionRQ(Association association, DicomObject rq, DicomObject info) {
		LOG.trace("Entering [onNActionRQ]");
		// The report carries the request's TransactionUID, which lets the requester match the
		// report to its request.
		DicomObject result = new BasicDicomObject();
		result.putString(Tag.TransactionUID, VR.UI, info.getString(Tag.TransactionUID));
		DicomElement referencedSOPSequence = info.get(Tag.ReferencedSOPSequence);
		File archiveDirectory = new File(processingDirectory, ARCHIVE_DIRECTORY_DICOM);
		// When the request has no Referenced SOP Sequence, the loop is skipped and the result
		// holds only the TransactionUID.
		for (int i = 0; referencedSOPSequence != null && i < referencedSOPSequence.getItems().size(); i++) {
			DicomObject referencedSOP = referencedSOPSequence.getItems().get(i);
			String iuid = referencedSOP.getString(Tag.ReferencedSOPInstanceUID);
			// For iuid "1.2.3", the instance counts as held if either processing/1.2.3/1.2.3 or
			// processing/Archive/1.2.3/1.2.3 is a regular file.
			boolean held = new File(new File(processingDirectory, iuid), iuid).isFile()
					|| new File(new File(archiveDirectory, iuid), iuid).isFile();
			LOG.info("Storage commitment [" + iuid + "," + held + "]");
			int sequenceTag = held ? Tag.ReferencedSOPSequence : Tag.FailedSOPSequence;
			DicomElement sequence = result.get(sequenceTag);
			// Each sequence is created on its first item only, so an absent Failed SOP Sequence
			// means nothing failed. sendStorageCommitResult relies on that.
			if (sequence == null) {
				sequence = result.putSequence(sequenceTag);
			}
			DicomObject item = sequence.addDicomObject(new BasicDicomObject());
			item.putString(Tag.ReferencedSOPClassUID, VR.UI, referencedSOP.getString(Tag.ReferencedSOPClassUID));
			item.putString(Tag.ReferencedSOPInstanceUID, VR.UI, iuid);
			if (!held) {
				// Only failed items get a reason, 0112H, meaning the instance isn't held.
				item.putInt(Tag.FailureReason, VR.US, NO_SUCH_OBJECT_INSTANCE);
			}
		}
		String remoteApplicationEntityTitle = association.getCallingAET();
		NetworkConnection remoteConnection = new NetworkConnection();
		// The report goes back to the request's host address, but on storageCommitPort rather than
		// the port the request came from.
		remoteConnection.setHostname(association.getSocket().getInetAddress().getHostAddress());
		remoteConnection.setPort(storageCommitPort);
		NetworkApplicationEntity remoteApplicationEntity = new NetworkApplicationEntity();
		remoteApplicationEntity.setAETitle(remoteApplicationEntityTitle);
		remoteApplicationEntity.setNetworkConnection(remoteConnection);
		String addressAndPort = remoteConnection.getHostname() + ":" + storageCommitPort;
		// A delay of 0 makes the first attempt immediate, and later runs follow every
		// storageCommitRetryPeriod ms on the timer thread. The N-ACTION handler returns without
		// waiting.
		storageCommitTimer.schedule(new SendStorageCommitResult(this, remoteApplicationEntity, result, remoteApplicationEntityTitle,
				applicationEntity.getAETitle(), addressAndPort, activityLog), 0, storageCommitRetryPeriod);
		LOG.trace("Exiting [onNActionRQ]");
	}

	/**
	 * Sends the N-EVENT-REPORT on a new association to the requester: event type 1 when every
	 * instance is committed, 2 when some failed.
	 */
	public void sendStorageCommitResult(NetworkApplicationEntity remote, DicomObject result) throws Exception {
		LOG.trace("Entering [sendStorageCommitResult]");
		// A fresh client-side connection that copies the listener's connect timeout and
		// TCP_NODELAY but not its host or port.
		NetworkConnection localConnection = new NetworkConnection();
		localConnection.setConnectTimeout(connection.getConnectTimeout());
		localConnection.setTcpNoDelay(connection.isTcpNoDelay());
		NetworkApplicationEntity local = new NetworkApplicationEntity();
		local.setAETitle(applicationEntity.getAETitle());
		local.setNetworkConnection(localConnection);
		// The only context proposed is Storage Commitment in Implicit VR Little Endian, in the SCP
		// role that sends the report.
		local.setTransferCapability(new TransferCapability[] { new TransferCapability(UID.StorageCommitmentPushModelSOPClass, ONLY_IVLE_TS, "SCP") });
		// All referenced instances held gives 1. One or more in the Failed SOP Sequence gives 2.
		int eventType = result.containsValue(Tag.FailedSOPSequence) ? 2 : 1;
		// A failure to connect propagates to the caller before any association exists to release.
		Association association = local.connect(remote, executor);
		try {
			DimseRSP response = association.neventReport(UID.StorageCommitmentPushModelSOPClass,
					UID.StorageCommitmentPushModelSOPInstance, eventType, result, UID.ImplicitVRLittleEndian);
			// Blocks until the requester's response arrives, so its status can be checked.
			response.next();
			int status = response.getCommand().getInt(Tag.Status);
			// Any non-zero status, warnings included, is treated as failure. For example 0110
			// gives "N-EVENT-REPORT failed with status [110H]".
			if (status != 0) {
				throw new IOException("N-EVENT-REPORT failed with status [" + Integer.toHexString(status) + "H]");
			}
		} finally {
			// The association is released even when the report fails, and true waits for the
			// release response.
			association.release(true);
		}
		LOG.trace("Exiting [sendStorageCommitResult]");
	}
}
