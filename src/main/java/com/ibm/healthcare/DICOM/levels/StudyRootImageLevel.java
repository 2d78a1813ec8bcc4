/*
 * Image level of the study root query/retrieve model. It uses the code IMAGE and returns
 * InstanceNumber and SOPInstanceUID by default. It has exactly one study root UID each for FIND,
 * GET and MOVE. Before an image-level query it checks that a series instance UID is present.
 */
package com.ibm.healthcare.DICOM.levels;

import com.ibm.healthcare.DICOM.resources.ResourceUtility;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;

public class StudyRootImageLevel extends QueryRetrieveLevel {

	public static final String copyright = 
			"Licensed Material - Property of Acme Health 5724-E11, 5724-E26 (c)Copyright Acme Health 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Health.";
	
	
	private static final String LEVEL = "IMAGE";
	
	public StudyRootImageLevel() {
		// The static arrays declared below the constructor can be used here because static fields
		// are set when the class is initialized, before any instance is built.
		super(LEVEL, IMAGE_DEFAULT_KEYS, 
				IMAGE_LEVEL_FIND_CUID, 
				IMAGE_LEVEL_GET_CUID, 
				IMAGE_LEVEL_MOVE_CUID);
	}
	
	@Override
	public void checkUniqueKeysAreConfigured(DicomObject keys, final String cuid) throws Exception {
		// containsValue needs the tag to carry a value, not merely be present; cuid is not
		// consulted, so the rule is the same for FIND, GET and MOVE.
		if(!keys.containsValue(org.dcm4che2.data.Tag.SeriesInstanceUID)) {
			throw new Exception(ResourceUtility.seriesInstanceUIDMissing);
		}
	}
	
	private static final String[] IMAGE_LEVEL_FIND_CUID = 
			new String[] {UID.StudyRootQueryRetrieveInformationModelFIND};
	private static final String[] IMAGE_LEVEL_GET_CUID = 
			new String[] {UID.StudyRootQueryRetrieveInformationModelGET};
	private static final String[] IMAGE_LEVEL_MOVE_CUID = 
			new String[] {UID.StudyRootQueryRetrieveInformationModelMOVE};
	
	private static final int[] IMAGE_DEFAULT_KEYS =
			{
			org.dcm4che2.data.Tag.InstanceNumber,
			org.dcm4che2.data.Tag.SOPInstanceUID,
			};
	
}
