/*
 * Holds message strings for the DICOM code in public static String fields, which are filled by
 * reflection from the resource bundle named by this package plus ".DICOM". Each field's name is
 * its key in the bundle, so renaming a field means renaming its key too. Fields stay null until
 * initResourceBundle has run, so callers must call it before reading them. Loading happens once;
 * later calls return at once.
 */
package com.ibm.healthcare.DICOM.resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is a storage and access point for resource strings used throughout the workflow
 * solution. String messages for various parts of the workflow are defined in here and retrieved
 * as required.
 */
public class ResourceUtility {

	/**
	 * Being final, this field is passed over by the filter in initResourceBundle, so it is never
	 * looked up as a bundle key.
	 */
	public static final String copyright 
		= "Licensed Material - Property of ExampleCo 5724-E11, 5724-E26 "+
		  "(c)Copyright ExampleCo Corp. 2012 - All Rights Reserved. "+
		  "US Government Users Restricted Rights - Use,"+
		  "duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";

	/**
	 * Resource bundle; null until initialised.
	 */
	private static ResourceBundle resourceBundle;
	
	/**
	 * Name of resource bundle.
	 */
	private static String resourceBundleName = new StringBuilder(ResourceUtility.
	        class.getPackage().getName()).append(".DICOM").toString();

	// Public fields populated from the resource bundle by field name
	public static String failedToStartCommunications;
	/**
	 * Adding a field here also needs a matching key in every bundle file, because
	 * initResourceBundle asks the bundle for each public, static, non-final field by its exact
	 * name.
	 */
	public static String sourceLocationIsMissing;
	public static String sourceDirectoryDoesNotExist;
	public static String destinationFileIsMissing;
	public static String destinationFileName;
	public static String exceptionDetails;
	public static String applicationEntityTitle;
	public static String addressAndPort;
	public static String remoteApplicationEntityTitle;
	public static String rethrowingException;
	public static String errorCaughtByNode;
	public static String catchTerminal;
	public static String failedToInitialiseConfigurableServices;
	public static String presentationContextNotSupported;
	public static String selectedTransferCapabilityNotSupported;
	public static String missingSOPClassUID;
	public static String missingSOPInstanceUID; 
	public static String sopClassUIDNotAvailable;
	public static String transferSyntaxNotAvailable;
	public static String timedOutWaitingForStorageCommitResult;
	public static String invalidState;
	public static String missingSourceFile;
	public static String exceptionProcessingSourceFile;
	public static String configurableServiceName;
	public static String seriesInstanceUIDMissing;
	public static String studyInstanceUIDMissing;
	public static String patientIDMissing;
	public static String invalidQueryLevel;
	public static String configurableServiceNotFound;
	public static String configurableServiceNotValid;
	public static String missingQueryElement;
	public static String instanceNotAvailable;
	public static String invalidConnectionTimeout;
	public static String invalidArchivePeriodInHours;
    public static String invalidDeleteArchivePeriodInHours;
	public static String invalidMaximumWaitTimeStorageCommitResponses;
	public static String fileUnableToDeleteDirectory;
    public static String fileDoesNotExist;
    public static String fileFailedToListDirectoryContents;
	public static String fileUnableToDeleteFile;
	public static String fileIsNotDirectory;
	public static String fileIsNotFile;
	public static String activityLogReceiveStart;
	public static String activityLogReceiveEnd;
	public static String activityLogSendStart;
	public static String activityLogQueryRetrieveStart;
	public static String activityLogSendEnd;
	public static String activityLogQueryRetrieveEnd;
	public static String activityLogSendFailed;
	public static String activityLogQueryRetrieveFailed;
	public static String activityLogMoveStart;
	public static String activityLogMoveEnd;
	public static String activityLogMoveEndFlunked;
    public static String activityLogReceiveSendToQueueStart;
    public static String activityLogReceiveSendToQueueEnd;
    public static String activityLogReceiveSendToQueueFailed;
    public static String activityLogSendStorageCommitStart;
    public static String activityLogSendStorageCommitEnd;
    public static String activityLogSendStorageCommitFailed;
    public static String activityLogSendStorageCommitTimedOut;
    public static String activityLogReplyStorageCommitStart;
    public static String activityLogReplyStorageCommitEnd;
    public static String activityLogReplyStorageCommitFailed;
    public static String activityLogArchiveInputInstance;
    public static String activityLogArchiveOutputInstance;
    public static String activityLogDeleteArchiveInputInstance;
    public static String activityLogDeleteArchiveOutputInstance;
	public static String activityLogLargeInstanceFailed;
    public static String activityLogProcessInstanceFailed;

	/**
	 * Initialise the resource bundle.
	 */
	public static synchronized void initResourceBundle() {
		// The JVM default locale at the time of the first call decides which translation is
		// loaded; later changes to the default have no effect once the bundle is set.
		Locale locale = Locale.getDefault();
		// The early return, together with the synchronized modifier, means only the first caller
		// loads the bundle and fills the fields.
		if (resourceBundle != null) 
			return;

		try {
			// Standard lookup: for a default locale of fr_FR this tries DICOM_fr_FR, then
			// DICOM_fr, then the base DICOM bundle in this package.
			resourceBundle = ResourceBundle.getBundle(resourceBundleName, locale);
			// getFields returns only public fields, so the private resourceBundle and
			// resourceBundleName are never touched here.
			for (Field field : ResourceUtility.class.getFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && !Modifier.isFinal(mod)) {
					String key = field.getName();
					// resourceBundle is already assigned at this point, so if getString throws for
					// a key, a later call returns early and the remaining fields are left as they
					// are.
					Object value = resourceBundle.getString(key);
					// The target object is null because every field set here is static.
					field.set(null, value);
				}
			}
		} catch (IllegalAccessException e) {
			// Only the stack trace is printed; the method then returns normally, and any fields
			// not yet set stay as they were.
			e.printStackTrace();
		}
	}
}
