// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import org.dcm4che2.data.DicomObject;

/** Gets each response (pending and final) to a request. */
public interface DimseRSPHandler {

	void onDimseRSP(Association association, DicomObject command, DicomObject dataset);
}
