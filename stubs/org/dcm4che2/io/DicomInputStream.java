// Stand-in for the DICOM toolkit (dcm4che2 io API), written from PS3.5 7 and PS3.10 7: reads a
// Part 10 file (preamble, DICM, file meta in Explicit VR LE, then the data set in the meta's
// transfer syntax) or a bare data set in a given transfer syntax; defined and undefined lengths,
// sequences, and encapsulated pixel data with its fragments.
package org.dcm4che2.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.ElementDictionary;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * Needs a stream that supports mark, wrapping the given one in a BufferedInputStream when it does
 * not, so peekGroup can look at the next group without consuming it. The constructor reads the
 * preamble and group 0002 and fixes the transfer syntax. readDicomObject then copies that saved
 * file meta into the target before reading the data set. A SpecificCharacterSet containing ISO_IR
 * 192 switches later text to UTF-8, and any other value switches it to ISO-8859-1, whereas the
 * toolkit also decodes the standard's other character sets.
 */
public class DicomInputStream implements Closeable {

	private static final long UNDEFINED = 0xFFFFFFFFL;

	private final InputStream in;
	private long position;
	private TransferSyntax transferSyntax;
	private long endOfFileMetaInfo;
	private final List<DicomElement> fileMetaInfo = new ArrayList<DicomElement>();
	private DicomInputHandler handler;

	public DicomInputStream(File file) throws IOException {
		this(new FileInputStream(file), null);
	}

	/** A data set in the given transfer syntax; with null, a Part 10 file or a guessed syntax. */
	public DicomInputStream(InputStream in, String tsuid) throws IOException {
		this.in = in.markSupported() ? in : new BufferedInputStream(in);
		if (tsuid != null) {
			transferSyntax = TransferSyntax.valueOf(tsuid);
			return;
		}
		this.in.mark(132);
		byte[] header = new byte[132];
		int count = this.in.readNBytes(header, 0, 132);
		if (count == 132 && header[128] == 'D' && header[129] == 'I' && header[130] == 'C' && header[131] == 'M') {
			position = 132;
			BasicDicomObject meta = new BasicDicomObject();
			while (peekGroup() == 2) {
				meta.add(readElement(readTag(false), true, false, StandardCharsets.ISO_8859_1));
			}
			meta.forEach(fileMetaInfo::add);
			endOfFileMetaInfo = position;
			transferSyntax = TransferSyntax.valueOf(meta.getString(Tag.TransferSyntaxUID, UID.ImplicitVRLittleEndian));
		} else {
			this.in.reset();
			boolean explicit = count >= 6 && Character.isUpperCase(header[4]) && Character.isUpperCase(header[5]);
			transferSyntax = TransferSyntax.valueOf(explicit ? UID.ExplicitVRLittleEndian : UID.ImplicitVRLittleEndian);
		}
	}

	public TransferSyntax getTransferSyntax() {
		return transferSyntax;
	}

	/** The byte offset of the data set: 0 for a bare data set. */
	public long getEndOfFileMetaInfoPosition() {
		return endOfFileMetaInfo;
	}

	public void setHandler(DicomInputHandler handler) {
		this.handler = handler;
	}

	public DicomObject readDicomObject() throws IOException {
		DicomObject dicomObject = new BasicDicomObject();
		readDicomObject(dicomObject, -1);
		return dicomObject;
	}

	/** Reads the file meta and data set into dest; with len not -1, no element starts past len bytes of data set. */
	public void readDicomObject(DicomObject dest, int len) throws IOException {
		for (DicomElement element : fileMetaInfo) {
			dest.add(element);
		}
		long limit = len < 0 ? -1 : position + len;
		Charset charset = StandardCharsets.ISO_8859_1;
		while ((limit < 0 || position < limit) && peekGroup() != -1) {
			int tag = readTag(transferSyntax.bigEndian());
			if (handler != null && !handler.startElement(tag)) {
				return;
			}
			DicomElement element = readElement(tag, transferSyntax.explicitVR(), transferSyntax.bigEndian(), charset);
			dest.add(element);
			charset = charsetOf(element, charset);
			if (handler != null) {
				handler.endElement(element);
			}
		}
	}

