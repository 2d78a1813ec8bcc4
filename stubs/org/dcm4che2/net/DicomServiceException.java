// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import java.io.IOException;

/** A service's failure, with the status for its response. */
public class DicomServiceException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int status;

	public DicomServiceException(int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
