/*
 * Runs each job of the DICOM nodes end to end through FlowRunner flows written into a temporary
 * directory, with dcmtk command-line tools as the remote peer on loopback. The receive, send,
 * storage commitment, find, move and archive tests build flows with flowFile and the receiver,
 * sender or queryFlow helpers. They then inspect the messages in the flow's out- directory, the
 * processing directories, and the activity log captured from standard output. dump2dcm makes the
 * input instances and dcmdump compares data sets. The lock test uses a probe node that records how
 * many threads are inside at once.
 */
package com.ibm.healthcare.DICOM.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.broker.example.FlowRunner;
import com.ibm.broker.javacompute.MbJavaComputeNode;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.healthcare.DICOM.DirectoryManager;
import com.ibm.healthcare.DICOM.DirectoryManager.DirectoryState;
import com.ibm.healthcare.DICOM.resources.ResourceUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One test a job, through the nodes joined as the example joins them, with Debian's dcmtk as the
 * remote side on loopback.
 */
@Timeout(120)
class FlowJobsTest {

	/**
	 * The namespace URI that the namespaced output messages carry on their root element.
	 */
	private static final String DICOM_NAMESPACE = "http://com.ibm.healthcare/DICOM";

	/**
	 * Each test gets a fresh directory holding its flow files, processing and output directories,
	 * dcmtk files and server logs.
	 */
	@TempDir
	Path directory;

	/**
	 * Servers started by start; they are destroyed after each test so the next test does not find
	 * its ports and files held.
	 */
	private final List<Process> processes = new ArrayList<Process>();

	@BeforeEach
	void initResources() {
		ResourceUtility.initResourceBundle();
	}

	@org.junit.jupiter.api.AfterEach
	void stopProcesses() {
		processes.forEach(Process::destroy);
	}

	// ---- the receive job ----

	/** storescu sends three instances: two leave on "out" as XML, the one over 4 MB on "alternate". */
	@Test
	void receiveEmitsEachInstanceAsXMLAndTheTooLargeOneOnAlternate() throws Exception {
		int port = freePort();
		// The empty attributes string adds no node properties beyond those the receiver helper
		// writes.
		FlowRunner receiver = receiver("Receive", port, "");
		receiver.start();
		try {
			// run waits for storescu to send all three files and exit before the flow is
			// evaluated.
			run("storescu", "-aec", "BROKERAE", "127.0.0.1", String.valueOf(port), dicomFile("1.9.1", "PID1", "1.9", 4).getPath(),
					dicomFile("1.9.2", "PID2", "1.9", 4).getPath(), largeDicomFile("1.9.3").getPath());
			receiver.evaluate();
		} finally {
			receiver.stop();
		}
		File processing = directory.resolve("Receive").toFile();
		List<File> out = outputs("Receive", "Input.out.");
		assertEquals(2, out.size());
		for (File message : out) {
			Element root = parse(message).getDocumentElement();
			assertEquals(DICOM_NAMESPACE, root.getNamespaceURI());
			String iuid = attribute(root, "00080018");
			// Location is the absolute path of the instance's directory, named after the SOP
			// instance UID read from 00080018.
			assertEquals(new File(processing, iuid).getAbsolutePath(), root.getAttribute("Location"));
			assertEquals(iuid.equals("1.9.1") ? "PID1" : "PID2", attribute(root, "00100020"));
			assertEquals(DirectoryState.READY, DirectoryManager.getDirectoryState(new File(processing, iuid)));
		}
		List<File> alternate = outputs("Receive", "Input.alternate.");
		assertEquals(1, alternate.size());
		// The large instance is reported as a Results document with its SOP instance UID and the
		// large-instance failure text, and its directory is left FAILED rather than READY.
		Element results = parse(alternate.get(0)).getDocumentElement();
		assertEquals("Results", results.getLocalName());
		assertEquals("1.9.3", results.getElementsByTagName("SOPInstanceUID").item(0).getTextContent());
		assertEquals(ResourceUtility.activityLogLargeInstanceFailed, results.getElementsByTagName("FailureReason").item(0).getTextContent());
		assertEquals(DirectoryState.FAILED, DirectoryManager.getDirectoryState(new File(processing, "1.9.3")));
	}

