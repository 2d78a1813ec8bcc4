package com.ibm.healthcare.DICOM.levels;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;

/**
 * Study level of the Study Root model, with the code "STUDY".
 */
public class StudyRootStudyLevel extends QueryRetrieveLevel {

	public static final String copyright = 
			"Licensed Material - Property of Acme Health 5724-E11, 5724-E26 (c)Copyright Acme Health 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Health.";
	
	private static final String LEVEL = "STUDY";
	
	public StudyRootStudyLevel() {
		super(LEVEL, STUDY_DEFAULT_KEYS, 
				STUDY_LEVEL_FIND_CUID, 
				STUDY_LEVEL_GET_CUID, 
				STUDY_LEVEL_MOVE_CUID);
	}
	
	@Override
	public void checkUniqueKeysAreConfigured(DicomObject keys, final String cuid) throws Exception {
		// The top level of the model has no parent level whose unique key would be needed.
	}
	
	private static final String[] STUDY_LEVEL_FIND_CUID = 
			new String[] {UID.StudyRootQueryRetrieveInformationModelFIND};
	private static final String[] STUDY_LEVEL_GET_CUID = 
			new String[] {UID.StudyRootQueryRetrieveInformationModelGET};
	private static final String[] STUDY_LEVEL_MOVE_CUID = 
			new String[] {UID.StudyRootQueryRetrieveInformationModelMOVE};
	
	/**
	 * The required and unique keys of this level (PS3.4 C.6), added to every query as return keys.
	 */
	private static final int[] STUDY_DEFAULT_KEYS =
			{
			org.dcm4che2.data.Tag.StudyDate,
			org.dcm4che2.data.Tag.StudyTime,
			org.dcm4che2.data.Tag.AccessionNumber,
			org.dcm4che2.data.Tag.PatientName,
			org.dcm4che2.data.Tag.PatientID,
			org.dcm4che2.data.Tag.StudyID,
			org.dcm4che2.data.Tag.StudyInstanceUID,
			};
	
}
