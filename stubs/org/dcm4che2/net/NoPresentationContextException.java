// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import java.io.IOException;

public class NoPresentationContextException extends IOException {

	private static final long serialVersionUID = 1L;

	public NoPresentationContextException(String message) {
		super(message);
	}
}