	// ---- the send job ----

	/** The XML of a received instance goes to storescp as the same data set; without Location the send fails. */
	@Test
	void sendStoresTheSameDataSetAndNeedsTheLocation() throws Exception {
		File original = dicomFile("1.8.1", "PID1", "1.8", 4);
		// ExcludeTags 7FE00010 keeps the pixel data out of the message, so the send must read it
		// back from the instance file that Location points to.
		File message = receiveOne(original, "\tExcludeTags 7FE00010\n");
		int port = freePort();
		File stored = directory.resolve("storescp").toFile();
		stored.mkdirs();
		// storescp writes what it receives into stored, whose first file is compared with the
		// original at the end.
		start(port, "storescp", "-aet", "STORESCP", "-od", stored.getPath(), String.valueOf(port));
		FlowRunner sender = sender("Send", port, "STORESCP", "");
		sender.start();
		try {
			sender.evaluate(message);
			File withoutLocation = directory.resolve("without-location.xml").toFile();
			// Removing the first Location attribute from the message must make the send throw with
			// the missing-location text.
			Files.writeString(withoutLocation.toPath(), Files.readString(message.toPath()).replaceFirst(" Location=\"[^\"]*\"", ""));
			MbException missing = assertThrows(MbException.class, () -> sender.evaluate(withoutLocation));
			assertTrue(missing.getMessage().contains(ResourceUtility.sourceLocationIsMissing), missing.getMessage());
		} finally {
			sender.stop();
		}
		// dataSet drops the file meta group, delimiters and lengths, so files written by different
		// tools compare by element only.
		assertEquals(dataSet(original), dataSet(stored.listFiles()[0]));
	}

	/** A send interrupted while it waits for the processing directory leaves the next one waiting its turn. */
	@Test
	void sendWaitsItsTurnAfterAnInterruptedWait() throws Exception {
		File message = receiveOne(dicomFile("1.8.2", "PID1", "1.8", 4), "");
		int port = freePort();
		File stored = directory.resolve("storescp").toFile();
		stored.mkdirs();
		// --sleep-during 1 slows storescp while it handles the store, so the first send holds its
		// turn long enough for the others to queue behind it.
		start(port, "storescp", "-v", "--sleep-during", "1", "-aet", "STORESCP", "-od", stored.getPath(), String.valueOf(port));
		FlowRunner sender = sender("SendInTurn", port, "STORESCP", "");
		sender.start();
		String log;
		try {
			log = captureOutput(() -> {
				Thread first = evaluateInThread(sender, message);
				// Polling storescp's log until it shows the first store request ensures the first
				// send is under way before the second thread starts.
				while (!Files.readString(directory.resolve("storescp.log")).contains("Received Store Request")) {
					Thread.sleep(10);
				}
				Thread interrupted = evaluateInThread(sender, message);
				// The second thread is interrupted only once it is WAITING, that is blocked behind
				// the first send, and it is joined before the third starts.
				while (interrupted.getState() != Thread.State.WAITING) {
					Thread.sleep(10);
				}
				interrupted.interrupt();
				interrupted.join();
				Thread last = evaluateInThread(sender, message);
				first.join();
				last.join();
			});
		} finally {
			sender.stop();
		}
		Matcher sends = Pattern.compile(Pattern.quote(ResourceUtility.activityLogSendStart) + "|" + Pattern.quote(ResourceUtility.activityLogSendEnd)).matcher(log);
		StringBuilder order = new StringBuilder();
		while (sends.find()) {
			order.append(sends.group().equals(ResourceUtility.activityLogSendStart) ? "start " : "end ");
		}
		// Only two sends log start and end, and never interleaved: the interrupted one logs
		// neither, and the third starts only after the first has ended.
		assertEquals("start end start end ", order.toString(), log);
	}

	// ---- the storage commitment job ----

