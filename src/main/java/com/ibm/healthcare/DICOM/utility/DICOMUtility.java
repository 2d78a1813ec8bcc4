package com.ibm.healthcare.DICOM.utility;

import com.ibm.healthcare.DICOM.levels.PatientRootImageLevel;
import com.ibm.healthcare.DICOM.levels.PatientRootPatientLevel;
import com.ibm.healthcare.DICOM.levels.PatientRootSeriesLevel;
import com.ibm.healthcare.DICOM.levels.PatientRootStudyLevel;
import com.ibm.healthcare.DICOM.levels.QueryRetrieveLevel;
import com.ibm.healthcare.DICOM.levels.StudyRootImageLevel;
import com.ibm.healthcare.DICOM.levels.StudyRootSeriesLevel;
import com.ibm.healthcare.DICOM.levels.StudyRootStudyLevel;
import com.ibm.healthcare.DICOM.resources.ResourceUtility;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a set of shared variables and helper methods.
 */
public class DICOMUtility {

	public static final String copyright = 
			"Licensed Material - Property of Example 5724-E11, 5724-E26 " +
					"(c)Copyright Example Corp. 2012 - All Rights Reserved. US Government Users " +
					"Restricted Rights - Use," +
					"duplication or disclosure restricted by GSA ADP Schedule Contract with " +
					"Example Corp.";

	/** Log instance */
	private static Logger LOG = LoggerFactory.getLogger(DICOMUtility.class);
	
	/**
	 * The DICOM namespace being used.
	 */
	public static final String DICOM_NAMESPACE = "http://com.ibm.healthcare/DICOM"; //$NON-NLS-1$

	/**
	 * The DICOM namespace prefix being used.
	 */
	public static final String DICOM_NAMESPACE_PREFIX = "DICOM";

	/**
	 * The name of the XML attribute element.
	 */
	public static final String TAG_ATTRIBUTE = "Attribute"; //$NON-NLS-1$

	/**
	 * The name of the XML DICOM element.
	 */
	public static final String TAG_DICOM = "DICOM"; //$NON-NLS-1$

	/**
	 * The concatenated string of the DICOM namespace prefix and the DICOM tag.
	 */
	public static final String TAG_DICOM_NAMESPACE = DICOM_NAMESPACE_PREFIX + ":" + TAG_DICOM; //$NON-NLS-1$

	/**
	 * The name of the XML item element.
	 */
	public static final String TAG_ITEM = "Item"; //$NON-NLS-1$

	/**
	 * The name of the source attribute.
	 */
	public static final String ATTRIBUTE_SOURCE = "Source"; //$NON-NLS-1$

	/**
	 * The name of the VR attribute.
	 */
	public static final String ATTRIBUTE_VR = "VR"; //$NON-NLS-1$

	/**
	 * The name of the tag attribute.
	 */
	public static final String ATTRIBUTE_TAG = "Tag"; //$NON-NLS-1$

	/**
	 * The name of the location attribute.
	 */
	public static final String ATTRIBUTE_LOCATION = "Location"; //$NON-NLS-1$

	/**
	 * The default value.
	 */
	public static final String DEFAULT_VALUE = ""; //$NON-NLS-1$

	/**
	 * The name of UTF-8 encoding
	 */
	public static final String UTF8_ENCODING = "UTF-8"; //$NON-NLS-1$

	/**
	 * The CCSID for UTF8 encoding
	 */
	public static final int UTF8_CCSID = 1208;

	/**
	 * DICOM allows a maximum of 999 characters per VR. So formatted dump XML
	 * entries should have a line width less than this.
	 */
	public static final int MAXIMUM_LINE_WIDTH = 999;

	/**
	 * The file format to be used for dump connectors.
	 */
	public static final String FILE_FORMAT = "xml"; //$NON-NLS-1$

	/**
	 * An empty value.
	 */
	public static final String EMPTY_VALUE = ""; //$NON-NLS-1$

