package com.ibm.healthcare.DICOM;

/* 
 * This object holds a summary of the query retrieve such as error ID, counts,
 * status etc.
 */

public class QueryRetrieveResults {
	public static final String copyright =
    "Licensed Material - Property of Sample Vendor 5724-E11, 5724-E26 (c)Copyright Sample Vendor Ltd. 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";	

	/**
	 * The three image counters start at zero and accept any value, including negatives, without
	 * checks.
	 */
	private int warnings = 0; /* No. of images with warning(s) */
	private int completed = 0; /* No. of completed images */
	private int failed = 0; /* No. of images that failed */
	private String errorComment; /* Error comment for when there is an error */
	/**
	 * Status and error ID default to zero until set.
	 */
	private int status; /* A value representing the status of the query */
	private int errorID; /* A value representing the error */


	public void setWarnings(int warnings) {
		this.warnings = warnings;
	}

	public int getWarnings() {
		return warnings;
	}

	public void setCompleted(int completed) {
		this.completed = completed;
	}

	public int getCompleted() {
		return completed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public int getFailed() {
		return failed;
	}

	/**
	 * A null comment is stored as an empty string, so the getter never returns null once this
	 * setter has run; before any call it still returns null.
	 */
	public void setErrorComment(String errorComment) {
		this.errorComment = errorComment;
		if (this.errorComment == null) {
			this.errorComment = "";
		}
	}

	public String getErrorComment() {
		return errorComment;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setErrorID(int errorID) {
		this.errorID = errorID;
	}

	public int getErrorID() {
		return errorID;
	} 


			
}