	/** DICOMOutput asks DICOMInput for storage commitment and gets the report on its listener. */
	@Test
	void storageCommitmentReportReachesTheSender() throws Exception {
		File message = receiveOne(dicomFile("1.7.1", "PID1", "1.7", 4), "");
		int port = freePort();
		int storageCommitPort = freePort();
		// Receiver and sender share the StorageCommitPort; the sender names the receiver's
		// BROKERAE as its remote AE and has a MaximumWaitTimeStorageCommitResponse of 20.
		FlowRunner receiver = receiver("Commit", port, "\tStorageCommitPort " + storageCommitPort + "\n");
		FlowRunner sender = sender("SendCommit", port, "BROKERAE", "\tStorageCommitPort " + storageCommitPort + "\n\tMaximumWaitTimeStorageCommitResponse 20\n");
		receiver.start();
		sender.start();
		String log;
		try {
			log = captureOutput(() -> sender.evaluate(message));
		} finally {
			sender.stop();
			receiver.stop();
		}
		assertTrue(log.contains(ResourceUtility.activityLogSendStorageCommitEnd), log);
		assertTrue(log.contains(ResourceUtility.activityLogReplyStorageCommitEnd), log);
		// The reply's end is logged before the send's end, so the send finishes only after the
		// commitment report has come back.
		assertTrue(log.indexOf(ResourceUtility.activityLogReplyStorageCommitEnd) < log.indexOf(ResourceUtility.activityLogSendEnd), log);
	}

	// ---- the find and move jobs ----

	/** A STUDY query returns both studies; no match goes to "alternate"; SERIES needs the study UID. */
	@Test
	void findReturnsTheMatchesAsXML() throws Exception {
		// Receiver port 0 goes into the QRSCP host table unused, since this test does not move.
		int port = startQueryRetrieveSCP(0);
		FlowRunner query = queryFlow("Find", port);
		query.start();
		try {
			// The first query matches both studies by PID* and asks for 00081030 as an extra
			// return key; the second matches nothing and goes to alternate; the SERIES query has
			// no study UID and throws.
			query.evaluate(findMove("STUDY", "", "<Return><Tag>00081030</Tag></Return><Match><Attribute Tag=\"00100020\">PID*</Attribute></Match>"));
			query.evaluate(findMove("STUDY", "", "<Match><Attribute Tag=\"00100020\">NOBODY</Attribute></Match>"));
			MbException missing = assertThrows(MbException.class, () -> query.evaluate(findMove("SERIES", "", "")));
			assertTrue(missing.getMessage().contains(ResourceUtility.studyInstanceUIDMissing), missing.getMessage());
		} finally {
			query.stop();
		}
		List<File> out = outputs("Find", "FindMove.out.");
		assertEquals(1, out.size());
		Element results = parse(out.get(0)).getDocumentElement();
		assertEquals(DICOM_NAMESPACE, results.getNamespaceURI());
		NodeList studies = results.getElementsByTagName("DICOM");
		assertEquals(2, studies.getLength());
		for (int i = 0; i < studies.getLength(); i++) {
			Element study = (Element) studies.item(i);
			assertTrue(Arrays.asList("1.1", "1.2").contains(attribute(study, "0020000D")));
			// The STUDY default keys of the Study Root level plus the requested 00081030 must each
			// be present; attribute checks presence only, since an empty element gives empty text,
			// not null.
			for (String tag : new String[] { "00080020", "00080030", "00080050", "00100010", "00100020", "00200010", "00081030" }) {
				assertTrue(attribute(study, tag) != null, tag);
			}
		}
		assertEquals(1, outputs("Find", "FindMove.alternate.").size());
	}

