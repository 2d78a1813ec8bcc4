// Stand-in for the message broker's API: the broker this process runs as, with its work path.
package com.ibm.broker.plugin;

public class MbBroker {

	private static MbBroker localBroker = new MbBroker("BROKER", null);

	private final String name;
	private final String workPath;

	public MbBroker(String name, String workPath) {
		this.name = name;
		this.workPath = workPath;
	}

	public String getName() {
		return name;
	}

	public String getWorkPath() {
		return workPath;
	}

	public static MbBroker getLocalBroker() {
		return localBroker;
	}

	public static void setLocalBroker(MbBroker broker) {
		localBroker = broker;
	}
}
