// Stand-in for the DICOM toolkit (dcm4che2 net.service API), written from PS3.7 10.1.4.
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;

public interface NActionSCP {

	void naction(Association as, int pcid, DicomObject rq, DicomObject info) throws IOException;
}
