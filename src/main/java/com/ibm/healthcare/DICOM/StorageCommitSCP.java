/*
 * Service for the Storage Commitment Push Model SOP class that answers each N-ACTION request with
 * a success response after handing the request and its data to DICOMReceiver.onNActionRQ.
 */
package com.ibm.healthcare.DICOM;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.service.DicomService;
import org.dcm4che2.net.service.NActionSCP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StorageCommitSCP extends DicomService implements NActionSCP {

	public static final String copyright =
	        "Licensed Material - Property of Sample Vendor 5724-E11, 5724-E26 (c)Copyright Sample Vendor Ltd. 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";

	private static Logger LOG = LoggerFactory.getLogger(StorageCommitSCP.class);

	private final DICOMReceiver receiver;

	public StorageCommitSCP(DICOMReceiver receiver) {
		super(UID.StorageCommitmentPushModelSOPClass);
		this.receiver = receiver;
	}

	public void naction(Association as, int pcid, DicomObject rq, DicomObject data) throws IOException {
		LOG.trace("Entering callback [naction]");
	
		// The status is fixed at success whatever the receiver does. Because the receiver runs
		// before the write, an IOException it throws leaves the request unanswered.
		DicomObject response = CommandUtils.mkRSP(rq, CommandUtils.SUCCESS);
		receiver.onNActionRQ(as, rq, data);
		as.writeDimseRSP(pcid, response);
		
		LOG.trace("Exiting callback [naction]");
	}
}
