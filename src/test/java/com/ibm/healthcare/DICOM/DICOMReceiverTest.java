/*
 * Runs a DICOMReceiver against a processing directory in a temporary folder and checks two of its
 * jobs. The first test starts the receiver with storage commitment on. It connects a dcm4che2
 * requester that also listens on the commitment port, sends N-ACTION requests and takes the
 * returned N-EVENT-REPORTs from a queue. The second test marks instance directories with four
 * DirectoryState values and checks that clearInboundDirectories removes only the INBOUND one.
 */
package com.ibm.healthcare.DICOM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.broker.activitylog.ActivityLog;
import com.ibm.healthcare.DICOM.DirectoryManager.DirectoryState;
import com.ibm.healthcare.DICOM.resources.ResourceUtility;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.service.StorageCommitmentService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DICOMReceiverTest {

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed on return so the
	 * receiver or requester can bind it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Loads the resource bundle, then builds a receiver whose only setting is the processing
	 * directory; callers add the rest.
	 */
	private static DICOMReceiver newReceiver(File processingDirectory) {
		ResourceUtility.initResourceBundle();
		DICOMReceiver receiver = new DICOMReceiver(new ActivityLogWriter("Test", ActivityLog.NODETYPE.INPUT, "Input"));
		receiver.setProcessingDirectory(processingDirectory);
		return receiver;
	}

	/**
	 * Lays out an instance the way these tests expect the receiver to find it: a directory named
	 * after the SOP instance UID with a file of the same name inside.
	 */
	private static void holdInstance(File directory, String iuid) throws Exception {
		File instanceDirectory = new File(directory, iuid);
		instanceDirectory.mkdirs();
		new File(instanceDirectory, iuid).createNewFile();
	}

	/** Instances held in the processing or Archive directory are committed; others fail with 0112H. */
	@Test
	void commitmentResultNamesTheInstancesThatAreNotHeld(@TempDir Path directory) throws Exception {
		File processingDirectory = directory.toFile();
		// 1.1 sits in the processing directory and 1.2 in its Archive subdirectory, so both places
		// count as holding an instance.
		holdInstance(processingDirectory, "1.1");
		holdInstance(new File(processingDirectory, "Archive"), "1.2");
		// One port is for the receiver's association listener, the other is where the requester
		// waits for the commitment report.
		int port = freePort();
		int storageCommitPort = freePort();
		DICOMReceiver receiver = newReceiver(processingDirectory);
		receiver.setHostName("127.0.0.1");
		receiver.setPort(port);
		receiver.setApplicationEntityTitle("RECEIVER");
		receiver.setStorageCommitPort(storageCommitPort);
		receiver.setStorageCommitEnabled(true);
		receiver.initTransferCapability();
		receiver.start();

		// The report arrives on an association served by the executor's threads, so the callback
		// puts the command and data set into this queue for the test thread.
		final LinkedBlockingQueue<DicomObject[]> reports = new LinkedBlockingQueue<DicomObject[]>();
		NetworkConnection connection = new NetworkConnection();
		connection.setPort(storageCommitPort);
		NetworkApplicationEntity requester = new NetworkApplicationEntity();
		requester.setAETitle("REQUESTER");
		requester.setNetworkConnection(connection);
		// The requester offers Storage Commitment Push as SCU in Implicit VR Little Endian, the
		// syntax requestCommitment also uses for its N-ACTION.
		requester.setTransferCapability(new TransferCapability[] {
				new TransferCapability(UID.StorageCommitmentPushModelSOPClass, new String[] { UID.ImplicitVRLittleEndian }, "SCU") });
		requester.register(new StorageCommitmentService() {
			protected void onNEventReportRSP(Association as, int pcid, DicomObject rq, DicomObject info, DicomObject rsp) {
				reports.add(new DicomObject[] { rq, info });
			}
		});
		Device device = new Device("REQUESTER");
		device.setNetworkApplicationEntity(requester);
		device.setNetworkConnection(connection);
		NewThreadExecutor executor = new NewThreadExecutor("REQUESTER");
		// Binding starts the requester's listener on the commitment port before any request goes
		// out, so the report has somewhere to arrive.
		connection.bind(executor);
		NetworkConnection remoteConnection = new NetworkConnection();
		remoteConnection.setHostname("127.0.0.1");
		remoteConnection.setPort(port);
		NetworkApplicationEntity remote = new NetworkApplicationEntity();
		remote.setAETitle("RECEIVER");
		remote.setNetworkConnection(remoteConnection);
		try {
			Association association = requester.connect(remote, executor);
			// Both instances are held: the command's 0x00001002 value is 1, both items come back
			// as referenced and no failed sequence is present.
			DicomObject[] report = requestCommitment(association, reports, "1.1", "1.2");
			assertEquals(1, report[0].getInt(0x00001002));
			assertEquals(2, report[1].get(Tag.ReferencedSOPSequence).getItems().size());
			assertNull(report[1].get(Tag.FailedSOPSequence));

			// 9.9 is not on disk, so the value becomes 2, 1.1 stays referenced and 9.9 is listed
			// as failed with reason 0x0112.
			report = requestCommitment(association, reports, "1.1", "9.9");
			assertEquals(2, report[0].getInt(0x00001002));
			assertEquals("1.1", report[1].get(Tag.ReferencedSOPSequence).getItems().get(0).getString(Tag.ReferencedSOPInstanceUID));
			DicomObject failed = report[1].get(Tag.FailedSOPSequence).getItems().get(0);
			assertEquals("9.9", failed.getString(Tag.ReferencedSOPInstanceUID));
			assertEquals(0x0112, failed.getInt(Tag.FailureReason));
			association.release(true);
		} finally {
			// Unbinding and stopping in finally frees both ports even when an assertion fails.
			connection.unbind();
			receiver.stop();
		}
	}

	/**
	 * Sends one N-ACTION that names each UID under one SOP class and checks that its response
	 * status is 0. It then waits up to 20 seconds for the event report, and the transaction UID
	 * check ties that report to this request. If no report comes, poll returns null and the next
	 * line fails.
	 */
	private static DicomObject[] requestCommitment(Association association, LinkedBlockingQueue<DicomObject[]> reports, String... iuids) throws Exception {
		DicomObject info = new BasicDicomObject();
		info.putString(Tag.TransactionUID, VR.UI, "2.25.1");
		DicomElement sequence = info.putSequence(Tag.ReferencedSOPSequence);
		for (String iuid : iuids) {
			DicomObject item = sequence.addDicomObject(new BasicDicomObject());
			item.putString(Tag.ReferencedSOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
			item.putString(Tag.ReferencedSOPInstanceUID, VR.UI, iuid);
		}
		DimseRSP response = association.naction(UID.StorageCommitmentPushModelSOPClass, UID.StorageCommitmentPushModelSOPInstance, 1, info, UID.ImplicitVRLittleEndian);
		response.next();
		assertEquals(0, response.getCommand().getInt(Tag.Status));
		DicomObject[] report = reports.poll(20, TimeUnit.SECONDS);
		assertEquals("2.25.1", report[1].getString(Tag.TransactionUID));
		return report;
	}

	/** Only the directories an interrupted receipt left INBOUND are deleted. */
	@Test
	void clearInboundDirectoriesDeletesOnlyInboundDirectories(@TempDir Path directory) throws Exception {
		File processingDirectory = directory.toFile();
		// Each directory is named after the state it stores, so each assertion's file name shows
		// which state it is about.
		for (DirectoryState state : new DirectoryState[] { DirectoryState.INBOUND, DirectoryState.ARRIVED, DirectoryState.READY, DirectoryState.FAILED }) {
			holdInstance(processingDirectory, state.name());
			DirectoryManager.setDirectoryState(new File(processingDirectory, state.name()), state);
		}
		newReceiver(processingDirectory).clearInboundDirectories();
		assertFalse(new File(processingDirectory, "INBOUND").exists());
		for (String kept : new String[] { "ARRIVED", "READY", "FAILED" }) {
			assertTrue(new File(processingDirectory, kept).exists(), kept);
		}
	}
}
