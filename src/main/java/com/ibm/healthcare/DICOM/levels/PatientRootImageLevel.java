/*
 * Describes the image query level of the Patient Root model as a set of constants handed to
 * QueryRetrieveLevel. That set is the level code, the keys returned by default, and the Patient
 * Root FIND, GET and MOVE SOP class UIDs. Its one check rejects keys that lack the series UID
 * identifying the parent level.
 */
package com.ibm.healthcare.DICOM.levels;

import com.ibm.healthcare.DICOM.resources.ResourceUtility;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;

/**
 * Image (instance) level of the Patient Root model, with the code "IMAGE".
 */
public class PatientRootImageLevel extends QueryRetrieveLevel {

	public static final String copyright = 
			"Licensed Material - Property of Acme Health 5724-E11, 5724-E26 (c)Copyright Acme Health 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Health.";
	
	/**
	 * Level code passed to the superclass.
	 */
	private static final String LEVEL = "IMAGE";
	
	public PatientRootImageLevel() {
		// The arguments go in order: the level code, the default return keys, then the FIND, GET
		// and MOVE class UIDs.
		super(LEVEL, IMAGE_DEFAULT_KEYS, 
				IMAGE_LEVEL_FIND_CUID, 
				IMAGE_LEVEL_GET_CUID, 
				IMAGE_LEVEL_MOVE_CUID);
	}
	
	@Override
	public void checkUniqueKeysAreConfigured(DicomObject keys, final String cuid) throws Exception {
		// containsValue is false for an absent or empty element, so a Series Instance UID key that
		// is present but blank still throws.
		if(!keys.containsValue(org.dcm4che2.data.Tag.SeriesInstanceUID)) {
			throw new Exception(ResourceUtility.seriesInstanceUIDMissing);
		}
	}
	
	/**
	 * Static finals are set when the class loads, before any constructor runs, so declaring them
	 * below the constructor is fine.
	 */
	private static final String[] IMAGE_LEVEL_FIND_CUID = 
			new String[] {UID.PatientRootQueryRetrieveInformationModelFIND};
	private static final String[] IMAGE_LEVEL_GET_CUID = 
			new String[] {UID.PatientRootQueryRetrieveInformationModelGET};
	private static final String[] IMAGE_LEVEL_MOVE_CUID = 
			new String[] {UID.PatientRootQueryRetrieveInformationModelMOVE};
	
	/**
	 * The required and unique keys of this level (PS3.4 C.6), added to every query as return keys.
	 */
	private static final int[] IMAGE_DEFAULT_KEYS =
			{
			org.dcm4che2.data.Tag.InstanceNumber,
			org.dcm4che2.data.Tag.SOPInstanceUID,
			};
	
}
