// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.dcm4che2.net.service.DicomService;

/** An application entity: its title, transfer capabilities, services and connections. */
public class NetworkApplicationEntity {

	private String aeTitle;
	private NetworkConnection[] connections = new NetworkConnection[0];
	private TransferCapability[] transferCapabilities = new TransferCapability[0];
	private final Map<String, DicomService> services = new HashMap<String, DicomService>();
	private boolean packPDV = true;
	private boolean offerDefaultTransferSyntaxInSeparatePresentationContext = false;
	private int maxOpsInvoked = 1;
	private int maxOpsPerformed = 1;

	/**
	 * Empty in this stub, as are the acceptor and initiator setters below, so the value is
	 * dropped, whereas the toolkit's entity stores each of these flags and returns it from a
	 * matching getter.
	 */
	public void setInstalled(boolean installed) {
	}

	public void setAssociationAcceptor(boolean acceptor) {
	}

	public void setAssociationInitiator(boolean initiator) {
	}

	public void setNetworkConnection(NetworkConnection connection) {
		this.connections = new NetworkConnection[] { connection };
	}

	public void setNetworkConnection(NetworkConnection[] connections) {
		this.connections = connections;
	}

	NetworkConnection getNetworkConnection() {
		return connections[0];
	}

	public String getAETitle() {
		return aeTitle;
	}

	public void setAETitle(String aeTitle) {
		this.aeTitle = aeTitle;
	}

	public boolean isPackPDV() {
		return packPDV;
	}

	public void setPackPDV(boolean packPDV) {
		this.packPDV = packPDV;
	}

	public boolean isOfferDefaultTransferSyntaxInSeparatePresentationContext() {
		return offerDefaultTransferSyntaxInSeparatePresentationContext;
	}

	public void setOfferDefaultTransferSyntaxInSeparatePresentationContext(boolean enable) {
		this.offerDefaultTransferSyntaxInSeparatePresentationContext = enable;
	}

	TransferCapability[] getTransferCapability() {
		return transferCapabilities;
	}

	public void setTransferCapability(TransferCapability[] transferCapabilities) {
		this.transferCapabilities = transferCapabilities;
	}

	public int getMaxOpsInvoked() {
		return maxOpsInvoked;
	}

	public void setMaxOpsInvoked(int maxOpsInvoked) {
		this.maxOpsInvoked = maxOpsInvoked;
	}

	public int getMaxOpsPerformed() {
		return maxOpsPerformed;
	}

	public void setMaxOpsPerformed(int maxOpsPerformed) {
		this.maxOpsPerformed = maxOpsPerformed;
	}

	/** The service gets the requests for its SOP classes. */
	public void register(DicomService service) {
		for (String sopClass : service.getSopClasses()) {
			services.put(sopClass, service);
		}
	}

	DicomService getService(String sopClass) {
		return services.get(sopClass);
	}

	/** Opens an association from this AE to the remote AE, at the remote AE's connection. */
	public Association connect(NetworkApplicationEntity remote, Executor executor) throws IOException {
		return Association.request(this, remote, executor);
	}
}
