// Stand-in for the message broker's API: an XPath expression with its namespace prefixes.
// MbElement.evaluateXPath walks the tree for the forms the project uses.
package com.ibm.broker.plugin;

import java.util.HashMap;
import java.util.Map;

public class MbXPath {

	private final String expression;
	private final Map<String, String> namespaces = new HashMap<String, String>();

	public MbXPath(String expression) {
		this.expression = expression;
	}

	public void addNamespacePrefix(String prefix, String namespace) {
		namespaces.put(prefix, namespace);
	}

	String getExpression() {
		return expression;
	}

	String getNamespace(String prefix) throws MbException {
		String namespace = namespaces.get(prefix);
		if (namespace == null) {
			throw new MbException("Unbound namespace prefix [" + prefix + "] in [" + expression + "]");
		}
		return namespace;
	}
}
