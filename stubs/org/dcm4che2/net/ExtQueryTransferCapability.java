// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

/** A query SOP class with the fields of its extended negotiation (PS3.4 C.5.1.1). */
public class ExtQueryTransferCapability extends TransferCapability {

	public static final int RELATIONAL_QUERIES = 0;
	public static final int DATE_TIME_MATCHING = 1;
	public static final int FUZZY_SEMANTIC_PN_MATCHING = 2;

	public ExtQueryTransferCapability(String sopClass, String[] transferSyntax, String role) {
		super(sopClass, transferSyntax, role);
	}
}
