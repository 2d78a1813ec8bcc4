// Stand-in for the DICOM toolkit (dcm4che2 net.service API), written from PS3.7.
package org.dcm4che2.net.service;

/** Registered on an application entity, it gets the requests for its SOP classes. */
public class DicomService {

	private final String[] sopClasses;

	public DicomService(String sopClass) {
		this(new String[] { sopClass });
	}

	public DicomService(String[] sopClasses) {
		this.sopClasses = sopClasses;
	}

	public String[] getSopClasses() {
		return sopClasses;
	}
}
