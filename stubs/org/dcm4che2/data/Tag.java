// Stand-in for the DICOM toolkit (dcm4che2 data API): the tags the code names (PS3.6).
package org.dcm4che2.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the few command, file meta and data set tags the code names, where the toolkit's Tag
 * class names the whole data dictionary. toTagPath inserts item index 0 between two tags in a row,
 * so "00081199/00081155" gives {0x00081199, 0, 0x00081155}.
 */
public class Tag {

	public static final int AffectedSOPClassUID = 0x00000002;
	public static final int MessageIDBeingRespondedTo = 0x00000120;
	public static final int Status = 0x00000900;
	public static final int ErrorComment = 0x00000902;
	public static final int ErrorID = 0x00000903;
	public static final int AffectedSOPInstanceUID = 0x00001000;
	public static final int NumberOfCompletedSuboperations = 0x00001021;
	public static final int NumberOfFailedSuboperations = 0x00001022;
	public static final int NumberOfWarningSuboperations = 0x00001023;
	public static final int MediaStorageSOPClassUID = 0x00020002;
	public static final int MediaStorageSOPInstanceUID = 0x00020003;
	public static final int TransferSyntaxUID = 0x00020010;
	public static final int SourceApplicationEntityTitle = 0x00020016;
	public static final int SpecificCharacterSet = 0x00080005;
	public static final int SOPClassUID = 0x00080016;
	public static final int SOPInstanceUID = 0x00080018;
	public static final int StudyDate = 0x00080020;
	public static final int StudyTime = 0x00080030;
	public static final int AccessionNumber = 0x00080050;
	public static final int QueryRetrieveLevel = 0x00080052;
	public static final int Modality = 0x00080060;
	public static final int ReferencedSOPClassUID = 0x00081150;
	public static final int ReferencedSOPInstanceUID = 0x00081155;
	public static final int TransactionUID = 0x00081195;
	public static final int FailureReason = 0x00081197;
	public static final int FailedSOPSequence = 0x00081198;
	public static final int ReferencedSOPSequence = 0x00081199;
	public static final int PatientName = 0x00100010;
	public static final int PatientID = 0x00100020;
	public static final int StudyInstanceUID = 0x0020000D;
	public static final int SeriesInstanceUID = 0x0020000E;
	public static final int StudyID = 0x00200010;
	public static final int SeriesNumber = 0x00200011;
	public static final int InstanceNumber = 0x00200013;
	public static final int PixelData = 0x7FE00010;
	public static final int Item = 0xFFFEE000;
	public static final int ItemDelimitationItem = 0xFFFEE00D;
	public static final int SequenceDelimitationItem = 0xFFFEE0DD;

	/**
	 * A tag path from text: 8 hex digit tags separated by '/', each sequence tag optionally
	 * followed by a decimal item index (0 when left out), e.g. "00081199/1/00081155".
	 */
	public static int[] toTagPath(String text) {
		List<Integer> path = new ArrayList<Integer>();
		boolean lastWasTag = false;
		for (String part : text.trim().split("/")) {
			boolean isTag = part.length() == 8;
			if (isTag && lastWasTag) {
				path.add(0);
			}
			path.add(isTag ? (int) Long.parseLong(part, 16) : Integer.parseInt(part));
			lastWasTag = isTag;
		}
		int[] result = new int[path.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = path.get(i);
		}
		return result;
	}
}
