package com.ibm.healthcare.DICOM;

import com.ibm.healthcare.DICOM.utility.DICOMUtility;

import java.io.File;
import java.util.Base64;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a DICOM data set as SAX events: a DICOM root holding one Attribute (Tag, VR) per element
 * in tag order, sequences as Items of Attributes, several values joined by backslash, numbers as
 * decimal text, AT values as hex, binary values and pixel data fragments as base64.
 * <p>
 * Without an instance file the root is a plain DICOM element. With the instance file the elements
 * are in the DICOM namespace, the root carries the Location (the instance directory) and each
 * excluded tag is written without a value, with its Source (the instance file's name).
 */
public class MessageWriter {

	public final static String copyright = "Licensed Material - Property of Example Corp "
			+ "5724-E11, 5724-E26 (c)Copyright Example Corp. 2012 - "
			+ "All Rights Reserved. US Government Users Restricted Rights - "
			+ "Use,duplication or disclosure restricted by GSA "
			+ "ADP Schedule Contract with Example Corp.";

	private static Logger LOG = LoggerFactory.getLogger(MessageWriter.class);

	private final ContentHandler contentHandler;

	private final File instanceFile;

	private int[] excludeTags = new int[0];

	/**
	 * @param contentHandler receives the SAX events
	 * @param instanceFile the received DICOM file, for the namespaced instance message; null for the plain form
	 */
	public MessageWriter(ContentHandler contentHandler, File instanceFile) {
		this.contentHandler = contentHandler;
		this.instanceFile = instanceFile;
	}

	/**
	 * Tags written without a value, with the name of the instance file as their Source.
	 */
	public void setExcludeTags(int[] excludeTags) {
		this.excludeTags = excludeTags;
	}

	public void write(DicomObject dicomObject) throws SAXException {
		LOG.trace("Entering [write]");
		contentHandler.startDocument();
		AttributesImpl attributes = new AttributesImpl();
		if (instanceFile != null) {
			contentHandler.startPrefixMapping(DICOMUtility.DICOM_NAMESPACE_PREFIX, DICOMUtility.DICOM_NAMESPACE);
			String location = instanceFile.getAbsoluteFile().getParent();
			attributes.addAttribute("", DICOMUtility.ATTRIBUTE_LOCATION, DICOMUtility.ATTRIBUTE_LOCATION, "CDATA", location);
		}
		startElement(DICOMUtility.TAG_DICOM, attributes);
		writeElements(dicomObject, true);
		endElement(DICOMUtility.TAG_DICOM);
		if (instanceFile != null) {
			contentHandler.endPrefixMapping(DICOMUtility.DICOM_NAMESPACE_PREFIX);
		}
		contentHandler.endDocument();
		LOG.trace("Exiting [write]");
	}

	private void writeElements(DicomObject dicomObject, boolean topLevel) throws SAXException {
		for (DicomElement element : dicomObject) {
			AttributesImpl attributes = new AttributesImpl();
			attributes.addAttribute("", DICOMUtility.ATTRIBUTE_TAG, DICOMUtility.ATTRIBUTE_TAG, "CDATA", StringUtils.intToHex(element.tag()));
			attributes.addAttribute("", DICOMUtility.ATTRIBUTE_VR, DICOMUtility.ATTRIBUTE_VR, "CDATA", element.vr().name());
			if (topLevel && isExcluded(element.tag())) {
				attributes.addAttribute("", DICOMUtility.ATTRIBUTE_SOURCE, DICOMUtility.ATTRIBUTE_SOURCE, "CDATA", instanceFile.getName());
				startElement(DICOMUtility.TAG_ATTRIBUTE, attributes);
			} else if (element.hasItems()) {
				startElement(DICOMUtility.TAG_ATTRIBUTE, attributes);
				for (DicomObject item : element.getItems()) {
					startElement(DICOMUtility.TAG_ITEM, new AttributesImpl());
					writeElements(item, false);
					endElement(DICOMUtility.TAG_ITEM);
				}
			} else if (element.hasFragments()) {
				startElement(DICOMUtility.TAG_ATTRIBUTE, attributes);
				for (byte[] fragment : element.getFragments()) {
					startElement(DICOMUtility.TAG_ITEM, new AttributesImpl());
					characters(Base64.getEncoder().encodeToString(fragment));
					endElement(DICOMUtility.TAG_ITEM);
				}
			} else {
				startElement(DICOMUtility.TAG_ATTRIBUTE, attributes);
				VR vr = element.vr();
				characters(vr.isText() || vr.isNumber() ? dicomObject.getString(element.tag()) : Base64.getEncoder().encodeToString(element.getBytes()));
			}
			endElement(DICOMUtility.TAG_ATTRIBUTE);
		}
	}

	private boolean isExcluded(int tag) {
		if (instanceFile == null) {
			return false;
		}
		for (int excludeTag : excludeTags) {
			if (excludeTag == tag) {
				return true;
			}
		}
		return false;
	}

	private String qualifiedName(String name) {
		return instanceFile == null ? name : DICOMUtility.DICOM_NAMESPACE_PREFIX + ":" + name;
	}

	private void startElement(String name, AttributesImpl attributes) throws SAXException {
		contentHandler.startElement(instanceFile == null ? "" : DICOMUtility.DICOM_NAMESPACE, name, qualifiedName(name), attributes);
	}

	private void endElement(String name) throws SAXException {
		contentHandler.endElement(instanceFile == null ? "" : DICOMUtility.DICOM_NAMESPACE, name, qualifiedName(name));
	}

	private void characters(String text) throws SAXException {
		contentHandler.characters(text.toCharArray(), 0, text.length());
	}
}
