// Stand-in for the message broker's administration API.
package com.ibm.broker.config.proxy;

import com.ibm.broker.plugin.MbBroker;

public class LocalBrokerUtilities {

	/** The work path of the local broker with that name, or null. */
	public static String getLocalBrokerWorkpath(String brokerName) {
		MbBroker broker = MbBroker.getLocalBroker();
		return broker.getName().equals(brokerName) ? broker.getWorkPath() : null;
	}
}
