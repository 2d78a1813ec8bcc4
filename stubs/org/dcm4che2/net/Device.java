// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

/** Joins a local application entity to the connection it listens on. */
public class Device {

	private final String name;
	private NetworkApplicationEntity applicationEntity;

	public Device(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setNetworkApplicationEntity(NetworkApplicationEntity applicationEntity) {
		this.applicationEntity = applicationEntity;
	}

	public NetworkApplicationEntity getNetworkApplicationEntity() {
		return applicationEntity;
	}

	public void setNetworkConnection(NetworkConnection connection) {
		connection.setDevice(this);
	}
}
