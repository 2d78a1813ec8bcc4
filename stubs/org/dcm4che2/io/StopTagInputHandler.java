// Stand-in for the DICOM toolkit (dcm4che2 io API): reading stops before the stop tag.
package org.dcm4che2.io;

import org.dcm4che2.data.DicomElement;

public class StopTagInputHandler implements DicomInputHandler {

	private final int stopTag;

	public StopTagInputHandler(int stopTag) {
		this.stopTag = stopTag;
	}

	public boolean startElement(int tag) {
		return Integer.compareUnsigned(tag, stopTag) < 0;
	}

	public void endElement(DicomElement element) {
	}
}
