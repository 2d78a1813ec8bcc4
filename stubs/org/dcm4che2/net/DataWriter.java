// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import java.io.IOException;

/** Writes the data set of a request in the transfer syntax of its presentation context. */
public interface DataWriter {

	void writeTo(PDVOutputStream out, String tsuid) throws IOException;
}