	private static Charset charsetOf(DicomElement element, Charset charset) {
		if (element.tag() != Tag.SpecificCharacterSet) {
			return charset;
		}
		return element.getText().contains("ISO_IR 192") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
	}

	private int peekGroup() throws IOException {
		in.mark(2);
		int low = in.read();
		int high = in.read();
		in.reset();
		return high < 0 ? -1 : transferSyntax != null && transferSyntax.bigEndian() ? (low << 8 | high) : (high << 8 | low);
	}

	private byte[] readBytes(long length) throws IOException {
		byte[] bytes = in.readNBytes((int) length);
		if (bytes.length < length) {
			throw new EOFException("DICOM stream ended inside a value at " + position);
		}
		position += length;
		return bytes;
	}

	private long readUnsigned(int size, boolean bigEndian) throws IOException {
		byte[] bytes = readBytes(size);
		long value = 0;
		for (int i = 0; i < size; i++) {
			value |= (long) (bytes[i] & 0xFF) << (8 * (bigEndian ? size - 1 - i : i));
		}
		return value;
	}

	private int readTag(boolean bigEndian) throws IOException {
		int group = (int) readUnsigned(2, bigEndian);
		return group << 16 | (int) readUnsigned(2, bigEndian);
	}

	private DicomElement readElement(int tag, boolean explicit, boolean bigEndian, Charset charset) throws IOException {
		VR vr = ElementDictionary.vrOf(tag);
		long length;
		if (explicit) {
			byte[] code = readBytes(2);
			try {
				vr = VR.valueOf(new String(code, StandardCharsets.US_ASCII));
			} catch (IllegalArgumentException exception) {
				vr = VR.UN;
			}
			if (vr.hasLongHeader()) {
				readBytes(2);
				length = readUnsigned(4, bigEndian);
			} else {
				length = readUnsigned(2, bigEndian);
			}
		} else {
			length = readUnsigned(4, bigEndian);
		}
		if (vr == VR.SQ || (length == UNDEFINED && tag != Tag.PixelData)) {
			DicomElement sequence = DicomElement.sequence(tag);
			readItems(sequence, length, explicit && vr != VR.UN, bigEndian, charset);
			return sequence;
		}
		if (length == UNDEFINED) {
			DicomElement fragments = DicomElement.fragments(tag, vr);
			while (true) {
				int itemTag = readTag(bigEndian);
				long itemLength = readUnsigned(4, bigEndian);
				if (itemTag == Tag.SequenceDelimitationItem) {
					return fragments;
				}
				fragments.addFragment(readBytes(itemLength));
			}
		}
		byte[] value = readBytes(length);
		if (vr.isText()) {
			String text = new String(value, charset);
			int end = text.length();
			while (end > 0 && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == 0)) {
				end--;
			}
			return DicomElement.text(tag, vr, text.substring(0, end));
		}
		return DicomElement.bytes(tag, vr, bigEndian ? DicomOutputStream.swap(value, vr) : value);
	}

	private void readItems(DicomElement sequence, long length, boolean explicit, boolean bigEndian, Charset charset) throws IOException {
		long end = length == UNDEFINED ? -1 : position + length;
		while (end < 0 || position < end) {
			int itemTag = readTag(bigEndian);
			long itemLength = readUnsigned(4, bigEndian);
			if (itemTag == Tag.SequenceDelimitationItem) {
				return;
			}
			DicomObject item = sequence.addDicomObject(new BasicDicomObject());
			long itemEnd = itemLength == UNDEFINED ? -1 : position + itemLength;
			Charset itemCharset = charset;
			while (itemEnd < 0 || position < itemEnd) {
				int tag = readTag(bigEndian);
				if (tag == Tag.ItemDelimitationItem) {
					readUnsigned(4, bigEndian);
					break;
				}
				DicomElement element = readElement(tag, explicit, bigEndian, itemCharset);
				item.add(element);
				itemCharset = charsetOf(element, itemCharset);
			}
		}
	}

	public void close() throws IOException {
		in.close();
	}
}
