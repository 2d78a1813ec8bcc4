// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class CommandUtils {

	public static final int SUCCESS = 0;

	public static final int NO_DATASET = 0x0101;

	public static boolean isPending(DicomObject command) {
		int status = command.getInt(0x00000900);
		return status == 0xFF00 || status == 0xFF01;
	}

	/** The response command for a request (PS3.7 9.3 and 10.3). */
	public static DicomObject mkRSP(DicomObject request, int status) {
		DicomObject response = new BasicDicomObject();
		response.putString(0x00000002, VR.UI, request.getString(0x00000002, request.getString(0x00000003)));
		response.putInt(0x00000100, VR.US, request.getInt(0x00000100) | 0x8000);
		response.putInt(0x00000120, VR.US, request.getInt(0x00000110));
		response.putInt(0x00000800, VR.US, NO_DATASET);
		response.putInt(0x00000900, VR.US, status);
		String iuid = request.getString(0x00001000, request.getString(0x00001001));
		if (iuid != null) {
			response.putString(0x00001000, VR.UI, iuid);
		}
		return response;
	}
}
