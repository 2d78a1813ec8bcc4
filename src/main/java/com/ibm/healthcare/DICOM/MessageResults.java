/*
 * Plain holder pairing a results count with a results message; nothing is computed here.
 */
package com.ibm.healthcare.DICOM;

/**
 * Holds a results count and a results message.
 * 
 */
public class MessageResults {

	public final static String copyright = "Licensed Material - Property of Example Corp "
			+ "5724-E11, 5724-E26 (c)Copyright Example Corp. 2012 - "
			+ "All Rights Reserved. US Government Users Restricted Rights - "
			+ "Use,duplication or disclosure restricted by GSA "
			+ "ADP Schedule Contract with Example Corp.";

	/**
	 * The count starts at zero, and the message stays null until it is set.
	 */
	private int resultsCount = 0;
	private String messageResults;

	public void setResultsCount(int resultsCount) {
		this.resultsCount = resultsCount;
	}

	public int getResultsCount() {
		return resultsCount;
	}

	public String getMessageResults() {
		return messageResults;
	}

	public void setMessageResults(String messageResults) {
		this.messageResults = messageResults;
	}

}
