/*
 * A SAX handler that writes into the DICOM object the caller passes in, so after parsing the
 * caller reads the result from that same object. Two stacks track nesting: dataSets holds the
 * object that receives new elements, and attributes holds the innermost open Attribute, whose
 * frame collects character data. endElement turns a frame's text into a value only when no element
 * was created for it at start. Source files are read on demand and cached for the life of the
 * handler.
 */
package com.ibm.healthcare.DICOM;

import com.ibm.healthcare.DICOM.utility.DICOMUtility;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.util.CloseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a DICOM object from the XML that MessageWriter writes, in either form: each value is
 * converted back by its VR, sequences by their Items, and an Attribute with a Source takes its
 * element from the DICOM file of that name in the input directory.
 */
public class MessageContentHandler extends DefaultHandler {

	public final static String copyright = "Licensed Material - Property of Example Corp "
			+ "5724-E11, 5724-E26 (c)Copyright Example Corp. 2012 - "
			+ "All Rights Reserved. US Government Users Restricted Rights - "
			+ "Use,duplication or disclosure restricted by GSA "
			+ "ADP Schedule Contract with Example Corp.";

	private static Logger LOG = LoggerFactory.getLogger(MessageContentHandler.class);

	/**
	 * An Attribute being read: its element once created, and the text of its value or fragment.
	 */
	private static class Frame {
		int tag;
		VR vr;
		/**
		 * Set at start for sequences and Source-copied elements, and at the first Item for
		 * fragments. When it is non-null, endElement writes no text value.
		 */
		DicomElement element;
		StringBuilder text = new StringBuilder();
	}

	private final File inputDirectory;

	/**
	 * The top of the stack is the object that receives new elements. The root sits at the bottom
	 * and is never popped.
	 */
	private final Deque<DicomObject> dataSets = new ArrayDeque<DicomObject>();

	private final Deque<Frame> attributes = new ArrayDeque<Frame>();

	/**
	 * Keyed by Source name, so each named file is parsed once however many Attributes refer to it.
	 */
	private final Map<String, DicomObject> sourceFiles = new HashMap<String, DicomObject>();

	public MessageContentHandler(DicomObject dicomObject, File inputDirectory) {
		this.inputDirectory = inputDirectory;
		this.dataSets.push(dicomObject);
	}

	private static String localName(String qName) {
		// Strips any prefix, so "dicom:Attribute" becomes "Attribute". A name with no colon gives
		// indexOf -1 and stays whole.
		return qName.substring(qName.indexOf(':') + 1);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes xmlAttributes) throws SAXException {
		String name = localName(qName);
		if (name.equals(DICOMUtility.TAG_ATTRIBUTE)) {
			Frame frame = new Frame();
			// Parsed as a long because tags such as "FFFEE000" exceed the int range. The cast then
			// wraps them to the int value dcm4che2 uses.
			frame.tag = (int) Long.parseLong(xmlAttributes.getValue(DICOMUtility.ATTRIBUTE_TAG), 16);
			frame.vr = VR.valueOf(xmlAttributes.getValue(DICOMUtility.ATTRIBUTE_VR));
			String source = xmlAttributes.getValue(DICOMUtility.ATTRIBUTE_SOURCE);
			if (source != null) {
				// If the source file lacks the tag, element stays null and endElement stores the
				// Attribute's text instead. An excluded tag has no text, so it ends up as "" or as
				// empty bytes.
				frame.element = getSourceFile(source).get(frame.tag);
				if (frame.element != null) {
					dataSets.peek().add(frame.element);
				}
			} else if (frame.vr == VR.SQ) {
				// The sequence is created at start so that each Item can add its data set to it.
				frame.element = dataSets.peek().putSequence(frame.tag);
			}
			attributes.push(frame);
		} else if (name.equals(DICOMUtility.TAG_ITEM)) {
			// An Item always belongs to the innermost open Attribute.
			Frame frame = attributes.peek();
			if (frame.vr == VR.SQ) {
				dataSets.push(frame.element.addDicomObject(new BasicDicomObject()));
			} else if (frame.element == null) {
				// An Item under a non-sequence Attribute is a fragment. The fragment element is
				// created at the first Item and reused for the rest.
				frame.element = dataSets.peek().putFragments(frame.tag, frame.vr);
			}
			// Clearing the text lets each fragment decode only its own base64, and it also
			// discards whitespace between Items.
			frame.text.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Character data outside any Attribute, such as whitespace under the root, is dropped.
		if (!attributes.isEmpty()) {
			attributes.peek().text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = localName(qName);
		if (name.equals(DICOMUtility.TAG_ATTRIBUTE)) {
			Frame frame = attributes.pop();
			if (frame.element == null) {
				String text = frame.text.toString();
				if (frame.vr.isText() || frame.vr.isNumber()) {
					// Blank text becomes an empty value. Any other text is stored untrimmed, so
					// the writer's backslash-joined values are split by dcm4che2.
					dataSets.peek().putString(frame.tag, frame.vr, text.trim().isEmpty() ? "" : text);
				} else {
					// The MIME decoder tolerates line breaks in the base64, which trim alone would
					// not remove.
					dataSets.peek().putBytes(frame.tag, frame.vr, Base64.getMimeDecoder().decode(text.trim()));
				}
			}
		} else if (name.equals(DICOMUtility.TAG_ITEM)) {
			Frame frame = attributes.peek();
			if (frame.vr == VR.SQ) {
				// Closing a sequence Item returns new elements to the parent data set.
				dataSets.pop();
			} else {
				frame.element.addFragment(Base64.getMimeDecoder().decode(frame.text.toString().trim()));
			}
		}
	}

	/**
	 * The data set of a DICOM file in the input directory, read once.
	 */
	private DicomObject getSourceFile(String source) throws SAXException {
		DicomObject sourceObject = sourceFiles.get(source);
		if (sourceObject == null) {
			File sourceFile = new File(inputDirectory, source);
			LOG.info("Reading source DICOM file [" + sourceFile + "]");
			DicomInputStream inputStream = null;
			try {
				inputStream = new DicomInputStream(sourceFile);
				sourceObject = inputStream.readDicomObject();
			} catch (Exception exception) {
				// Wrapping the failure in a SAXException aborts the parse, so a bad Source stops
				// the whole message.
				throw new SAXException(exception);
			} finally {
				CloseUtils.safeClose(inputStream);
			}
			sourceFiles.put(source, sourceObject);
		}
		return sourceObject;
	}
}
