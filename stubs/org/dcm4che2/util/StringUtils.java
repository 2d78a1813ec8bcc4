// Stand-in for the DICOM toolkit (dcm4che2 util API).
package org.dcm4che2.util;

public class StringUtils {

	/** 8 upper-case hex digits. */
	public static String intToHex(int value) {
		return String.format("%08X", value);
	}

	/** 4 upper-case hex digits. */
	public static String shortToHex(int value) {
		return String.format("%04X", value & 0xFFFF);
	}
}
