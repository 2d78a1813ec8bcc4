// Stand-in for the message broker's API: propagate calls evaluate of the node wired to the
// terminal; with nothing wired, the flow's handler gets the message.
package com.ibm.broker.plugin;

import com.ibm.broker.javacompute.MbJavaComputeNode;

public class MbOutputTerminal {

	private final MbJavaComputeNode node;
	private final String name;
	private MbJavaComputeNode target;

	public MbOutputTerminal(MbJavaComputeNode node, String name) {
		this.node = node;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public MbJavaComputeNode getNode() {
		return node;
	}

	public void wireTo(MbJavaComputeNode target) {
		this.target = target;
	}

	public void propagate(MbMessageAssembly assembly) throws MbException {
		if (target != null) {
			target.evaluate(assembly);
		} else if (node.getMessageFlow() != null) {
			node.getMessageFlow().propagateUnwired(this, assembly);
		}
	}
}
