// Stand-in for the message broker's API: a message tree under its Root element.
package com.ibm.broker.plugin;

public class MbMessage {

	private MbElement root = new MbElement(MbElement.TYPE_NAME, "Root", null, null);

	public MbElement getRootElement() {
		return root;
	}

	/** Frees the message's tree, as the broker frees the storage of a message a node created. */
	public void clearMessage() {
		root = new MbElement(MbElement.TYPE_NAME, "Root", null, null);
	}
}
