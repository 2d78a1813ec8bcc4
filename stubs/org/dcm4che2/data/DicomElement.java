// Stand-in for the DICOM toolkit (dcm4che2 data API): one element of a data set. Text values are
// kept as text; binary values as little endian bytes; a sequence holds its items; encapsulated
// pixel data holds its fragments.
package org.dcm4che2.data;

import java.util.ArrayList;
import java.util.List;

public class DicomElement {

	private final int tag;
	private final VR vr;
	private String text;
	private byte[] bytes;
	private List<DicomObject> items;
	private List<byte[]> fragments;

	DicomElement(int tag, VR vr) {
		this.tag = tag;
		this.vr = vr;
	}

	public static DicomElement text(int tag, VR vr, String text) {
		DicomElement element = new DicomElement(tag, vr);
		element.text = text;
		return element;
	}

	public static DicomElement bytes(int tag, VR vr, byte[] bytes) {
		DicomElement element = new DicomElement(tag, vr);
		element.bytes = bytes;
		return element;
	}

	public static DicomElement sequence(int tag) {
		DicomElement element = new DicomElement(tag, VR.SQ);
		element.items = new ArrayList<DicomObject>();
		return element;
	}

	public static DicomElement fragments(int tag, VR vr) {
		DicomElement element = new DicomElement(tag, vr);
		element.fragments = new ArrayList<byte[]>();
		return element;
	}

	public int tag() {
		return tag;
	}

	public VR vr() {
		return vr;
	}

	public String getText() {
		return text;
	}

	/** The binary value, little endian; null for text, sequences and fragments. */
	public byte[] getBytes() {
		return bytes;
	}

	public boolean hasItems() {
		return items != null;
	}

	public List<DicomObject> getItems() {
		return items;
	}

	public boolean hasFragments() {
		return fragments != null;
	}

	public List<byte[]> getFragments() {
		return fragments;
	}

	public boolean isEmpty() {
		if (items != null) {
			return items.isEmpty();
		}
		if (fragments != null) {
			return fragments.isEmpty();
		}
		return text != null ? text.isEmpty() : bytes == null || bytes.length == 0;
	}

	public DicomObject addDicomObject(DicomObject item) {
		items.add(item);
		return item;
	}

	public void addFragment(byte[] fragment) {
		fragments.add(fragment);
	}
}
