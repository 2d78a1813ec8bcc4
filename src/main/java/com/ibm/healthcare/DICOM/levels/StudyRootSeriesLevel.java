/*
 * Describes the SERIES level of the Study Root query/retrieve model. The constructor passes
 * QueryRetrieveLevel the level code, the series return keys and the Study Root FIND, GET and MOVE
 * SOP class UIDs. checkUniqueKeysAreConfigured requires a Study Instance UID value, the unique key
 * of the parent study level.
 */
package com.ibm.healthcare.DICOM.levels;

import com.ibm.healthcare.DICOM.resources.ResourceUtility;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;

/**
 * Series level of the Study Root model, with the code "SERIES".
 */
public class StudyRootSeriesLevel extends QueryRetrieveLevel {

	public static final String copyright = 
			"Licensed Material - Property of Acme Health 5724-E11, 5724-E26 (c)Copyright Acme Health 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Health.";
	
	private static final String LEVEL = "SERIES";
	
	public StudyRootSeriesLevel() {
		// Each of the three SOP class arrays holds one UID, so a query at this level can use only
		// the Study Root class of each kind.
		super(LEVEL, SERIES_DEFAULT_KEYS, 
				SERIES_LEVEL_FIND_CUID, 
				SERIES_LEVEL_GET_CUID, 
				SERIES_LEVEL_MOVE_CUID);
	}
	
	@Override
	public void checkUniqueKeysAreConfigured(DicomObject keys, final String cuid) throws Exception {
		// A Study Instance UID that is present but empty also fails, since containsValue looks for
		// a value.
		if(!keys.containsValue(org.dcm4che2.data.Tag.StudyInstanceUID)) {
			throw new Exception(ResourceUtility.studyInstanceUIDMissing);
		}
	}
	
	private static final String[] SERIES_LEVEL_FIND_CUID = 
			new String[] {UID.StudyRootQueryRetrieveInformationModelFIND};
	private static final String[] SERIES_LEVEL_GET_CUID = 
			new String[] {UID.StudyRootQueryRetrieveInformationModelGET};
	private static final String[] SERIES_LEVEL_MOVE_CUID = 
			new String[] {UID.StudyRootQueryRetrieveInformationModelMOVE};
	
	/**
	 * The required and unique keys of this level (PS3.4 C.6), added to every query as return keys.
	 */
	private static final int[] SERIES_DEFAULT_KEYS =
			{
			org.dcm4che2.data.Tag.Modality,
			org.dcm4che2.data.Tag.SeriesNumber,
			org.dcm4che2.data.Tag.SeriesInstanceUID,
			};
	
}
