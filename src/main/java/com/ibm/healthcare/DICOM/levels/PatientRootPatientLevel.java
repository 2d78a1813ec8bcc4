package com.ibm.healthcare.DICOM.levels;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;

/**
 * Patient level of the Patient Root model, with the code "PATIENT".
 */
public class PatientRootPatientLevel extends QueryRetrieveLevel {

	public static final String copyright = 
			"Licensed Material - Property of Acme Health 5724-E11, 5724-E26 (c)Copyright Acme Health 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Health.";
	
	private static final String LEVEL = "PATIENT";
	
	public PatientRootPatientLevel() {
		super(LEVEL, PATIENT_DEFAULT_KEYS, 
				PATIENT_LEVEL_FIND_CUID, 
				PATIENT_LEVEL_GET_CUID, 
				PATIENT_LEVEL_MOVE_CUID);
	}
	
	@Override
	public void checkUniqueKeysAreConfigured(DicomObject keys, final String cuid) throws Exception {
		// The top level of the model has no parent level whose unique key would be needed.
	}
	
	private static final String[] PATIENT_LEVEL_FIND_CUID = 
			new String[] {UID.PatientRootQueryRetrieveInformationModelFIND};
	private static final String[] PATIENT_LEVEL_GET_CUID = 
			new String[] {UID.PatientRootQueryRetrieveInformationModelGET};
	private static final String[] PATIENT_LEVEL_MOVE_CUID = 
			new String[] {UID.PatientRootQueryRetrieveInformationModelMOVE};
	
	/**
	 * The required and unique keys of this level (PS3.4 C.6), added to every query as return keys.
	 */
	private static final int[] PATIENT_DEFAULT_KEYS =
			{
			org.dcm4che2.data.Tag.PatientName,
			org.dcm4che2.data.Tag.PatientID,
			};
	
}
