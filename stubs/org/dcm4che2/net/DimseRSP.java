// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import java.util.concurrent.LinkedBlockingQueue;

import org.dcm4che2.data.DicomObject;

/** The responses to one request, read one by one; next() is false after the final one. */
public class DimseRSP implements DimseRSPHandler {

	private final LinkedBlockingQueue<DicomObject[]> responses = new LinkedBlockingQueue<DicomObject[]>();
	private DicomObject[] current;
	private boolean finished;

	public void onDimseRSP(Association association, DicomObject command, DicomObject dataset) {
		responses.add(new DicomObject[] { command, dataset });
	}

	public boolean next() throws InterruptedException {
		if (finished) {
			return false;
		}
		current = responses.take();
		finished = !CommandUtils.isPending(current[0]);
		return true;
	}

	public DicomObject getCommand() {
		return current[0];
	}

	public DicomObject getDataset() {
		return current[1];
	}
}
