// Stand-in for the DICOM toolkit (dcm4che2 net.service API), written from PS3.7 9.1.1: the
// C-STORE SCP, with hooks before and after its response is written.
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.PDVInputStream;

public class StorageService extends DicomService {

	public StorageService(String[] sopClasses) {
		super(sopClasses);
	}

	public void cstore(Association as, int pcid, DicomObject rq, PDVInputStream dataStream, String tsuid)
			throws DicomServiceException, IOException {
		DicomObject rsp = CommandUtils.mkRSP(rq, CommandUtils.SUCCESS);
		onCStoreRQ(as, pcid, rq, dataStream, tsuid, rsp);
		as.writeDimseRSP(pcid, rsp);
		onCStoreRSP(as, pcid, rq, dataStream, tsuid, rsp);
	}

	protected void onCStoreRQ(Association as, int pcid, DicomObject rq, PDVInputStream dataStream, String tsuid,
			DicomObject rsp) throws IOException, DicomServiceException {
	}

	protected void onCStoreRSP(Association as, int pcid, DicomObject rq, PDVInputStream dataStream, String tsuid,
			DicomObject rsp) throws IOException, DicomServiceException {
	}
}
