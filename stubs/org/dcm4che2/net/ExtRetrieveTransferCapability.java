// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

/** A retrieve SOP class with the field of its extended negotiation (PS3.4 C.5.2.1). */
public class ExtRetrieveTransferCapability extends TransferCapability {

	public static final int RELATIONAL_RETRIEVAL = 0;

	public ExtRetrieveTransferCapability(String sopClass, String[] transferSyntax, String role) {
		super(sopClass, transferSyntax, role);
	}
}
