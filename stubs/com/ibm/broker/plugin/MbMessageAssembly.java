// Stand-in for the message broker's API: a message with the global environment of its flow run.
package com.ibm.broker.plugin;

public class MbMessageAssembly {

	private final MbMessage message;
	private final MbMessage globalEnvironment;

	/** A new flow run: the message with an empty global environment. */
	public MbMessageAssembly(MbMessage message) {
		this.message = message;
		this.globalEnvironment = new MbMessage();
	}

	/** The same flow run with a new message: the global environment is shared. */
	public MbMessageAssembly(MbMessageAssembly assembly, MbMessage message) {
		this.message = message;
		this.globalEnvironment = assembly.globalEnvironment;
	}

	public MbMessage getMessage() {
		return message;
	}

	public MbMessage getGlobalEnvironment() {
		return globalEnvironment;
	}
}