	/**
	 * The default Application Entity Title.
	 */
	public static final String DEFAULT_APPLICATION_ENTITY_TITLE = "BROKERAE";
	
	/**
	 * The default DICOM Port.
	 */
	public static final int DEFAULT_DICOM_PORT = 104;
	
	/**
	 * Number of milliseconds in one second.
	 */
	public static final int MILLISECONDS = 1000;

	/**                                                                                                                                                                             
     * The number of parts in a key and value pair.                                                                                                   
     */
    public final static int KEY_VALUE_LENGTH = 2;
    
    /**                                                                                                                                                                              
     * The default No Of C-Finds After To Cancel.                                                                                                                                                
     */
    public static final int DEFAULT_CANCEL_AFTER = 99;
    
	/**
	 * Number of minutes in one hour.
	 */
	public final static int MINUTES_PER_HOUR = 60;

	/**
	 * Address returned by splitAddressAndPort when the value contains no colon.
	 */
	public final static String LOCALHOST_NAME="localhost";

	
	/**
	 * Constructor to prevent class being created.
	 */
	private DICOMUtility() {
		// Do not allow class to be instantiated
	}

	/**
	 * The parsed count is returned only when it is a positive integer. Null, non-numeric,
	 * space-padded, zero or negative values all give 99. For example, "5" gives 5, while "0" or "
	 * 5" gives 99.
	 */
	public static int getCancelAfter(String value) {
        try {
            int cancelAfterValue = Integer.parseInt(value);
            if (cancelAfterValue > 0) {
                return cancelAfterValue;
            }
        } catch (Exception e) {
        }
        return DEFAULT_CANCEL_AFTER;
    }
	
	/**
	 * Maps a priority label to the DICOM priority value (0 medium, 1 high, 2 low).
	 */
	public static int getOperationPriority(String value) {
		// Labels are matched case-sensitively, and a null value throws NullPointerException.
		if (value.equals("NORMAL")) { //$NON-NLS-1$
			return 0;
		}
		if (value.equals("HIGH")) { //$NON-NLS-1$
			return 1;
		}
		if (value.equals("LOW")) { //$NON-NLS-1$
			return 2;
		}
		// Any unrecognised label, such as "normal", maps to 0, the same as NORMAL.
		return 0;
	}
	/**
	 * Values are case-sensitive. The STUDY root has no PATIENT level, so STUDY root with PATIENT
	 * level, an unknown root or an unknown level all reach the exception. Its message names only
	 * the level.
	 */
	public static QueryRetrieveLevel getQueryRetrieveLevel(String queryLevel, String queryRoot) throws Exception {
		if (queryRoot.equals("PATIENT")) { //$NON-NLS-1$
			if (queryLevel.equals("PATIENT")) { //$NON-NLS-1$
				return new PatientRootPatientLevel();
			}
			if (queryLevel.equals("STUDY")) { //$NON-NLS-1$
				return new PatientRootStudyLevel();
			}
			if (queryLevel.equals("SERIES")) { //$NON-NLS-1$
				return new PatientRootSeriesLevel();
			}
			if (queryLevel.equals("IMAGE")) { //$NON-NLS-1$
				return new PatientRootImageLevel();
			}			
		}
		if (queryRoot.equals("STUDY")) { //$NON-NLS-1$
			if (queryLevel.equals("STUDY")) { //$NON-NLS-1$
				return new StudyRootStudyLevel();
			}
			if (queryLevel.equals("SERIES")) { //$NON-NLS-1$
				return new StudyRootSeriesLevel();
			}
			if (queryLevel.equals("IMAGE")) { //$NON-NLS-1$
				return new StudyRootImageLevel();
			}			
		}
		throw new Exception(ResourceUtility.invalidQueryLevel + " [" + queryLevel + "]");
	}
	

