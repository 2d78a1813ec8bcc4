// Stand-in for the DICOM toolkit (dcm4che2 io API): each data set element read is written by the
// output stream in its transfer syntax; the file meta elements are left out. Elements are
// written whole, so the buffer size is not needed.
package org.dcm4che2.io;

import java.io.IOException;

import org.dcm4che2.data.DicomElement;

public class TranscoderInputHandler implements DicomInputHandler {

	private final DicomOutputStream out;

	public TranscoderInputHandler(DicomOutputStream out, int bufferSize) {
		this.out = out;
	}

	public boolean startElement(int tag) {
		return true;
	}

	public void endElement(DicomElement element) throws IOException {
		if ((element.tag() >>> 16) != 2) {
			out.writeElement(element);
		}
	}
}
