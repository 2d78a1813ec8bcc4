// Stand-in for the message broker's API: a deployed flow. Messages propagated on a terminal that
// nothing is wired to go to the flow's handler, where the broker would drop them.
package com.ibm.broker.plugin;

import java.util.function.BiConsumer;

public class MbMessageFlow {

	private final String name;
	private final BiConsumer<MbOutputTerminal, MbMessageAssembly> unwiredHandler;

	public MbMessageFlow(String name, BiConsumer<MbOutputTerminal, MbMessageAssembly> unwiredHandler) {
		this.name = name;
		this.unwiredHandler = unwiredHandler;
	}

	public String getName() {
		return name;
	}

	void propagateUnwired(MbOutputTerminal terminal, MbMessageAssembly assembly) {
		if (unwiredHandler != null) {
			unwiredHandler.accept(terminal, assembly);
		}
	}
}
