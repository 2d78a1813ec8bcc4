// Stand-in for the DICOM toolkit (dcm4che2 data API), written from PS3.5 6.2: the value
// representations, with what each needs to be encoded and decoded.
package org.dcm4che2.data;

public enum VR {
	AE(0, true, false), AS(0, true, false), AT(2, false, false), CS(0, true, false), DA(0, true, false),
	DS(0, true, false), DT(0, true, false), FL(4, false, false), FD(8, false, false), IS(0, true, false),
	LO(0, true, false), LT(0, true, false), OB(1, false, true), OD(8, false, true), OF(4, false, true),
	OL(4, false, true), OV(8, false, true), OW(2, false, true), PN(0, true, false), SH(0, true, false),
	SL(4, false, false), SQ(0, false, true), SS(2, false, false), ST(0, true, false), SV(8, false, true),
	TM(0, true, false), UC(0, true, true), UI(0, true, false), UL(4, false, false), UN(1, false, true),
	UR(0, true, true), US(2, false, false), UT(0, true, true), UV(8, false, true);

	private final int swapSize;
	private final boolean text;
	private final boolean longHeader;

	VR(int swapSize, boolean text, boolean longHeader) {
		this.swapSize = swapSize;
		this.text = text;
		this.longHeader = longHeader;
	}

	/** Bytes per unit whose order follows the endianness; 0 for text, 1 for plain bytes. */
	public int swapSize() {
		return swapSize;
	}

	public boolean isText() {
		return text;
	}

	/** Binary numbers shown as decimal text (or hex for AT). */
	public boolean isNumber() {
		return !text && !longHeader;
	}

	/** Explicit VR header with 2 reserved bytes and a 4 byte length. */
	public boolean hasLongHeader() {
		return longHeader;
	}

	public int padding() {
		return (this == UI || this == OB || this == UN) ? 0 : ' ';
	}
}
