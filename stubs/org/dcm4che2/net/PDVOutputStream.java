// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The data set of a message as P-DATA-TF PDVs, each cut to fit the peer's maximum PDU length. */
public class PDVOutputStream extends OutputStream {

	private final Association association;
	private final int pcid;
	private final int controlHeader;
	private final byte[] buffer;
	private int count;

	PDVOutputStream(Association association, int pcid, boolean command, int maxPduLength) {
		this.association = association;
		this.pcid = pcid;
		this.controlHeader = command ? 1 : 0;
		this.buffer = new byte[maxPduLength - 6];
	}

	public void write(int b) throws IOException {
		if (count == buffer.length) {
			association.addPDV(pcid, controlHeader, buffer, count);
			count = 0;
		}
		buffer[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (count == buffer.length) {
				association.addPDV(pcid, controlHeader, buffer, count);
				count = 0;
			}
			int n = Math.min(len, buffer.length - count);
			System.arraycopy(b, off, buffer, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	public void copyFrom(InputStream in) throws IOException {
		in.transferTo(this);
	}

	/** Sends the last fragment. */
	void finish() throws IOException {
		association.addPDV(pcid, controlHeader | 2, buffer, count);
	}
}
