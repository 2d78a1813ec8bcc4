// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.8 9 (upper layer PDUs) and
// PS3.7 9-10 (DIMSE): one association on a TCP socket, as requestor or acceptor. A reader thread
// takes the PDUs; responses go to the handler of their request, requests to the service
// registered for their SOP class.
package org.dcm4che2.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.service.DicomService;
import org.dcm4che2.net.service.NActionSCP;
import org.dcm4che2.net.service.StorageCommitmentService;
import org.dcm4che2.net.service.StorageService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens one DICOM association over a TCP socket and exchanges DIMSE messages on it. As requestor,
 * it offers one presentation context per transfer capability, plus a separate Implicit VR Little
 * Endian one when configured, and records the contexts the peer accepts. A reject or abort PDU
 * throws, and otherwise the reader loop is handed to the executor. As acceptor, it rejects a wrong
 * called AE title, accepts the first of its own syntaxes that the peer offered, and runs the
 * reader loop on the calling thread. The loop joins PDV fragments into a command and data set.
 * Responses go to the handler pending under their message ID, which is removed, with waiters
 * woken, on a final response, and requests go to the service registered for their SOP class. On
 * close, every pending handler gets a 0x0110 failure.
 */
public class Association implements Runnable {

	private static Logger LOG = LoggerFactory.getLogger(Association.class);

	private static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
	private static final int MAX_PDU_LENGTH = 16384;

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private final NetworkApplicationEntity applicationEntity;
	private String callingAET;
	private String calledAET;
	private int peerMaxPduLength = MAX_PDU_LENGTH;
	/** Accepted presentation contexts: id to {abstract syntax, transfer syntax}. */
	private final Map<Integer, String[]> contexts = new LinkedHashMap<Integer, String[]>();
	private final Map<Integer, DimseRSPHandler> pending = new HashMap<Integer, DimseRSPHandler>();
	private final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
	private int nextMessageId = 1;
	private boolean closed;

	private Association(Socket socket, NetworkApplicationEntity applicationEntity) throws IOException {
		this.socket = socket;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = socket.getOutputStream();
		this.applicationEntity = applicationEntity;
	}

	public String getCallingAET() {
		return callingAET;
	}

	public String getCalledAET() {
		return calledAET;
	}

	public Socket getSocket() {
		return socket;
	}

	// ---- association establishment (PS3.8 9.3.2 - 9.3.4) ----

