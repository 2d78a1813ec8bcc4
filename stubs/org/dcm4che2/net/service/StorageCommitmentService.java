// Stand-in for the DICOM toolkit (dcm4che2 net.service API), written from PS3.4 J.3: the
// Storage Commitment Push Model SCU side, which answers the N-EVENT-REPORT that carries the result.
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;

public class StorageCommitmentService extends DicomService {

	public StorageCommitmentService() {
		super(UID.StorageCommitmentPushModelSOPClass);
	}

	public void neventReport(Association as, int pcid, DicomObject rq, DicomObject info) throws IOException {
		DicomObject rsp = CommandUtils.mkRSP(rq, CommandUtils.SUCCESS);
		as.writeDimseRSP(pcid, rsp);
		onNEventReportRSP(as, pcid, rq, info, rsp);
	}

	protected void onNEventReportRSP(Association as, int pcid, DicomObject rq, DicomObject info, DicomObject rsp) {
	}
}
