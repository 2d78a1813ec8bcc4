/*
 * Checks MessageWriter's two XML forms by driving it into a JAXP TransformerHandler that
 * serialises to bytes. With an instance file, the namespaced form carries a Location and puts a
 * Source in place of each excluded tag's value. MessageContentHandler reads that XML back, and the
 * result must encode to the same bytes as the original. Without an instance file, the plain form
 * has a literal DICOM root element.
 */
package com.ibm.healthcare.DICOM;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageWriterTest {

	/**
	 * Encoding both data sets in Explicit VR Little Endian and comparing the bytes checks every
	 * tag, VR and value at once, sequences included.
	 */
	private static byte[] encode(DicomObject dicomObject) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DicomOutputStream(bytes).writeDataset(dicomObject, UID.ExplicitVRLittleEndian);
		return bytes.toByteArray();
	}

	/**
	 * A null instanceFile gives the plain form; excludeTags is set only when given.
	 */
	private static byte[] toXML(DicomObject dicomObject, File instanceFile, int[] excludeTags) throws Exception {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		handler.setResult(new StreamResult(xml));
		MessageWriter writer = new MessageWriter(handler, instanceFile);
		if (excludeTags != null) {
			writer.setExcludeTags(excludeTags);
		}
		writer.write(dicomObject);
		return xml.toByteArray();
	}

	/** The namespaced XML of a DICOM file, read back, gives the same data set; the excluded tag comes from Source. */
	@Test
	void instanceMessageRoundTripsThroughMessageContentHandler(@TempDir Path directory) throws Exception {
		DicomObject original = new BasicDicomObject();
		// The elements cover UTF-8 text in a person name, multi-valued CS, DS and AT, a US value,
		// a private OB element, a two-item sequence and OW pixel data, so each of these encodings
		// must survive the round trip.
		original.putString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
		original.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
		original.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4");
		original.putString(0x00080008, VR.CS, "ORIGINAL\\PRIMARY");
		original.putString(Tag.PatientName, VR.PN, "Müller^Jörg");
		original.putString(0x00280030, VR.DS, "0.5\\0.25");
		original.putString(0x00280010, VR.US, "2");
		original.putString(0x00209165, VR.AT, "00100020\\0020000D");
		original.putBytes(0x00091010, VR.OB, new byte[] { 1, 2, 3, (byte) 0xFF });
		DicomElement sequence = original.putSequence(0x00081140);
		for (String iuid : new String[] { "1.2.3.5", "1.2.3.6" }) {
			DicomObject item = sequence.addDicomObject(new BasicDicomObject());
			item.putString(Tag.ReferencedSOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
			item.putString(Tag.ReferencedSOPInstanceUID, VR.UI, iuid);
		}
		original.putBytes(Tag.PixelData, VR.OW, new byte[] { 1, 0, 2, 0, 3, 0, 4, 0 });
		// The file is named after the SOP instance UID, which the Source attribute must name, and
		// its directory is what Location must hold.
		File instanceFile = directory.resolve("1.2.3.4").toFile();
		try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(instanceFile))) {
			out.writeDicomFile(original);
		}

		byte[] xml = toXML(original, instanceFile, new int[] { Tag.PixelData });
		String text = new String(xml, StandardCharsets.UTF_8);
		assertTrue(text.contains("Location=\"" + directory.toFile().getAbsolutePath() + "\""), text);
		// The serializer does not fix attribute order, so both orders of Source, Tag and VR are
		// accepted.
		assertTrue(text.contains("<DICOM:Attribute Source=\"1.2.3.4\" Tag=\"7FE00010\" VR=\"OW\"/>")
				|| text.contains("<DICOM:Attribute Tag=\"7FE00010\" VR=\"OW\" Source=\"1.2.3.4\"/>"), text);
		assertFalse(text.contains("AQACAAMABAA="), text);

		File xmlFile = directory.resolve("1.2.3.4.xml").toFile();
		Files.write(xmlFile.toPath(), xml);
		DicomObject restored = new BasicDicomObject();
		// The XML is written beside the instance file, and the handler is given that directory,
		// where it finds the file named by Source to restore the excluded pixel data.
		SAXParserFactory.newInstance().newSAXParser().parse(xmlFile, new MessageContentHandler(restored, directory.toFile()));
		assertArrayEquals(encode(original), encode(restored));
	}

	/** A C-FIND result is written with the plain DICOM root that convertResultsToXML cuts on. */
	@Test
	void plainFormHasTheLiteralDICOMRoot() throws Exception {
		DicomObject result = new BasicDicomObject();
		result.putString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
		result.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
		result.putNull(Tag.PatientName, VR.PN);
		String text = new String(toXML(result, null, null), StandardCharsets.UTF_8);
		// Adding 8, the length of "</DICOM>", keeps the closing tag in the cut.
		String dicom = text.substring(text.indexOf("<DICOM>"), text.indexOf("</DICOM>") + 8);
		// Elements come out in tag order, 00080052 before 00100010 before 0020000D, and the null
		// PatientName becomes an empty element with no text.
		assertEquals("<DICOM><Attribute Tag=\"00080052\" VR=\"CS\">STUDY</Attribute><Attribute Tag=\"00100010\" VR=\"PN\"/>"
				+ "<Attribute Tag=\"0020000D\" VR=\"UI\">1.2.3</Attribute></DICOM>", dicom);
	}
}