	/** With a MoveDestination each match is moved to a DICOMInput flow and its MoveResults count it. */
	@Test
	void moveSendsEachMatchToTheDestination() throws Exception {
		int receiverPort = freePort();
		// The QRSCP host table maps BROKERAE to receiverPort, where the MoveReceive flow listens.
		int port = startQueryRetrieveSCP(receiverPort);
		FlowRunner receiver = receiver("MoveReceive", receiverPort, "");
		FlowRunner query = queryFlow("Move", port);
		receiver.start();
		query.start();
		try {
			query.evaluate(findMove("STUDY", "<MoveDestination>BROKERAE</MoveDestination>", "<Match><Attribute Tag=\"00100020\">PID*</Attribute></Match>"));
		} finally {
			query.stop();
			receiver.stop();
		}
		Element results = parse(outputs("Move", "FindMove.out.").get(0)).getDocumentElement();
		NodeList completed = results.getElementsByTagName("Completed");
		// Each study holds one instance, so each of the two MoveResults shows 1 completed, and
		// each moved instance gets a directory named after its SOP instance UID.
		assertEquals(2, completed.getLength());
		for (int i = 0; i < completed.getLength(); i++) {
			assertEquals("1", completed.item(i).getTextContent());
		}
		assertTrue(new File(directory.resolve("MoveReceive").toFile(), "1.1.1.1").isDirectory());
		assertTrue(new File(directory.resolve("MoveReceive").toFile(), "1.2.1.1").isDirectory());
	}

	// ---- the archive job ----

	/** Older than ArchivePeriod: moved to Archive; older than both periods: deleted, without following its links. */
	@Test
	void archiveMovesOldInstancesAndDeletesOlderArchivedOnes() throws Exception {
		File processing = directory.resolve("Archive").toFile();
		File archive = new File(processing, "Archive");
		long minute = 60 * 1000L;
		// Against periods of 1 each, 2.1 at 90 minutes must move to Archive, 2.2 at age 0 must
		// stay, and 2.3, already archived and 150 minutes old, must be deleted.
		instance(processing, "2.1", 90 * minute);
		instance(processing, "2.2", 0);
		instance(archive, "2.3", 150 * minute);
		File elsewhere = directory.resolve("elsewhere").toFile();
		elsewhere.mkdirs();
		new File(elsewhere, "kept").createNewFile();
		// The symlink in 2.3 points outside the processing directory; the kept file shows that
		// deletion removed the link without walking into its target.
		Files.createSymbolicLink(new File(archive, "2.3/link").toPath(), elsewhere.toPath());
		FlowRunner receiver = receiver("Archive", freePort(), "\tArchivePeriod 1\n\tDeleteArchivePeriod 1\n");
		receiver.start();
		try {
			// The archive effects are checked after one evaluation of the receiver flow.
			receiver.evaluate();
		} finally {
			receiver.stop();
		}
		assertTrue(new File(archive, "2.1/2.1").isFile());
		assertFalse(new File(processing, "2.1").exists());
		assertTrue(new File(processing, "2.2/2.2").isFile());
		assertFalse(new File(archive, "2.3").exists());
		assertTrue(new File(elsewhere, "kept").isFile());
	}

	// ---- the lock nodes ----

	/** Counts the threads inside the node after a lock. */
	public static class Probe extends MbJavaComputeNode {
		static final AtomicInteger active = new AtomicInteger();
		static final AtomicInteger maximum = new AtomicInteger();

		public void evaluate(MbMessageAssembly assembly) {
			// Raises maximum to the number of threads now inside, so any overlap leaves it above
			// 1.
			maximum.accumulateAndGet(active.incrementAndGet(), Math::max);
			try {
				// The 20 ms pause widens the window in which a second thread would be counted.
				Thread.sleep(20);
			} catch (InterruptedException ignored) {
			}
			active.decrementAndGet();
		}
	}

	/** Two threads through each lock node never run the next node at the same time. */
	@Test
	void lockNodesLetOneThreadAtATimeThrough() throws Exception {
		// Each lock class gets its own flow: the lock node followed by the Probe node.
		for (Class<?> lock : new Class<?>[] { ExclusiveInputLock.class, ExclusiveOutputLock.class, InclusiveInputLock.class }) {
			FlowRunner runner = new FlowRunner(flowFile(lock.getSimpleName(), "node Lock " + lock.getName() + "\nnode Probe " + Probe.class.getName() + "\n"));
			runner.start();
			// maximum is reset per lock so one lock's result cannot carry into the next.
			Probe.maximum.set(0);
			Thread[] threads = new Thread[2];
			for (int i = 0; i < threads.length; i++) {
				// Two threads evaluate ten times each; the checked MbException is wrapped because
				// a Runnable cannot throw it.
				threads[i] = new Thread(() -> {
					for (int j = 0; j < 10; j++) {
						try {
							runner.evaluate();
						} catch (MbException exception) {
							throw new IllegalStateException(exception);
						}
					}
				});
				threads[i].start();
			}
			for (Thread thread : threads) {
				thread.join();
			}
			runner.stop();
			// A maximum of 1 means no two evaluations were ever inside Probe at once.
			assertEquals(1, Probe.maximum.get(), lock.getSimpleName());
		}
	}

