// Stand-in for the DICOM toolkit (dcm4che2 io API): how a transfer syntax encodes a data set
// (PS3.5 A): Implicit VR LE, Explicit VR BE, and Explicit VR LE for every other syntax.
package org.dcm4che2.io;

import org.dcm4che2.data.UID;

public class TransferSyntax {

	private final String uid;
	private final boolean explicitVR;
	private final boolean bigEndian;

	private TransferSyntax(String uid) {
		this.uid = uid;
		this.explicitVR = !UID.ImplicitVRLittleEndian.equals(uid);
		this.bigEndian = UID.ExplicitVRBigEndian.equals(uid);
	}

	public static TransferSyntax valueOf(String uid) {
		return new TransferSyntax(uid);
	}

	public String uid() {
		return uid;
	}

	public boolean explicitVR() {
		return explicitVR;
	}

	public boolean bigEndian() {
		return bigEndian;
	}
}
