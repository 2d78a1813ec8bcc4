// Stand-in for the message broker's API (not served by any registry): only the members the
// project calls, and what the example that plays the broker needs to name and wire a node.
package com.ibm.broker.javacompute;

import com.ibm.broker.plugin.MbBroker;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbMessageFlow;
import com.ibm.broker.plugin.MbOutputTerminal;

import java.util.HashMap;
import java.util.Map;

public abstract class MbJavaComputeNode {

	private String name;
	private MbMessageFlow messageFlow;
	private final Map<String, Object> userDefinedAttributes = new HashMap<String, Object>();
	private final Map<String, MbOutputTerminal> terminals = new HashMap<String, MbOutputTerminal>();

	public abstract void evaluate(MbMessageAssembly assembly) throws MbException;

	public void onInitialize() throws MbException {
	}

	public void onDelete() {
	}

	public String getName() {
		return name;
	}

	/** Called by the broker when it deploys the node. */
	public void setName(String name) {
		this.name = name;
	}

	public MbMessageFlow getMessageFlow() {
		return messageFlow;
	}

	/** Called by the broker when it deploys the node. */
	public void setMessageFlow(MbMessageFlow messageFlow) {
		this.messageFlow = messageFlow;
	}

	public MbBroker getBroker() {
		return MbBroker.getLocalBroker();
	}

	/** The attribute's value, or null when the flow does not set it. */
	public Object getUserDefinedAttribute(String attributeName) {
		return userDefinedAttributes.get(attributeName);
	}

	/** Called by the broker when it deploys the node. */
	public void setUserDefinedAttribute(String attributeName, Object value) {
		userDefinedAttributes.put(attributeName, value);
	}

	public synchronized MbOutputTerminal getOutputTerminal(String terminalName) {
		MbOutputTerminal terminal = terminals.get(terminalName);
		if (terminal == null) {
			terminal = new MbOutputTerminal(this, terminalName);
			terminals.put(terminalName, terminal);
		}
		return terminal;
	}
}
