// Stand-in for the message broker's API: an element of a message tree. evaluateXPath walks the
// tree for the forms the project uses ("/Name", "//Name", "//Name/Name", "//Prefix:Name" and
// "@Name"); it is not an XPath engine.
package com.ibm.broker.plugin;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MbElement {

	public static final int TYPE_NAME = 0x01000000;
	public static final int TYPE_VALUE = 0x02000000;
	public static final int TYPE_NAME_VALUE = 0x03000000;
	/** An XML attribute, kept as a child element as the XMLNSC parser does. */
	public static final int TYPE_ATTRIBUTE = 0x03000100;

	private final int type;
	private final String name;
	private final String namespace;
	private Object value;
	private MbElement parent;
	private final List<MbElement> children = new ArrayList<MbElement>();

	MbElement(int type, String name, String namespace, Object value) {
		this.type = type;
		this.name = name;
		this.namespace = namespace == null ? "" : namespace;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public Object getValue() {
		return value;
	}

	public MbElement getFirstChild() {
		return children.isEmpty() ? null : children.get(0);
	}

	public MbElement getNextSibling() {
		if (parent == null) {
			return null;
		}
		int index = parent.children.indexOf(this) + 1;
		return index < parent.children.size() ? parent.children.get(index) : null;
	}

	private MbElement add(MbElement child) {
		child.parent = this;
		children.add(child);
		return child;
	}

	public MbElement createElementAsLastChild(String parserName) {
		return add(new MbElement(TYPE_NAME, parserName, null, null));
	}

	public MbElement createElementAsLastChild(int type, String name, Object value) {
		return add(new MbElement(type, name, null, value));
	}

	/** Parses XML ("XMLNSC") into child elements below a parser element. */
	public MbElement createElementAsLastChildFromBitstream(byte[] bitstream, String parserName, String messageType,
			String messageSet, String messageFormat, int encoding, int ccsid, int options) throws MbException {
		// Any parser but XMLNSC throws here, while the broker's method also parses for its other
		// domains, such as BLOB.
		if (!"XMLNSC".equals(parserName)) {
			throw new MbException("Unsupported parser [" + parserName + "]");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// The encoding and ccsid arguments are ignored: the XML parser finds the charset in
			// the bytes, whereas the broker decodes by the ccsid given.
			Element document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bitstream)).getDocumentElement();
			MbElement parser = createElementAsLastChild(parserName);
			parser.addFromDom(document);
			return parser;
		} catch (Exception exception) {
			throw new MbException("XMLNSC parsing failed [" + exception + "]");
		}
	}

	private void addFromDom(Element element) {
		MbElement child = add(new MbElement(TYPE_NAME, element.getLocalName(), element.getNamespaceURI(), null));
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if (!"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) {
				child.add(new MbElement(TYPE_ATTRIBUTE, attribute.getLocalName(), attribute.getNamespaceURI(), attribute.getValue()));
			}
		}
		StringBuilder text = new StringBuilder();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				child.addFromDom((Element) node);
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(node.getNodeValue());
			}
		}
		if (text.toString().trim().length() > 0) {
			child.value = text.toString();
		}
	}

	/**
	 * Returns a list only; the broker's method returns Object, which can also be a Boolean, number
	 * or string.
	 */
	public List<MbElement> evaluateXPath(MbXPath xpath) throws MbException {
		String expression = xpath.getExpression();
		List<MbElement> current = new ArrayList<MbElement>();
		current.add(this);
		boolean descendants = expression.startsWith("//");
		// A leading / or // is dropped and the search starts at this element, not at the tree's
		// root as in XPath.
		String[] steps = expression.replaceFirst("^/+", "").split("/");
		for (String step : steps) {
			boolean attribute = step.startsWith("@");
			String localName = attribute ? step.substring(1) : step;
			String stepNamespace = "";
			int colon = localName.indexOf(':');
			if (colon >= 0) {
				stepNamespace = xpath.getNamespace(localName.substring(0, colon));
				localName = localName.substring(colon + 1);
			}
			List<MbElement> next = new ArrayList<MbElement>();
			for (MbElement element : current) {
				element.collect(localName, stepNamespace, attribute, descendants, next);
			}
			current = next;
			descendants = false;
		}
		return current;
	}

	private void collect(String localName, String stepNamespace, boolean attribute, boolean descendants, List<MbElement> found) {
		for (MbElement child : children) {
			if ((child.type == TYPE_ATTRIBUTE) == attribute && child.name.equals(localName) && child.namespace.equals(stepNamespace)) {
				found.add(child);
			}
			if (descendants && child.type != TYPE_ATTRIBUTE) {
				child.collect(localName, stepNamespace, attribute, true, found);
			}
		}
	}
}
