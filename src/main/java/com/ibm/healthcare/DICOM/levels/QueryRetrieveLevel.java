/*
 * Abstract base for one query/retrieve level: it holds a level code, the default return tag keys
 * and the FIND, GET and MOVE SOP class UIDs. Subclasses pass these fixed values through the
 * constructor. Each subclass implements checkUniqueKeysAreConfigured to reject match keys that
 * lack the unique key its level needs. The getters return the stored arrays themselves, not
 * copies, so any change a caller makes to them alters the level for every user.
 */
package com.ibm.healthcare.DICOM.levels;

import org.dcm4che2.data.DicomObject;

public abstract class QueryRetrieveLevel {
	
	public static final String copyright = 
			"Licensed Material - Property of Acme Health 5724-E11, 5724-E26 (c)Copyright Acme Health 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Health.";
	
	private final String code;
	/**
	 * Tag numbers as dcm4che2 Tag integer constants.
	 */
	private final int[] defaultKeys;
	private final String[] findClassUids;
	private final String[] getClassUids;
	private final String[] moveClassUids;
	
	public QueryRetrieveLevel(String code,
			int[] defaultKeys,
			String[] findClassUids,
			String[] getClassUids,
			String[] moveClassUids) {
		this.code = code;
		this.defaultKeys = defaultKeys;
		this.findClassUids = findClassUids;
		this.getClassUids = getClassUids;
		this.moveClassUids = moveClassUids;
	}
	
	/**
	 * Contract: throw when keys lacks the unique key this level requires for the given class UID;
	 * return normally otherwise.
	 */
	public abstract void checkUniqueKeysAreConfigured(DicomObject keys,
			String cuid) throws Exception;

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @return the defaultKeys
	 */
	public int[] getDefaultKeys() {
		return defaultKeys;
	}

	/**
	 * @return the findClassUids
	 */
	public String[] getFindClassUids() {
		return findClassUids;
	}

	/**
	 * @return the getClassUids
	 */
	public String[] getGetClassUids() {
		return getClassUids;
	}

	/**
	 * @return the moveClassUids
	 */
	public String[] getMoveClassUids() {
		return moveClassUids;
	}
}
