// Stand-in for the DICOM toolkit (dcm4che2 io API): told of each top level element as a
// DicomInputStream reads it.
package org.dcm4che2.io;

import java.io.IOException;

import org.dcm4che2.data.DicomElement;

public interface DicomInputHandler {

	/** Before the element with this tag is read: false stops reading. */
	boolean startElement(int tag);

	/** After the element was read. */
	void endElement(DicomElement element) throws IOException;
}
