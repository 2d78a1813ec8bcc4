// Stand-in for the DICOM toolkit (dcm4che2 util API).
package org.dcm4che2.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UIDUtils {

	/** A new unique UID under the 2.25 root (a UUID as a decimal integer, PS3.5 B.2). */
	public static String createUID() {
		UUID uuid = UUID.randomUUID();
		byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, bytes);
	}
}
