// Stand-in for the DICOM toolkit (dcm4che2 util API).
package org.dcm4che2.util;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtils {

	/** Closes it unless null; a failure to close is ignored. */
	public static void safeClose(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {
		}
	}
}
