// Stand-in for the DICOM toolkit (dcm4che2 io API), written from PS3.5 7 and PS3.10 7: writes
// Part 10 files, bare data sets in a transfer syntax, and DIMSE command sets (Implicit VR LE with
// their group length). The five options choose explicit or undefined item and sequence lengths
// and whether group length elements are written.
package org.dcm4che2.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * Keeps one current transfer syntax and character set as mutable state, and the last syntax stays
 * set for later calls. writeDicomFile switches to Explicit VR LE for the meta, then to the meta's
 * transfer syntax; writeCommand switches to Implicit VR LE; writeElement falls back to Explicit VR
 * LE when none was set. Group lengths and explicit sequence or item lengths are computed ahead by
 * elementLength, sequenceLength and itemLength. These must match what writeElement emits,
 * including the pad byte for odd values. Only ISO_IR 192 selects UTF-8 for text; every other
 * Specific Character Set is encoded as ISO-8859-1, unlike the toolkit.
 */
public class DicomOutputStream extends FilterOutputStream {

	public static final String IMPLEMENTATION_CLASS_UID = "2.25.302954843716537718364527195021846473901";

	private static final long UNDEFINED = 0xFFFFFFFFL;

	private TransferSyntax transferSyntax;
	private Charset charset = StandardCharsets.ISO_8859_1;
	private boolean explicitItemLength = false;
	private boolean explicitItemLengthIfZero = true;
	private boolean explicitSequenceLength = false;
	private boolean explicitSequenceLengthIfZero = true;
	private boolean includeGroupLength = false;

	public DicomOutputStream(OutputStream out) {
		super(out);
	}

	public void setTransferSyntax(String tsuid) {
		transferSyntax = TransferSyntax.valueOf(tsuid);
	}

	public void setExplicitItemLength(boolean explicitItemLength) {
		this.explicitItemLength = explicitItemLength;
	}

	public void setExplicitItemLengthIfZero(boolean explicitItemLengthIfZero) {
		this.explicitItemLengthIfZero = explicitItemLengthIfZero;
	}

	public void setExplicitSequenceLength(boolean explicitSequenceLength) {
		this.explicitSequenceLength = explicitSequenceLength;
	}

	public void setExplicitSequenceLengthIfZero(boolean explicitSequenceLengthIfZero) {
		this.explicitSequenceLengthIfZero = explicitSequenceLengthIfZero;
	}

	public void setIncludeGroupLength(boolean includeGroupLength) {
		this.includeGroupLength = includeGroupLength;
	}

	/**
	 * Preamble, DICM, the file meta (from the object's group 0002, completed from its SOP class and
	 * instance UIDs and the transfer syntax) with its group length, then the data set.
	 */
	public void writeDicomFile(DicomObject dicomObject) throws IOException {
		DicomObject meta = new BasicDicomObject();
		for (DicomElement element : dicomObject) {
			if ((element.tag() >>> 16) == 2 && (element.tag() & 0xFFFF) != 0) {
				meta.add(element);
			}
		}
		if (!meta.containsValue(0x00020001)) {
			meta.putBytes(0x00020001, VR.OB, new byte[] { 0, 1 });
		}
		if (!meta.containsValue(0x00020002)) {
			meta.putString(0x00020002, VR.UI, dicomObject.getString(Tag.SOPClassUID));
		}
		if (!meta.containsValue(0x00020003)) {
			meta.putString(0x00020003, VR.UI, dicomObject.getString(Tag.SOPInstanceUID));
		}
		if (!meta.containsValue(Tag.TransferSyntaxUID)) {
			meta.putString(Tag.TransferSyntaxUID, VR.UI, transferSyntax != null ? transferSyntax.uid() : UID.ExplicitVRLittleEndian);
		}
		if (!meta.containsValue(0x00020012)) {
			meta.putString(0x00020012, VR.UI, IMPLEMENTATION_CLASS_UID);
		}
		write(new byte[128]);
		write(new byte[] { 'D', 'I', 'C', 'M' });
		transferSyntax = TransferSyntax.valueOf(UID.ExplicitVRLittleEndian);
		writeGroupWithLength(meta);
		transferSyntax = TransferSyntax.valueOf(meta.getString(Tag.TransferSyntaxUID));
		writeElements(dicomObject, true);
		flush();
	}

	/** The group 0000 elements in Implicit VR LE, headed by CommandGroupLength. */
	public void writeCommand(DicomObject command) throws IOException {
		transferSyntax = TransferSyntax.valueOf(UID.ImplicitVRLittleEndian);
		writeGroupWithLength(command.command());
		flush();
	}

	/** The data set (group 0002 left out) in the given transfer syntax. */
	public void writeDataset(DicomObject dataset, String tsuid) throws IOException {
		setTransferSyntax(tsuid);
		writeElements(dataset, true);
		flush();
	}

	private void writeGroupWithLength(DicomObject group) throws IOException {
		List<DicomElement> elements = new ArrayList<DicomElement>();
		long length = 0;
		for (DicomElement element : group) {
			if ((element.tag() & 0xFFFF) != 0) {
				elements.add(element);
				length += elementLength(element);
			}
		}
		writeGroupLength(elements.get(0).tag() & 0xFFFF0000, length);
		for (DicomElement element : elements) {
			writeElement(element);
		}
	}

	private void writeGroupLength(int tag, long length) throws IOException {
		writeHeader(tag, VR.UL, 4);
		writeNumber(length, 4);
	}