	// ---- helpers ----

	private static int freePort() throws Exception {
		// Port 0 makes the system choose a free port, released again when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private File flowFile(String name, String nodes) throws Exception {
		File flow = directory.resolve(name + ".flow").toFile();
		// The flow file names the work path, the flow and the out- directory that outputs reads.
		// It defines a DICOMContexts service from PresentationContexts.xml, followed by the node
		// lines, where tab-indented lines below a node line hold that node's properties.
		Files.writeString(flow.toPath(), "workpath " + directory.resolve("work") + "\nflow " + name + "\noutput " + directory.resolve("out-" + name)
				+ "\nservice UserDefined DICOMContexts configXMLFile src/main/resources/PresentationContexts.xml\n" + nodes);
		return flow;
	}

	private FlowRunner receiver(String name, int port, String attributes) throws Exception {
		// The exclusive input lock precedes DICOMInput; the processing directory is named after
		// the flow, which the receive and archive tests rely on.
		return new FlowRunner(flowFile(name, "node Lock com.ibm.healthcare.DICOM.nodes.ExclusiveInputLock\nnode Input com.ibm.healthcare.DICOM.nodes.DICOMInput\n"
				+ "\tAddressAndPort 127.0.0.1:" + port + "\n\tApplicationEntityTitle BROKERAE\n\tProcessingDirectory " + directory.resolve(name)
				+ "\n\tPresentationContexts DICOMContexts\n" + attributes));
	}

	private FlowRunner sender(String name, int port, String remote, String attributes) throws Exception {
		// The remote AE title is a parameter: STORESCP for storescp, BROKERAE for a receiver flow.
		return new FlowRunner(flowFile(name, "domain BLOB\nnode Output com.ibm.healthcare.DICOM.nodes.DICOMOutput\n\tAddressAndPort 127.0.0.1:" + port
				+ "\n\tApplicationEntityTitle SENDER\n\tRemoteApplicationEntityTitle " + remote + "\n\tProcessingDirectory " + directory.resolve(name) + "\n" + attributes));
	}

	private FlowRunner queryFlow(String name, int port) throws Exception {
		// QRSCP is the AE title that startQueryRetrieveSCP configures dcmqrscp with.
		return new FlowRunner(flowFile(name, "node FindMove com.ibm.healthcare.DICOM.nodes.DICOMFindMove\n\tAddressAndPort 127.0.0.1:" + port
				+ "\n\tApplicationEntityTitle BROKERAE\n\tRemoteApplicationEntityTitle QRSCP\n\tConnectionTimeout 10\n"));
	}

	/** The message a receive flow emits for one instance sent by storescu. */
	private File receiveOne(File dicomFile, String attributes) throws Exception {
		// Every call uses the flow name First, so the returned file is the first Input.out.
		// message of that flow.
		int port = freePort();
		FlowRunner receiver = receiver("First", port, attributes);
		receiver.start();
		try {
			run("storescu", "-aec", "BROKERAE", "127.0.0.1", String.valueOf(port), dicomFile.getPath());
			receiver.evaluate();
		} finally {
			receiver.stop();
		}
		return outputs("First", "Input.out.").get(0);
	}

