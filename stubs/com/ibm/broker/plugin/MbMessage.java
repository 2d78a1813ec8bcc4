// Stand-in for the message broker's API: a message tree under its Root element.
package com.ibm.broker.plugin;

public class MbMessage {

	private final MbElement root = new MbElement(MbElement.TYPE_NAME, "Root", null, null);

	public MbElement getRootElement() {
		return root;
	}
}
