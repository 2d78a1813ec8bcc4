// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import java.util.Arrays;

/** A SOP class with the transfer syntaxes offered or accepted for it. */
public class TransferCapability {

	private final String sopClass;
	private final String[] transferSyntax;
	private final String role;
	private byte[] extInfo;

	public TransferCapability(String sopClass, String[] transferSyntax, String role) {
		this.sopClass = sopClass;
		this.transferSyntax = transferSyntax;
		this.role = role;
	}

	public String getSopClass() {
		return sopClass;
	}

	public String[] getTransferSyntax() {
		return transferSyntax;
	}

	/** The SOP class extended negotiation bytes (PS3.7 D.3.3.5); null sends none. */
	public byte[] getExtInfo() {
		return extInfo;
	}

	public void setExtInfo(byte[] extInfo) {
		this.extInfo = extInfo;
	}

	public void setExtInfoBoolean(int field, boolean value) {
		if (extInfo == null || extInfo.length <= field) {
			extInfo = extInfo == null ? new byte[field + 1] : Arrays.copyOf(extInfo, field + 1);
		}
		extInfo[field] = (byte) (value ? 1 : 0);
	}

	public String toString() {
		return "TransferCapability[" + sopClass + "," + role + "," + Arrays.toString(transferSyntax) + "]";
	}
}