	private List<File> outputs(String flow, String prefix) {
		List<File> files = new ArrayList<File>();
		// listFiles gives null when the output directory was never made, which yields an empty
		// list.
		File[] all = directory.resolve("out-" + flow).toFile().listFiles();
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].getName().startsWith(prefix)) {
				files.add(all[i]);
			}
		}
		return files;
	}

	private File findMove(String level, String move, String keys) throws Exception {
		File message = Files.createTempFile(directory, "findmove", ".xml").toFile();
		// move and keys are pasted into the message unescaped, so callers pass well-formed XML
		// fragments.
		Files.writeString(message.toPath(), "<DICOM:FindMove xmlns:DICOM=\"" + DICOM_NAMESPACE + "\"><QueryRoot>STUDY</QueryRoot><QueryLevel>" + level
				+ "</QueryLevel>" + move + keys + "</DICOM:FindMove>");
		return message;
	}

	/** dcmqrscp as QRSCP holding studies 1.1 (PID1) and 1.2 (PID2), moving to BROKERAE at the receiver port. */
	private int startQueryRetrieveSCP(int receiverPort) throws Exception {
		int port = freePort();
		File database = directory.resolve("qrscp").toFile();
		database.mkdirs();
		File config = directory.resolve("qrscp.cfg").toFile();
		// The configuration gives dcmqrscp its port, a host table entry for BROKERAE at
		// receiverPort, and an AE QRSCP that stores into the database directory.
		Files.writeString(config.toPath(), "NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 16\nHostTable BEGIN\nbroker = (BROKERAE, 127.0.0.1, "
				+ receiverPort + ")\nHostTable END\nVendorTable BEGIN\nVendorTable END\nAETable BEGIN\nQRSCP " + database + " RW (200, 1024mb) ANY\nAETable END\n");
		// dcmqridx indexes the two instances, of studies 1.1 and 1.2, before the server starts.
		run("dcmqridx", database.getPath(), dicomFile("1.1.1.1", "PID1", "1.1", 4).getPath(), dicomFile("1.2.1.1", "PID2", "1.2", 4).getPath());
		start(port, "dcmqrscp", "-c", config.getPath());
		return port;
	}

	/** A Secondary Capture instance made by dump2dcm, with a sequence and pixel data. */
	private File dicomFile(String iuid, String patientId, String studyUid, int pixels) throws Exception {
		File dump = directory.resolve(iuid + ".dump").toFile();
		StringBuilder pixelData = new StringBuilder();
		for (int i = 0; i < pixels; i++) {
			// Pixel words are 1-based hex values joined by backslashes: pixels 4 gives
			// 0001\0002\0003\0004.
			pixelData.append(i == 0 ? "" : "\\").append(String.format("%04x", i + 1));
		}
		// With 2 rows and pixels/2 columns, the image holds exactly pixels 16-bit values, 2 by 2
		// for 4. The series UID is the study UID plus .1, and the referenced instance is the
		// instance UID plus .0.
		Files.writeString(dump.toPath(), "(0008,0005) CS [ISO_IR 192]\n(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + iuid
				+ "]\n(0008,0020) DA [20200101]\n(0008,0030) TM [120000]\n(0008,0050) SH [A" + patientId + "]\n(0008,0060) CS [OT]\n(0008,1030) LO [Study of "
				+ patientId + "]\n(0008,1140) SQ (Sequence with undefined length)\n(fffe,e000) na (Item with undefined length)\n(0008,1150) UI [1.2.840.10008.5.1.4.1.1.7]\n"
				+ "(0008,1155) UI [" + iuid + ".0]\n(fffe,e00d) na\n(fffe,e0dd) na\n(0010,0010) PN [Müller^Jörg]\n(0010,0020) LO [" + patientId
				+ "]\n(0020,000d) UI [" + studyUid + "]\n(0020,000e) UI [" + studyUid + ".1]\n(0020,0010) SH [S" + patientId + "]\n(0020,0011) IS [1]\n"
				+ "(0020,0013) IS [1]\n(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US " + (pixels / 2)
				+ "\n(0028,0100) US 16\n(0028,0101) US 16\n(0028,0102) US 15\n(0028,0103) US 0\n(7fe0,0010) OW " + pixelData + "\n");
		File dicom = directory.resolve(iuid + ".dcm").toFile();
		run("dump2dcm", "-g", "+te", dump.getPath(), dicom.getPath());
		return dicom;
	}

	/** An instance whose XML is over 4 MB, for its pixel data as base64. */
	private File largeDicomFile(String iuid) throws Exception {
		DicomObject dicomObject = new BasicDicomObject();
		dicomObject.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
		dicomObject.putString(Tag.SOPInstanceUID, VR.UI, iuid);
		// 4 MiB of zero pixel bytes become 5,592,408 characters of base64, over the 4 MB the
		// receive test expects to route to alternate.
		dicomObject.putBytes(Tag.PixelData, VR.OW, new byte[4 * 1024 * 1024]);
		File dicom = directory.resolve(iuid + ".dcm").toFile();
		try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(dicom))) {
			out.writeDicomFile(dicomObject);
		}
		return dicom;
	}

	/** An instance directory whose file is that old. */
	private static void instance(File processing, String iuid, long age) throws Exception {
		File instanceDirectory = new File(processing, iuid);
		instanceDirectory.mkdirs();
		File instanceFile = new File(instanceDirectory, iuid);
		instanceFile.createNewFile();
		// The age is set on the instance file's modification time, and the directory is marked
		// READY, the state the receive test finds after a receipt.
		instanceFile.setLastModified(System.currentTimeMillis() - age);
		DirectoryManager.setDirectoryState(instanceDirectory, DirectoryState.READY);
	}

	/** The data set's elements as dcmdump prints them: tag, VR and value, without lengths and delimiters. */
	private static List<String> dataSet(File dicomFile) throws Exception {
		String dump = run("dcmdump", "+L", "-q", dicomFile.getPath());
		List<String> elements = new ArrayList<String>();
		// Dumping starts at the data set header, which skips the meta header; the pattern also
		// skips group 0002 and fffe item lines, and SQ lines keep only tag and VR.
		Matcher matcher = Pattern.compile("(?m)^\\s*\\(((?!0002|fffe)\\w{4},\\w{4})\\) (\\w\\w) (.*?)\\s+#").matcher(dump.substring(dump.indexOf("# Dicom-Data-Set")));
		while (matcher.find()) {
			elements.add(matcher.group(1) + " " + matcher.group(2) + " " + (matcher.group(2).equals("SQ") ? "" : matcher.group(3)));
		}
		return elements;
	}

	private static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so a tool writing a lot cannot block on a full
		// pipe; the exit code must be 0.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), String.join(" ", command) + "\n" + output);
		return output;
	}

	/** Starts a dcmtk server and waits until it accepts connections. */
	private void start(int port, String... command) throws Exception {
		// Output goes to the tool's .log file in the test directory, which the interrupted-send
		// test polls; the loop then tries to connect up to 100 times at 100 ms, about 10 seconds.
		processes.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(directory.resolve(command[0] + ".log").toFile()).start());
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException(command[0] + " did not start");
	}

	private static Document parse(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getNamespaceURI and getLocalName to return the values
		// the tests compare.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(file);
	}

	/** The text of the Attribute with that tag below the element, or null. */
	private static String attribute(Element element, String tag) {
		// The wildcard namespace finds Attribute elements in both the plain and the namespaced
		// form; the first one with the tag wins.
		NodeList attributes = element.getElementsByTagNameNS("*", "Attribute");
		for (int i = 0; i < attributes.getLength(); i++) {
			Element attribute = (Element) attributes.item(i);
			if (attribute.getAttribute("Tag").equals(tag)) {
				return attribute.getTextContent();
			}
		}
		return null;
	}

	/** Evaluates the message on a thread of its own; a failure is left to the activity log. */
	private static Thread evaluateInThread(FlowRunner runner, File message) {
		// A failure on this thread is swallowed; the caller reads its effect from the captured
		// activity log.
		Thread thread = new Thread(() -> {
			try {
				runner.evaluate(message);
			} catch (Exception failed) {
				// the activity log records it
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Lets captureOutput run code that throws checked exceptions, which Runnable cannot.
	 */
	private interface Action {
		void run() throws Exception;
	}

	/** What the action prints on standard output, the activity log among it. */
	private static String captureOutput(Action action) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Standard output is swapped for a UTF-8 buffer and restored in finally, even when the
		// action throws.
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			action.run();
		} finally {
			System.setOut(original);
		}
		return captured.toString("UTF-8");
	}
}
