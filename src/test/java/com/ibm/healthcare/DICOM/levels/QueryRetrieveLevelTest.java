/*
 * Runs seven root and level pairs through DICOMUtility.getQueryRetrieveLevel. For each pair it
 * checks that checkUniqueKeysAreConfigured asks for exactly the parent level's unique key, with
 * the expected ResourceUtility message.
 */
package com.ibm.healthcare.DICOM.levels;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.healthcare.DICOM.resources.ResourceUtility;
import com.ibm.healthcare.DICOM.utility.DICOMUtility;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

class QueryRetrieveLevelTest {

	/** Each level below the top needs the unique key of its parent level; the top levels need none. */
	@Test
	void eachLevelNeedsTheUniqueKeyOfItsParentLevel() throws Exception {
		// The expected messages in the table are read from ResourceUtility after the bundle is
		// loaded.
		ResourceUtility.initResourceBundle();
		// Each row holds the root, the level, the required tag or null, and the expected message;
		// getQueryRetrieveLevel takes the level first and the root second.
		Object[][] cases = {
				{ "PATIENT", "PATIENT", null, null },
				{ "PATIENT", "STUDY", Tag.PatientID, ResourceUtility.patientIDMissing },
				{ "PATIENT", "SERIES", Tag.StudyInstanceUID, ResourceUtility.studyInstanceUIDMissing },
				{ "PATIENT", "IMAGE", Tag.SeriesInstanceUID, ResourceUtility.seriesInstanceUIDMissing },
				{ "STUDY", "STUDY", null, null },
				{ "STUDY", "SERIES", Tag.StudyInstanceUID, ResourceUtility.studyInstanceUIDMissing },
				{ "STUDY", "IMAGE", Tag.SeriesInstanceUID, ResourceUtility.seriesInstanceUIDMissing } };
		for (Object[] level : cases) {
			QueryRetrieveLevel queryLevel = DICOMUtility.getQueryRetrieveLevel((String) level[1], (String) level[0]);
			assertEquals(level[1], queryLevel.getCode());
			DicomObject keys = new BasicDicomObject();
			keys.putString(Tag.QueryRetrieveLevel, VR.CS, queryLevel.getCode());
			// The level's first FIND class UID is passed as cuid.
			String cuid = queryLevel.getFindClassUids()[0];
			if (level[2] == null) {
				assertDoesNotThrow(() -> queryLevel.checkUniqueKeysAreConfigured(keys, cuid));
				continue;
			}
			// The key is first present with no value, which must still fail, then given a value,
			// which must pass.
			keys.putNull((Integer) level[2], null);
			Exception missing = assertThrows(Exception.class, () -> queryLevel.checkUniqueKeysAreConfigured(keys, cuid), level[0] + "/" + level[1]);
			assertEquals(level[3], missing.getMessage());
			keys.putString((Integer) level[2], null, "1.2.3");
			assertDoesNotThrow(() -> queryLevel.checkUniqueKeysAreConfigured(keys, cuid));
		}
	}
}
