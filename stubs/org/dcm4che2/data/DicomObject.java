// Stand-in for the DICOM toolkit (dcm4che2 data API): a data set, its elements in tag order.
// getString gives all values of an element, joined by backslash.
package org.dcm4che2.data;

public interface DicomObject extends Iterable<DicomElement> {

	DicomElement get(int tag);

	void add(DicomElement element);

	String getString(int tag);

	String getString(int tag, String defaultValue);

	int getInt(int tag);

	DicomElement putString(int tag, VR vr, String value);

	DicomElement putString(int[] tagPath, VR vr, String value);

	DicomElement putInt(int tag, VR vr, int value);

	DicomElement putBytes(int tag, VR vr, byte[] value);

	DicomElement putNull(int tag, VR vr);

	DicomElement putNull(int[] tagPath, VR vr);

	DicomElement putSequence(int tag);

	DicomElement putFragments(int tag, VR vr);

	boolean containsValue(int tag);

	DicomObject subSet(int[] tags);

	DicomObject command();

	boolean isEmpty();
}
