// The example that plays the message broker (a host program no registry serves): it deploys one
// flow of JavaCompute nodes, feeds it messages and writes what leaves the flow to an output folder.
//
// A flow file has one setting a line ('#' starts a comment):
//   broker NAME                        the broker's name (default BROKER)
//   workpath DIR                       the broker's work path (default work)
//   flow NAME                          the flow's name
//   domain XMLNSC|BLOB                 how a message file is parsed (default XMLNSC)
//   output DIR                         where unwired terminals write (default out)
//   service TYPE NAME PROPERTY FILE    creates a configurable service, the property's value read from FILE
//   node NAME CLASS                    a node, wired after the one before; its user-defined
//     ATTRIBUTE VALUE                  attributes follow, indented
// Usage: FlowRunner FLOWFILE [MESSAGEFILE]. With a message file the first node evaluates it once;
// without one it evaluates an empty message every second, as a timer-driven input flow, until
// stopped.
package com.ibm.broker.example;

import com.ibm.broker.javacompute.MbJavaComputeNode;
import com.ibm.broker.plugin.MbBroker;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbMessageFlow;
import com.ibm.broker.plugin.MbOutputTerminal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FlowRunner {

	private final List<MbJavaComputeNode> nodes = new ArrayList<MbJavaComputeNode>();
	private final AtomicInteger count = new AtomicInteger();
	private final File outputDirectory;
	private final boolean blobDomain;

	public FlowRunner(File flowFile) throws Exception {
		String brokerName = "BROKER";
		File workPath = new File("work");
		String flowName = flowFile.getName();
		File output = new File("out");
		boolean blob = false;
		List<String[]> services = new ArrayList<String[]>();
		List<String[]> nodeLines = new ArrayList<String[]>();
		List<List<String[]>> attributes = new ArrayList<List<String[]>>();
		for (String line : Files.readAllLines(flowFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) {
				continue;
			}
			boolean attribute = line.startsWith(" ") || line.startsWith("\t");
			String[] words = line.trim().split("\\s+", attribute ? 2 : 5);
			if (attribute) {
				attributes.get(attributes.size() - 1).add(words.length == 2 ? words : new String[] { words[0], "" });
			} else if (words[0].equals("broker")) {
				brokerName = words[1];
			} else if (words[0].equals("workpath")) {
				workPath = new File(words[1]);
			} else if (words[0].equals("flow")) {
				flowName = words[1];
			} else if (words[0].equals("domain")) {
				blob = words[1].equals("BLOB");
			} else if (words[0].equals("output")) {
				output = new File(words[1]);
			} else if (words[0].equals("service")) {
				services.add(words);
			} else if (words[0].equals("node")) {
				nodeLines.add(words);
				attributes.add(new ArrayList<String[]>());
			} else {
				throw new IOException("Unknown flow setting [" + line + "]");
			}
		}
		this.outputDirectory = output;
		this.blobDomain = blob;
		MbBroker.setLocalBroker(new MbBroker(brokerName, workPath.getAbsolutePath()));
		for (String[] service : services) {
			File serviceDirectory = new File(workPath, "config/" + service[1] + "/" + service[2]);
			serviceDirectory.mkdirs();
			Files.copy(new File(service[4]).toPath(), new File(serviceDirectory, service[3]).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		MbMessageFlow flow = new MbMessageFlow(flowName, this::writeMessage);
		for (int i = 0; i < nodeLines.size(); i++) {
			MbJavaComputeNode node = (MbJavaComputeNode) Class.forName(nodeLines.get(i)[2]).getDeclaredConstructor().newInstance();
			node.setName(nodeLines.get(i)[1]);
			node.setMessageFlow(flow);
			for (String[] attribute : attributes.get(i)) {
				node.setUserDefinedAttribute(attribute[0], attribute[1]);
			}
			if (!nodes.isEmpty()) {
				nodes.get(nodes.size() - 1).getOutputTerminal("out").wireTo(node);
			}
			nodes.add(node);
		}
	}

	/** Calls onInitialize on every node. */
	public void start() throws MbException {
		for (MbJavaComputeNode node : nodes) {
			node.onInitialize();
		}
	}

	/** Calls onDelete on every node. */
	public void stop() {
		for (MbJavaComputeNode node : nodes) {
			node.onDelete();
		}
	}

	/** The first node evaluates an empty message, as a timer would start it. */
	public void evaluate() throws MbException {
		nodes.get(0).evaluate(new MbMessageAssembly(new MbMessage()));
	}

	/**
	 * The first node evaluates the message file: XML parsed as XMLNSC, or the bytes as the BLOB body.
	 * The Location of a DICOM root element goes to the global environment, as a flow's Compute
	 * node would set it.
	 */
	public void evaluate(File messageFile) throws Exception {
		byte[] bytes = Files.readAllBytes(messageFile.toPath());
		MbMessage message = new MbMessage();
		if (blobDomain) {
			message.getRootElement().createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "BLOB", bytes);
		} else {
			message.getRootElement().createElementAsLastChildFromBitstream(bytes, "XMLNSC", null, null, null, 1208, 1208, 0);
		}
		MbMessageAssembly assembly = new MbMessageAssembly(message);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
			if ("DICOM".equals(root.getLocalName()) && root.hasAttribute("Location")) {
				assembly.getGlobalEnvironment().getRootElement().createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "Location", root.getAttribute("Location"));
			}
		} catch (Exception notXml) {
			// a message that is not XML carries no Location
		}
		nodes.get(0).evaluate(assembly);
	}

	/** A message on a terminal that nothing is wired to: XML as XML, a BLOB as its bytes. */
	private void writeMessage(MbOutputTerminal terminal, MbMessageAssembly assembly) {
		String name = terminal.getNode().getName() + "." + terminal.getName() + "." + count.incrementAndGet();
		try {
			outputDirectory.mkdirs();
			MbElement root = assembly.getMessage().getRootElement();
			MbElement body = root.getFirstChild();
			File file;
			if (body != null && body.getName().equals("XMLNSC")) {
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				for (MbElement element = body.getFirstChild(); element != null; element = element.getNextSibling()) {
					appendElement(document, document, element);
				}
				file = new File(outputDirectory, name + ".xml");
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
			} else {
				byte[] bytes = body == null ? new byte[0] : (byte[]) (body.getFirstChild() != null ? body.getFirstChild() : body).getValue();
				file = new File(outputDirectory, name + ".bin");
				Files.write(file.toPath(), bytes);
			}
			System.out.println("Message written [" + file + "]");
		} catch (Exception exception) {
			throw new IllegalStateException(exception);
		}
	}

	private static void appendElement(Document document, Node parent, MbElement element) {
		String namespace = element.getNamespace().isEmpty() ? null : element.getNamespace();
		String prefix = namespace == null ? "" : namespace.substring(namespace.lastIndexOf('/') + 1) + ":";
		if (element.getType() == MbElement.TYPE_ATTRIBUTE) {
			((Element) parent).setAttributeNS(namespace, prefix + element.getName(), String.valueOf(element.getValue()));
			return;
		}
		Element child = document.createElementNS(namespace, prefix + element.getName());
		parent.appendChild(child);
		for (MbElement grandChild = element.getFirstChild(); grandChild != null; grandChild = grandChild.getNextSibling()) {
			appendElement(document, child, grandChild);
		}
		if (element.getValue() != null) {
			child.appendChild(document.createTextNode(String.valueOf(element.getValue())));
		}
	}

	public static void main(String[] args) throws Exception {
		final FlowRunner runner = new FlowRunner(new File(args[0]));
		runner.start();
		if (args.length > 1) {
			try {
				runner.evaluate(new File(args[1]));
			} finally {
				runner.stop();
			}
			return;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(runner::stop));
		while (true) {
			try {
				runner.evaluate();
			} catch (MbException exception) {
				System.err.println(exception.getMessage());
			}
			Thread.sleep(1000);
		}
	}
}