	static Association request(NetworkApplicationEntity local, NetworkApplicationEntity remote, Executor executor) throws IOException {
		NetworkConnection connection = local.getNetworkConnection();
		NetworkConnection remoteConnection = remote.getNetworkConnection();
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(remoteConnection.getHostname(), remoteConnection.getPort()), connection.getConnectTimeout());
		socket.setTcpNoDelay(connection.isTcpNoDelay());
		Association association = new Association(socket, local);
		association.callingAET = local.getAETitle();
		association.calledAET = remote.getAETitle();
		Map<Integer, String> proposed = new HashMap<Integer, String>();
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		writeItem(items, 0x10, APPLICATION_CONTEXT.getBytes(StandardCharsets.US_ASCII));
		int pcid = 1;
		for (TransferCapability capability : local.getTransferCapability()) {
			List<String[]> offers = new ArrayList<String[]>();
			offers.add(capability.getTransferSyntax());
			if (local.isOfferDefaultTransferSyntaxInSeparatePresentationContext() && !(capability.getTransferSyntax().length == 1 && UID.ImplicitVRLittleEndian.equals(capability.getTransferSyntax()[0]))) {
				offers.add(new String[] { UID.ImplicitVRLittleEndian });
			}
			for (String[] offered : offers) {
				ByteArrayOutputStream context = new ByteArrayOutputStream();
				context.write(new byte[] { (byte) pcid, 0, 0, 0 });
				writeItem(context, 0x30, capability.getSopClass().getBytes(StandardCharsets.US_ASCII));
				for (String syntax : offered) {
					writeItem(context, 0x40, syntax.getBytes(StandardCharsets.US_ASCII));
				}
				writeItem(items, 0x20, context.toByteArray());
				proposed.put(pcid, capability.getSopClass());
				pcid += 2;
			}
		}
		ByteArrayOutputStream userInfo = userInformation();
		if (local.getMaxOpsInvoked() != 1 || local.getMaxOpsPerformed() != 1) {
			writeItem(userInfo, 0x53, new byte[] { (byte) (local.getMaxOpsInvoked() >> 8), (byte) local.getMaxOpsInvoked(),
					(byte) (local.getMaxOpsPerformed() >> 8), (byte) local.getMaxOpsPerformed() });
		}
		for (TransferCapability capability : local.getTransferCapability()) {
			if (capability.getExtInfo() != null) {
				byte[] uid = capability.getSopClass().getBytes(StandardCharsets.US_ASCII);
				ByteArrayOutputStream negotiation = new ByteArrayOutputStream();
				negotiation.write(new byte[] { (byte) (uid.length >> 8), (byte) uid.length });
				negotiation.write(uid);
				negotiation.write(capability.getExtInfo());
				writeItem(userInfo, 0x56, negotiation.toByteArray());
			}
		}
		writeItem(items, 0x50, userInfo.toByteArray());
		association.writePDU(0x01, association.associateHeader(items.toByteArray()));
		int type = association.in.read();
		byte[] body = association.readPDUBody();
		if (type == 0x03) {
			socket.close();
			throw new IOException("Association rejected by " + remote.getAETitle() + " [result " + body[1] + ", source " + body[2] + ", reason " + body[3] + "]");
		}
		if (type != 0x02) {
			socket.close();
			throw new IOException("Association aborted by " + remote.getAETitle() + " [PDU type " + type + "]");
		}
		for (byte[] item : association.readItems(body, 68)) {
			if ((item[0] & 0xFF) == 0x21 && item[6] == 0) {
				byte[] syntax = association.readItems(item, 8).get(0);
				association.contexts.put(item[4] & 0xFF, new String[] { proposed.get(item[4] & 0xFF), text(syntax) });
			} else if ((item[0] & 0xFF) == 0x50) {
				association.readUserInfo(item);
			}
		}
		executor.execute(association);
		return association;
	}

	static void accept(Socket socket, NetworkApplicationEntity applicationEntity, Executor executor) {
		try {
			Association association = new Association(socket, applicationEntity);
			int type = association.in.read();
			byte[] body = association.readPDUBody();
			if (type != 0x01) {
				socket.close();
				return;
			}
			association.calledAET = new String(body, 4, 16, StandardCharsets.US_ASCII).trim();
			association.callingAET = new String(body, 20, 16, StandardCharsets.US_ASCII).trim();
			if (!association.calledAET.equals(applicationEntity.getAETitle())) {
				association.writePDU(0x03, new byte[] { 0, 1, 1, 7 });
				socket.close();
				return;
			}
			ByteArrayOutputStream items = new ByteArrayOutputStream();
			writeItem(items, 0x10, APPLICATION_CONTEXT.getBytes(StandardCharsets.US_ASCII));
			for (byte[] item : association.readItems(body, 68)) {
				if ((item[0] & 0xFF) == 0x20) {
					String abstractSyntax = null;
					List<String> offered = new ArrayList<String>();
					for (byte[] subItem : association.readItems(item, 8)) {
						if ((subItem[0] & 0xFF) == 0x30) {
							abstractSyntax = text(subItem);
						} else {
							offered.add(text(subItem));
						}
					}
					int result = 3;
					String accepted = offered.get(0);
					for (TransferCapability capability : applicationEntity.getTransferCapability()) {
						if (capability.getSopClass().equals(abstractSyntax)) {
							result = 4;
							for (String syntax : capability.getTransferSyntax()) {
								if (offered.contains(syntax)) {
									result = 0;
									accepted = syntax;
									break;
								}
							}
							break;
						}
					}
					ByteArrayOutputStream context = new ByteArrayOutputStream();
					context.write(new byte[] { item[4], 0, (byte) result, 0 });
					writeItem(context, 0x40, accepted.getBytes(StandardCharsets.US_ASCII));
					writeItem(items, 0x21, context.toByteArray());
					if (result == 0) {
						association.contexts.put(item[4] & 0xFF, new String[] { abstractSyntax, accepted });
					}
				} else if ((item[0] & 0xFF) == 0x50) {
					association.readUserInfo(item);
				}
			}
			if (association.contexts.isEmpty()) {
				association.writePDU(0x03, new byte[] { 0, 1, 1, 1 });
				socket.close();
				return;
			}
			ByteArrayOutputStream userInfo = userInformation();
			writeItem(items, 0x50, userInfo.toByteArray());
			association.writePDU(0x02, association.associateHeader(items.toByteArray()));
			association.run();
		} catch (IOException exception) {
			LOG.warn("Association failed [" + exception + "]");
		}
	}

	/** The user information sub-items both sides send: maximum PDU length and implementation class UID. */
	private static ByteArrayOutputStream userInformation() throws IOException {
		ByteArrayOutputStream userInfo = new ByteArrayOutputStream();
		writeItem(userInfo, 0x51, new byte[] { 0, 0, (byte) (MAX_PDU_LENGTH >> 8), 0 });
		writeItem(userInfo, 0x52, DicomOutputStream.IMPLEMENTATION_CLASS_UID.getBytes(StandardCharsets.US_ASCII));
		return userInfo;
	}

	private byte[] associateHeader(byte[] items) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(new byte[] { 0, 1, 0, 0 });
		body.write(aeTitle(calledAET));
		body.write(aeTitle(callingAET));
		body.write(new byte[32]);
		body.write(items);
		return body.toByteArray();
	}

	private static byte[] aeTitle(String title) {
		return String.format("%-16.16s", title).getBytes(StandardCharsets.US_ASCII);
	}

	private static String text(byte[] item) {
		return new String(item, 4, item.length - 4, StandardCharsets.US_ASCII).trim().replace("\0", "");
	}

	private void readUserInfo(byte[] userInfo) {
		for (byte[] subItem : readItems(userInfo, 4)) {
			if ((subItem[0] & 0xFF) == 0x51) {
				int length = new java.math.BigInteger(1, java.util.Arrays.copyOfRange(subItem, 4, 8)).intValue();
				peerMaxPduLength = length == 0 || length > 65536 ? 65536 : Math.max(length, 1024);
			}
		}
	}

	/** The items (type, reserved, 2 byte length, value) from offset on, each with its 4 byte header. */
	private List<byte[]> readItems(byte[] bytes, int offset) {
		List<byte[]> items = new ArrayList<byte[]>();
		while (offset + 4 <= bytes.length) {
			int length = (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
			items.add(java.util.Arrays.copyOfRange(bytes, offset, offset + 4 + length));
			offset += 4 + length;
		}
		return items;
	}

	private static void writeItem(ByteArrayOutputStream out, int type, byte[] value) throws IOException {
		out.write(new byte[] { (byte) type, 0, (byte) (value.length >> 8), (byte) value.length });
		out.write(value);
	}

	private byte[] readPDUBody() throws IOException {
		in.readByte();
		int length = in.readInt();
		byte[] body = new byte[length];
		in.readFully(body);
		return body;
	}

	private synchronized void writePDU(int type, byte[] body) throws IOException {
		DataOutputStream header = new DataOutputStream(out);
		header.writeByte(type);
		header.writeByte(0);
		header.writeInt(body.length);
		header.write(body);
		header.flush();
	}

	// ---- P-DATA-TF (PS3.8 9.3.5) ----

	synchronized void addPDV(int pcid, int controlHeader, byte[] value, int length) throws IOException {
		if (pdu.size() > 0 && pdu.size() + 6 + length > peerMaxPduLength) {
			flushPDU();
		}
		DataOutputStream item = new DataOutputStream(pdu);
		item.writeInt(length + 2);
		item.writeByte(pcid);
		item.writeByte(controlHeader);
		item.write(value, 0, length);
	}

	private synchronized void flushPDU() throws IOException {
		if (pdu.size() > 0) {
			writePDU(0x04, pdu.toByteArray());
			pdu.reset();
		}
	}

	private synchronized void writeMessage(int pcid, DicomObject command, DataWriter data, String tsuid) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DicomOutputStream(bytes).writeCommand(command);
		PDVOutputStream commandStream = new PDVOutputStream(this, pcid, true, peerMaxPduLength);
		commandStream.write(bytes.toByteArray());
		commandStream.finish();
		if (data == null || !applicationEntity.isPackPDV()) {
			flushPDU();
		}
		if (data != null) {
			PDVOutputStream dataStream = new PDVOutputStream(this, pcid, false, peerMaxPduLength);
			data.writeTo(dataStream, tsuid);
			dataStream.finish();
			flushPDU();
		}
	}

	public void run() {
		int commandPcid = 0;
		DicomObject command = null;
		ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
		try {
			while (true) {
				int type = in.read();
				if (type < 0) {
					break;
				}
				byte[] body = readPDUBody();
				if (type == 0x05) {
					writePDU(0x06, new byte[4]);
					break;
				}
				if (type != 0x04) {
					break;
				}
				for (int offset = 0; offset < body.length; ) {
					int length = new java.math.BigInteger(1, java.util.Arrays.copyOfRange(body, offset, offset + 4)).intValue();
					int pcid = body[offset + 4] & 0xFF;
					int controlHeader = body[offset + 5];
					ByteArrayOutputStream target = (controlHeader & 1) != 0 ? commandBytes : dataBytes;
					target.write(body, offset + 6, length - 2);
					offset += 4 + length;
					if ((controlHeader & 2) == 0) {
						continue;
					}
					if ((controlHeader & 1) != 0) {
						commandPcid = pcid;
						command = new DicomInputStream(new ByteArrayInputStream(commandBytes.toByteArray()), UID.ImplicitVRLittleEndian).readDicomObject();
						commandBytes.reset();
						if (command.getInt(0x00000800) != CommandUtils.NO_DATASET) {
							continue;
						}
					}
					dispatch(commandPcid, command, (controlHeader & 1) != 0 ? null : dataBytes.toByteArray());
					dataBytes.reset();
				}
			}
		} catch (IOException exception) {
			LOG.debug("Association closed [" + exception + "]");
		} finally {
			close();
		}
	}

	private DicomObject readDataset(int pcid, byte[] data) throws IOException {
		return data == null ? null : new DicomInputStream(new ByteArrayInputStream(data), contexts.get(pcid)[1]).readDicomObject();
	}

	private void dispatch(int pcid, DicomObject command, byte[] data) throws IOException {
		int commandField = command.getInt(0x00000100);
		if ((commandField & 0x8000) != 0) {
			int messageId = command.getInt(0x00000120);
			DimseRSPHandler handler;
			synchronized (this) {
				handler = pending.get(messageId);
			}
			if (handler != null) {
				handler.onDimseRSP(this, command, readDataset(pcid, data));
			}
			if (!CommandUtils.isPending(command)) {
				synchronized (this) {
					pending.remove(messageId);
					notifyAll();
				}
			}
			return;
		}
		if (commandField == 0x0FFF) {
			return;
		}
		DicomService service = applicationEntity.getService(command.getString(0x00000002, command.getString(0x00000003)));
		try {
			if (commandField == 0x0001 && service instanceof StorageService) {
				((StorageService) service).cstore(this, pcid, command, new PDVInputStream(data), contexts.get(pcid)[1]);
			} else if (commandField == 0x0130 && service instanceof NActionSCP) {
				((NActionSCP) service).naction(this, pcid, command, readDataset(pcid, data));
			} else if (commandField == 0x0100 && service instanceof StorageCommitmentService) {
				((StorageCommitmentService) service).neventReport(this, pcid, command, readDataset(pcid, data));
			} else {
				writeDimseRSP(pcid, CommandUtils.mkRSP(command, 0x0122));
			}
		} catch (DicomServiceException exception) {
			DicomObject response = CommandUtils.mkRSP(command, exception.getStatus());
			response.putString(0x00000902, VR.LO, exception.getMessage());
			writeDimseRSP(pcid, response);
		}
	}

	private synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		for (Map.Entry<Integer, DimseRSPHandler> entry : new ArrayList<Map.Entry<Integer, DimseRSPHandler>>(pending.entrySet())) {
			DicomObject failure = new BasicDicomObject();
			failure.putInt(0x00000120, VR.US, entry.getKey());
			failure.putInt(0x00000900, VR.US, 0x0110);
			failure.putString(0x00000902, VR.LO, "Association closed");
			entry.getValue().onDimseRSP(this, failure, null);
		}
		pending.clear();
		notifyAll();
	}

	// ---- DIMSE services (PS3.7 9.3, 10.3) ----

	/** The accepted context for that SOP class with its accepted syntax, or null. */
	public TransferCapability getTransferCapabilityAsSCU(String cuid) {
		for (String[] context : contexts.values()) {
			if (context[0].equals(cuid)) {
				return new TransferCapability(cuid, new String[] { context[1] }, "SCU");
			}
		}
		return null;
	}

	private int findContext(String cuid, String tsuid) throws NoPresentationContextException {
		for (Map.Entry<Integer, String[]> context : contexts.entrySet()) {
			if (context.getValue()[0].equals(cuid) && context.getValue()[1].equals(tsuid)) {
				return context.getKey();
			}
		}
		throw new NoPresentationContextException("No presentation context accepted for [" + cuid + "," + tsuid + "]");
	}

	private DicomObject newRequest(int commandField, int sopClassTag, String cuid, int sopInstanceTag, String iuid, boolean hasData) {
		DicomObject command = new BasicDicomObject();
		command.putString(sopClassTag, VR.UI, cuid);
		command.putInt(0x00000100, VR.US, commandField);
		command.putInt(0x00000800, VR.US, hasData ? 0 : CommandUtils.NO_DATASET);
		if (iuid != null) {
			command.putString(sopInstanceTag, VR.UI, iuid);
		}
		return command;
	}

	private void invoke(String cuid, String tsuid, DicomObject command, final DicomObject dataset, DataWriter writer, DimseRSPHandler handler) throws IOException {
		int pcid = findContext(cuid, tsuid);
		synchronized (this) {
			if (closed) {
				throw new IOException("Association closed");
			}
			int messageId = nextMessageId++;
			command.putInt(0x00000110, VR.US, messageId);
			pending.put(messageId, handler);
			if (dataset != null) {
				writer = new DataWriter() {
					public void writeTo(PDVOutputStream out, String tsuid) throws IOException {
						new DicomOutputStream(out).writeDataset(dataset, tsuid);
					}
				};
			}
			writeMessage(pcid, command, writer, tsuid);
		}
	}

	public void cstore(String cuid, String iuid, int priority, DataWriter data, String tsuid, DimseRSPHandler handler) throws IOException {
		DicomObject command = newRequest(0x0001, 0x00000002, cuid, 0x00001000, iuid, true);
		command.putInt(0x00000700, VR.US, priority);
		invoke(cuid, tsuid, command, null, data, handler);
	}

	/** C-FIND; a C-CANCEL is sent once cancelAfter matches came. */
	public DimseRSP cfind(String cuid, int priority, DicomObject keys, String tsuid, final int cancelAfter) throws IOException {
		final DicomObject command = newRequest(0x0020, 0x00000002, cuid, 0, null, true);
		command.putInt(0x00000700, VR.US, priority);
		final DimseRSP response = new DimseRSP();
		final int pcid = findContext(cuid, tsuid);
		invoke(cuid, tsuid, command, keys, null, new DimseRSPHandler() {
			private int matches;

			public void onDimseRSP(Association association, DicomObject rsp, DicomObject dataset) {
				response.onDimseRSP(association, rsp, dataset);
				if (CommandUtils.isPending(rsp) && ++matches == cancelAfter) {
					DicomObject cancel = new BasicDicomObject();
					cancel.putInt(0x00000100, VR.US, 0x0FFF);
					cancel.putInt(0x00000120, VR.US, command.getInt(0x00000110));
					cancel.putInt(0x00000800, VR.US, CommandUtils.NO_DATASET);
					try {
						writeMessage(pcid, cancel, null, null);
					} catch (IOException exception) {
						LOG.warn("C-CANCEL failed [" + exception + "]");
					}
				}
			}
		});
		return response;
	}

	public void cmove(String cuid, int priority, DicomObject keys, String tsuid, String moveDestination, DimseRSPHandler handler) throws IOException {
		DicomObject command = newRequest(0x0021, 0x00000002, cuid, 0, null, true);
		command.putInt(0x00000700, VR.US, priority);
		command.putString(0x00000600, VR.AE, moveDestination);
		invoke(cuid, tsuid, command, keys, null, handler);
	}

	public DimseRSP naction(String cuid, String iuid, int actionTypeId, DicomObject info, String tsuid) throws IOException {
		DicomObject command = newRequest(0x0130, 0x00000003, cuid, 0x00001001, iuid, info != null);
		command.putInt(0x00001008, VR.US, actionTypeId);
		DimseRSP response = new DimseRSP();
		invoke(cuid, tsuid, command, info, null, response);
		return response;
	}

	public DimseRSP neventReport(String cuid, String iuid, int eventTypeId, DicomObject info, String tsuid) throws IOException {
		DicomObject command = newRequest(0x0100, 0x00000002, cuid, 0x00001000, iuid, info != null);
		command.putInt(0x00001002, VR.US, eventTypeId);
		DimseRSP response = new DimseRSP();
		invoke(cuid, tsuid, command, info, null, response);
		return response;
	}

	public void writeDimseRSP(int pcid, DicomObject response) throws IOException {
		writeMessage(pcid, response, null, null);
	}

	/** Blocks until every request sent has its final response. */
	public synchronized void waitForDimseRSP() throws InterruptedException {
		while (!pending.isEmpty()) {
			wait();
		}
	}

	/** A-RELEASE-RQ, the A-RELEASE-RP awaited (5 seconds at most), then the socket closed. */
	public void release(boolean waitForRSP) throws InterruptedException {
		try {
			writePDU(0x05, new byte[4]);
		} catch (IOException exception) {
			close();
		}
		long end = System.currentTimeMillis() + 5000;
		synchronized (this) {
			while (!closed && System.currentTimeMillis() < end) {
				wait(100);
			}
		}
		close();
	}
}
