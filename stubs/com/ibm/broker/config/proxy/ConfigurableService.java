// Stand-in for the message broker's administration API: a configurable service and its
// properties.
package com.ibm.broker.config.proxy;

import java.util.Properties;

public class ConfigurableService {

	private final Properties properties;

	ConfigurableService(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}
}
