// Stand-in for the DICOM toolkit (dcm4che2 data API), written from PS3.5: a data set kept in
// tag order (tags compared unsigned), with values converted by their VR.
package org.dcm4che2.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Keeps elements in a TreeMap ordered by unsigned tag, so tags from group 8000 upward, which are
 * negative as an int (FFFE item tags, for example), still sort after the lower groups. The put
 * methods take the VR from ElementDictionary when none is given. Numeric text is stored as little
 * endian bytes through stringToNumbers and read back through numbersToString. The path puts create
 * any missing sequence and item on the way.
 */
public class BasicDicomObject implements DicomObject {

	private final TreeMap<Integer, DicomElement> elements = new TreeMap<Integer, DicomElement>(Integer::compareUnsigned);

	public Iterator<DicomElement> iterator() {
		return elements.values().iterator();
	}

	public DicomElement get(int tag) {
		return elements.get(tag);
	}

	public void add(DicomElement element) {
		elements.put(element.tag(), element);
	}

	public String getString(int tag) {
		DicomElement element = elements.get(tag);
		if (element == null) {
			return null;
		}
		if (element.vr().isText()) {
			return element.getText();
		}
		return element.vr().isNumber() ? numbersToString(element.vr(), element.getBytes()) : null;
	}

	public String getString(int tag, String defaultValue) {
		String value = getString(tag);
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	/** The first value as an int; 0 when there is none. */
	public int getInt(int tag) {
		String value = getString(tag);
		if (value == null || value.trim().isEmpty()) {
			return 0;
		}
		String first = value.split("\\\\")[0].trim();
		return elements.get(tag).vr() == VR.AT ? (int) Long.parseLong(first, 16) : (int) Double.parseDouble(first);
	}

	private static VR vrOf(int tag, VR vr) {
		return vr != null ? vr : ElementDictionary.vrOf(tag);
	}

	public DicomElement putString(int tag, VR vr, String value) {
		vr = vrOf(tag, vr);
		DicomElement element;
		if (vr.isText()) {
			element = DicomElement.text(tag, vr, value == null ? "" : value);
		} else if (vr.isNumber()) {
			element = DicomElement.bytes(tag, vr, value == null ? new byte[0] : stringToNumbers(vr, value));
		} else {
			throw new IllegalArgumentException("No text value for VR " + vr + " of " + Integer.toHexString(tag));
		}
		add(element);
		return element;
	}

	public DicomElement putInt(int tag, VR vr, int value) {
		return putString(tag, vr, String.valueOf(value));
	}

	public DicomElement putBytes(int tag, VR vr, byte[] value) {
		DicomElement element = DicomElement.bytes(tag, vrOf(tag, vr), value);
		add(element);
		return element;
	}

	public DicomElement putNull(int tag, VR vr) {
		vr = vrOf(tag, vr);
		if (vr == VR.SQ) {
			return putSequence(tag);
		}
		return vr.isText() || vr.isNumber() ? putString(tag, vr, null) : putBytes(tag, vr, new byte[0]);
	}

	public DicomElement putSequence(int tag) {
		DicomElement element = DicomElement.sequence(tag);
		add(element);
		return element;
	}

	public DicomElement putFragments(int tag, VR vr) {
		DicomElement element = DicomElement.fragments(tag, vr);
		add(element);
		return element;
	}

	/** The item that a path (sequence tag, item index, ...) leads to, created where missing. */
	private DicomObject getItem(int[] tagPath) {
		DicomObject item = this;
		for (int i = 0; i + 1 < tagPath.length; i += 2) {
			DicomElement sequence = item.get(tagPath[i]);
			if (sequence == null || !sequence.hasItems()) {
				sequence = item.putSequence(tagPath[i]);
			}
			while (sequence.getItems().size() <= tagPath[i + 1]) {
				sequence.addDicomObject(new BasicDicomObject());
			}
			item = sequence.getItems().get(tagPath[i + 1]);
		}
		return item;
	}

	public DicomElement putString(int[] tagPath, VR vr, String value) {
		return getItem(tagPath).putString(tagPath[tagPath.length - 1], vr, value);
	}

	public DicomElement putNull(int[] tagPath, VR vr) {
		return getItem(tagPath).putNull(tagPath[tagPath.length - 1], vr);
	}

	public boolean containsValue(int tag) {
		DicomElement element = elements.get(tag);
		return element != null && !element.isEmpty();
	}

	public DicomObject subSet(int[] tags) {
		BasicDicomObject subSet = new BasicDicomObject();
		for (int tag : tags) {
			DicomElement element = elements.get(tag);
			if (element != null) {
				subSet.add(element);
			}
		}
		return subSet;
	}

	public DicomObject command() {
		BasicDicomObject command = new BasicDicomObject();
		command.elements.putAll(elements.headMap(0x00010000));
		return command;
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	static String numbersToString(VR vr, byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		StringBuilder text = new StringBuilder();
		while (buffer.remaining() >= vr.swapSize()) {
			if (text.length() > 0) {
				text.append('\\');
			}
			switch (vr) {
			case AT: text.append(String.format("%04X%04X", buffer.getShort() & 0xFFFF, buffer.getShort() & 0xFFFF)); break;
			case US: text.append(buffer.getShort() & 0xFFFF); break;
			case SS: text.append(buffer.getShort()); break;
			case UL: text.append(buffer.getInt() & 0xFFFFFFFFL); break;
			case SL: text.append(buffer.getInt()); break;
			case FL: text.append(buffer.getFloat()); break;
			default: text.append(buffer.getDouble()); break;
			}
		}
		return text.toString();
	}

	static byte[] stringToNumbers(VR vr, String text) {
		String[] values = text.isEmpty() ? new String[0] : text.split("\\\\");
		ByteBuffer buffer = ByteBuffer.allocate(values.length * vr.swapSize() * (vr == VR.AT ? 2 : 1)).order(ByteOrder.LITTLE_ENDIAN);
		for (String value : values) {
			value = value.trim();
			switch (vr) {
			case AT: buffer.putShort((short) Integer.parseInt(value.substring(0, 4), 16)).putShort((short) Integer.parseInt(value.substring(4), 16)); break;
			case US: case SS: buffer.putShort((short) Long.parseLong(value)); break;
			case UL: case SL: buffer.putInt((int) Long.parseLong(value)); break;
			case FL: buffer.putFloat(Float.parseFloat(value)); break;
			default: buffer.putDouble(Double.parseDouble(value)); break;
			}
		}
		return buffer.array();
	}

	public String toString() {
		StringBuilder dump = new StringBuilder();
		toString(dump, "");
		return dump.toString();
	}

	private void toString(StringBuilder dump, String indent) {
		for (DicomElement element : elements.values()) {
			int tag = element.tag();
			dump.append(indent).append(String.format("(%04X,%04X) %s ", tag >>> 16, tag & 0xFFFF, element.vr()));
			if (element.hasItems()) {
				dump.append(element.getItems().size()).append(" items\n");
				for (DicomObject item : element.getItems()) {
					((BasicDicomObject) item).toString(dump, indent + ">");
				}
			} else if (element.hasFragments()) {
				dump.append(element.getFragments().size()).append(" fragments\n");
			} else {
				String value = getString(tag);
				dump.append(value != null ? "[" + value + "]" : element.getBytes().length + " bytes").append('\n');
			}
		}
	}
}