    /**                                                                                                                                                                              
     * Splits an addressAndPort into its constituent parts and returns them in the array.                                                                                                                                                                                                    
     * The first element will be the address.                                                                                                                                           
     * The second element will be the port.     
     * 
     * @param addressAndPort The String input.                                                                                                                                             
     * @return An array containing the address and port as separate entries.                                                                                                             
     */ 
    public static String[] splitAddressAndPort(String addressAndPort) {
    	// Splits at the first colon only, and the port is not checked to be numeric. "host:104"
    	// gives ["host", "104"], " 104 " gives ["localhost", "104"], and "h:a:b" gives ["h",
    	// "a:b"].
    	int position = addressAndPort.indexOf(":"); //$NON-NLS-1$
    	if (position == -1) {
    		return new String[] { LOCALHOST_NAME, addressAndPort.trim() };
    	}
		String address = addressAndPort.substring(0, position);
		String port = addressAndPort.substring(position + 1);
        return new String[] { address.trim(), port.trim() };          
    }
	

    /**                                                                                                                                                                              
     * Splits an exclude value and returns them in the array as integer values parsed from hexadecimal.                                                                                                                                                                                                    
     *                                                                                                                                                                                  
     * @param stringToSplit The string to be split containing hexadecimal values separated by ','                                                                                                                                           
     * @return An array containing the integer values of the input hexadecimal values
     */ 
    public static int[] splitExcludeTags(String stringToSplit) {
    	List<Integer> excludeValues = new ArrayList<Integer>();
    	// Empty entries, such as those from a trailing comma, are skipped. Entries are not
    	// trimmed, so a space after a comma causes NumberFormatException.
    	String[] values = stringToSplit.split(","); //$NON-NLS-1$
    	for (String currentValue : values) {
    		if (currentValue.length() > 0) {
    			// Values are parsed as long and then narrowed, so hex above 7FFFFFFF keeps its bit
    			// pattern: "00100010" gives 1048592 and "FFFF0000" gives -65536. Order and
    			// duplicates are preserved.
    			int currentTag = (int) Long.parseLong(currentValue, 16);
    			excludeValues.add(currentTag);
    		}
    	}
    	int currentIndex = 0;
    	int [] excludeValuesFinal = new int[excludeValues.size()];
    	for (int currentValue : excludeValues) {
    		excludeValuesFinal[currentIndex++] = currentValue;
    	}
    	return excludeValuesFinal;
    }
    
    /**
	 * Close the parameter. Catch and process any Exceptions.
	 * 
	 * @param object The resource to be closed.
	 */
	public static void safeClose(Closeable object) {
		// A null resource is ignored. An IOException from close is logged as a warning and never
		// rethrown.
		try {
			if (object != null) {
				object.close();
			}
		} catch (IOException exception) {
			logException(object, exception);
		}
	}
	
	/**
	 * Close the parameter. Catch and process any Exceptions.
	 * 
	 * @param socket The resource to be closed.
	 */
	public static void safeClose(Socket socket) {
		// The same rule as the Closeable overload: null is ignored and a close failure is only
		// logged.
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException exception) {
			logException(socket, exception);
		}
	}
	
	/**
	 * Close the parameter. Catch and process any Exceptions.
	 * 
	 * @param socket The resource to be closed.
	 */
	public static void safeClose(ServerSocket socket) {
		// The same rule as the Closeable overload: null is ignored and a close failure is only
		// logged.
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException exception) {
			logException(socket, exception);
		}
	}
	
	/**
	 * Report the error caught while trying to close.
	 *
	 * @param object The resource to be closed.
	 * @param exception The exception thrown.
	 */
	private static void logException(Object object, Exception exception) {
		// object is never null here, because callers reach this only after calling close on a
		// non-null resource.
		LOG.warn(new StringBuilder("Error closing ").append(object.getClass().getName()).append(": ").append(object.toString()).toString(), exception); //$NON-NLS-1$ //$NON-NLS-2$
	}	
}
