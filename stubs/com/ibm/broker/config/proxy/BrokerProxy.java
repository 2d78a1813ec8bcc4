// Stand-in for the message broker's administration API. A configurable service is a folder
// <work path>/config/<type>/<name> that holds one file per property, named after the property
// and holding its value.
package com.ibm.broker.config.proxy;

import com.ibm.broker.plugin.MbBroker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BrokerProxy {

	private BrokerProxy() {
	}

	public static BrokerProxy getLocalInstance() {
		return new BrokerProxy();
	}

	public boolean hasBeenPopulatedByBroker() {
		return true;
	}

	private static File getServicesDirectory(String type) {
		return new File(new File(MbBroker.getLocalBroker().getWorkPath(), "config"), type);
	}

	public ConfigurableService[] getConfigurableServices(String type) throws IOException {
		List<ConfigurableService> services = new ArrayList<ConfigurableService>();
		File[] names = getServicesDirectory(type).listFiles();
		for (int i = 0; names != null && i < names.length; i++) {
			services.add(getConfigurableService(type, names[i].getName()));
		}
		return services.toArray(new ConfigurableService[services.size()]);
	}

	/** The service, or null when there is none with that type and name. */
	public ConfigurableService getConfigurableService(String type, String name) throws IOException {
		File[] propertyFiles = new File(getServicesDirectory(type), name).listFiles();
		if (propertyFiles == null) {
			return null;
		}
		Properties properties = new Properties();
		for (File propertyFile : propertyFiles) {
			properties.setProperty(propertyFile.getName(), new String(Files.readAllBytes(propertyFile.toPath()), StandardCharsets.UTF_8));
		}
		return new ConfigurableService(properties);
	}
}
