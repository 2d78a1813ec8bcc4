/*
 * Timer task that sends one storage commitment result through the DICOMReceiver, recording start,
 * end or failure in the activity log. A successful send cancels the task, and so does a failure
 * once the receiver's retry limit is used up. An earlier failure returns with the task still
 * scheduled, so a repeating timer runs the same send again. failureCount carries the attempt count
 * from one run to the next.
 */
package com.ibm.healthcare.DICOM;

import com.ibm.healthcare.DICOM.utility.DICOMUtility;

import java.util.TimerTask;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SendStorageCommitResult extends TimerTask {
  
	public static final String copyright =
	        "Licensed Material - Property of Sample Vendor 5724-E11, 5724-E26 (c)Copyright Sample Vendor Ltd. 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";

	private static Logger LOG = LoggerFactory.getLogger(SendStorageCommitResult.class);

	private final DICOMReceiver receiver;
	private final NetworkApplicationEntity storageCommitApplicationEntity;
	private String addressAndPort;
	private final DicomObject result;
	private String applicationEntityTitle;
	/**
	 * Failures so far across runs of this same instance, compared with the receiver's retry limit
	 * before it is incremented.
	 */
	private int failureCount = 0;
	private ActivityLogWriter activityLog;
	private String remoteApplicationEntityTitle;

	public SendStorageCommitResult(DICOMReceiver receiver, NetworkApplicationEntity ae, DicomObject result,
			String remoteApplicationEntityTitle, String applicationEntityTitle, String addressAndPort,
			ActivityLogWriter activityLog) {
		this.receiver = receiver;
		this.storageCommitApplicationEntity = ae;
		this.result = result;
		this.activityLog = activityLog;
		this.remoteApplicationEntityTitle = remoteApplicationEntityTitle;
		this.applicationEntityTitle = applicationEntityTitle;
		this.addressAndPort = addressAndPort;
	}

	@Override
	public void run() {
		try {
			LOG.info(new StringBuilder("Sending storage commitment result [").append(applicationEntityTitle).append(
				"]").toString());

			activityLog
				.onReplyStorageCommitStart(applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);

			receiver.sendStorageCommitResult(storageCommitApplicationEntity, result);

			LOG.info(new StringBuilder("Finished sending storage commitment result [").append(applicationEntityTitle)
				.append("]").toString());

			/* Activity Log */

			activityLog.onReplyStorageCommitEnd(applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);
		} catch (Exception e) {
			activityLog.onReplyStorageCommitFailed(applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);

			LOG.error(new StringBuilder("Send storage commitment result failed [").append(applicationEntityTitle)
				.append(",").append(String.valueOf(e.getMessage())).append("]").toString());

			int retryCount = receiver.getStorageCommitRetry();
			// Used only in the retry log message; the retry period is converted by dividing it by
			// DICOMUtility.MILLISECONDS.
			long retrySeconds = receiver.getStorageCommitRetryPeriod() / DICOMUtility.MILLISECONDS;

			// The post-increment compares the old count, so with a limit of 3 the first three
			// failures (counts 0, 1, 2) return for another run and the fourth falls through to
			// cancel. The log line shows the new count, 1 to 3.
			if (failureCount++ < retryCount) {
				LOG.info(new StringBuilder("Retry scheduled in ").append(retrySeconds).append(" seconds [").append(
					failureCount).append(",").append(retryCount).append("]").toString());

				return;
			}
		}

		// Reached after a successful send or after the last allowed failure, and stops further
		// runs.
		cancel();
	}
}
