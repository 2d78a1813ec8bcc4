// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import java.io.ByteArrayInputStream;

/** The data set of a received request, its PDVs joined. */
public class PDVInputStream extends ByteArrayInputStream {

	PDVInputStream(byte[] dataset) {
		super(dataset);
	}
}