	private void writeElements(DicomObject dicomObject, boolean dataset) throws IOException {
		int group = -1;
		for (DicomElement element : dicomObject) {
			int elementGroup = element.tag() >>> 16;
			if ((element.tag() & 0xFFFF) == 0 || (dataset && elementGroup == 2)) {
				continue;
			}
			if (dataset && includeGroupLength && elementGroup != group) {
				long length = 0;
				for (DicomElement member : dicomObject) {
					if ((member.tag() >>> 16) == elementGroup && (member.tag() & 0xFFFF) != 0) {
						length += elementLength(member);
					}
				}
				writeGroupLength(elementGroup << 16, length);
			}
			group = elementGroup;
			writeElement(element);
		}
	}

	/** One element in the stream's transfer syntax. */
	public void writeElement(DicomElement element) throws IOException {
		if (transferSyntax == null) {
			transferSyntax = TransferSyntax.valueOf(UID.ExplicitVRLittleEndian);
		}
		if (element.tag() == Tag.SpecificCharacterSet) {
			charset = element.getText().contains("ISO_IR 192") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
		}
		if (element.hasItems()) {
			boolean explicitLength = isExplicit(element);
			writeHeader(element.tag(), VR.SQ, explicitLength ? sequenceLength(element) : UNDEFINED);
			for (DicomObject item : element.getItems()) {
				boolean explicitItem = isExplicit(item);
				writeHeader(Tag.Item, null, explicitItem ? itemLength(item) : UNDEFINED);
				writeElements(item, false);
				if (!explicitItem) {
					writeHeader(Tag.ItemDelimitationItem, null, 0);
				}
			}
			if (!explicitLength) {
				writeHeader(Tag.SequenceDelimitationItem, null, 0);
			}
		} else if (element.hasFragments()) {
			writeHeader(element.tag(), element.vr(), UNDEFINED);
			for (byte[] fragment : element.getFragments()) {
				byte[] value = pad(fragment, 0);
				writeHeader(Tag.Item, null, value.length);
				write(value);
			}
			writeHeader(Tag.SequenceDelimitationItem, null, 0);
		} else {
			byte[] value = valueBytes(element);
			writeHeader(element.tag(), element.vr(), value.length);
			write(value);
		}
	}

	private boolean isExplicit(DicomElement sequence) {
		return explicitSequenceLength || (explicitSequenceLengthIfZero && sequence.getItems().isEmpty());
	}

	private boolean isExplicit(DicomObject item) {
		return explicitItemLength || (explicitItemLengthIfZero && item.isEmpty());
	}

	private byte[] valueBytes(DicomElement element) {
		if (element.vr().isText()) {
			return pad(element.getText().getBytes(charset), element.vr().padding());
		}
		byte[] bytes = transferSyntax.bigEndian() ? swap(element.getBytes(), element.vr()) : element.getBytes();
		return pad(bytes, 0);
	}

	private static byte[] pad(byte[] value, int padding) {
		if (value.length % 2 == 0) {
			return value;
		}
		byte[] padded = java.util.Arrays.copyOf(value, value.length + 1);
		padded[value.length] = (byte) padding;
		return padded;
	}

	/** The bytes with each unit of the VR reversed: little endian to big endian and back. */
	static byte[] swap(byte[] value, VR vr) {
		int size = vr.swapSize();
		byte[] swapped = value.clone();
		for (int i = 0; size > 1 && i + size <= value.length; i += size) {
			for (int j = 0; j < size; j++) {
				swapped[i + j] = value[i + size - 1 - j];
			}
		}
		return swapped;
	}

	private long headerLength(DicomElement element) {
		boolean longHeader = element.hasItems() || element.hasFragments() || element.vr().hasLongHeader();
		return transferSyntax.explicitVR() && longHeader ? 12 : 8;
	}

	private long elementLength(DicomElement element) {
		if (element.hasItems()) {
			return headerLength(element) + sequenceLength(element) + (isExplicit(element) ? 0 : 8);
		}
		if (element.hasFragments()) {
			long length = headerLength(element) + 8;
			for (byte[] fragment : element.getFragments()) {
				length += 8 + fragment.length + fragment.length % 2;
			}
			return length;
		}
		return headerLength(element) + valueBytes(element).length;
	}

	private long sequenceLength(DicomElement sequence) {
		long length = 0;
		for (DicomObject item : sequence.getItems()) {
			length += 8 + itemLength(item) + (isExplicit(item) ? 0 : 8);
		}
		return length;
	}

	private long itemLength(DicomObject item) {
		long length = 0;
		for (DicomElement element : item) {
			if ((element.tag() & 0xFFFF) != 0) {
				length += elementLength(element);
			}
		}
		return length;
	}

	private void writeHeader(int tag, VR vr, long length) throws IOException {
		writeNumber(tag >>> 16, 2);
		writeNumber(tag & 0xFFFF, 2);
		if (vr == null || !transferSyntax.explicitVR()) {
			writeNumber(length, 4);
			return;
		}
		write(vr.name().charAt(0));
		write(vr.name().charAt(1));
		if (vr.hasLongHeader() || length == UNDEFINED) {
			writeNumber(0, 2);
			writeNumber(length, 4);
		} else {
			writeNumber(length, 2);
		}
	}

	private void writeNumber(long value, int size) throws IOException {
		for (int i = 0; i < size; i++) {
			int shift = 8 * (transferSyntax.bigEndian() ? size - 1 - i : i);
			write((int) (value >>> shift) & 0xFF);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
