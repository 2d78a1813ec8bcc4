/*
 * Storage service for the given SOP classes that passes each C-STORE request and its data stream
 * to DICOMReceiver, then sends a success response. When the receiver reports a positive DIMSE
 * response delay, the response is written later on the receiver's executor rather than on the
 * calling thread. In that case onCStoreRSP runs before the delayed write has happened.
 */
package com.ibm.healthcare.DICOM;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.net.service.StorageService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StorageSCP extends StorageService {

	public static final String copyright =
	        "Licensed Material - Property of Sample Vendor 5724-E11, 5724-E26 (c)Copyright Sample Vendor Ltd. 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";

	private static Logger LOG = LoggerFactory.getLogger(StorageSCP.class);

	private final DICOMReceiver receiver;

	public StorageSCP(DICOMReceiver receiver, String[] sopClasses) {
		super(sopClasses);
		this.receiver = receiver;
	}

	public void cstore(final Association as, final int pcid, DicomObject rq, PDVInputStream dataStream, String tsuid)
			throws DicomServiceException, IOException {
		LOG.trace("Entering callback [cstore]");

		// Built before the receiver sees the request and passed to it as the same object that is
		// written afterwards. It is final so the delayed task can capture it.
		final DicomObject rsp = CommandUtils.mkRSP(rq, CommandUtils.SUCCESS);

		onCStoreRQ(as, pcid, rq, dataStream, tsuid, rsp);

		if (receiver.getDimseResponseDelay() > 0) {
			receiver.executor().execute(new Runnable() {

				public void run() {
					try {
						// Passed to Thread.sleep as milliseconds, so a delay of 500 holds the
						// response for half a second.
						int delay = receiver.getDimseResponseDelay();

						LOG.trace(new StringBuilder("Waiting for DIMSE response [").append(delay).append("]")
								.toString());

						Thread.sleep(delay);

						LOG.trace("Invoking DIMSE response callback");
						as.writeDimseRSP(pcid, rsp);
						LOG.trace("DIMSE response callback completed");
					} catch (Exception e) {
						LOG.error("Exception writing response DIMSE", e);
					}
				}

			});
		} else {
			LOG.trace("Invoking DIMSE response callback");
			as.writeDimseRSP(pcid, rsp);
			LOG.trace("DIMSE response callback completed");
		}

		onCStoreRSP(as, pcid, rq, dataStream, tsuid, rsp);
		LOG.trace("Exiting callback [cstore]");
	}

	protected void onCStoreRQ(Association as, int pcid, DicomObject rq, PDVInputStream dataStream, String tsuid,
			DicomObject rsp) throws IOException, DicomServiceException {
		receiver.onCStoreRequest(as, pcid, rq, dataStream, tsuid, rsp);
	}
}
