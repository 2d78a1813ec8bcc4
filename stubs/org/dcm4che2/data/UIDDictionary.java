// Stand-in for the DICOM toolkit (dcm4che2 data API): names the UIDs that UID holds.
package org.dcm4che2.data;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class UIDDictionary {

	private static final UIDDictionary DICTIONARY = new UIDDictionary();

	private final Map<String, String> names = new HashMap<String, String>();

	private UIDDictionary() {
		try {
			for (Field field : UID.class.getFields()) {
				names.put((String) field.get(null), field.getName());
			}
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException(exception);
		}
	}

	public static UIDDictionary getDictionary() {
		return DICTIONARY;
	}

	/** A known UID followed by its name; anything else unchanged. */
	public String prompt(String uid) {
		String name = names.get(uid);
		return name == null ? uid : uid + " - " + name;
	}
}
