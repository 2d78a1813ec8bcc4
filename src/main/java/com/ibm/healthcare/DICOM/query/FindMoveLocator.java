package com.ibm.healthcare.DICOM.query;

import com.ibm.broker.plugin.MbElement;
import com.ibm.healthcare.DICOM.DICOMQueryRetrieve;
import com.ibm.healthcare.DICOM.utility.XPathOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class determines whether or not the find/move element has been located in the incoming XML.
 */
public final class FindMoveLocator extends XPathOperation {

	public static final String copyright 
		= "Licensed Material - Property of ExampleCo 5724-E11, 5724-E26 "+
		  "(c)Copyright ExampleCo Corp. 2012 - All Rights Reserved. "+
		  "US Government Users Restricted Rights - Use,"+
		  "duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";

	/**
	 * Find/move located flag.
	 */
	private boolean findMoveLocated = false;

    /**
     * SLF4J logger.
     */
    private static Logger LOG = LoggerFactory.getLogger(FindMoveLocator.class);

    /**
	 * Initialisation constructor.
	 * 
	 * @param dicomQueryRetrieve DICOM query retrieve object.
	 * 
	 * @throws Exception for any unexpected errors.
	 */
	public FindMoveLocator(DICOMQueryRetrieve dicomQueryRetrieve) 
		throws Exception {
		
    	// The second constructor argument is passed as true here and in every other locator in
    	// this package.
    	super("//DICOM:FindMove",true);
    }

    /**
     * Whether message contains move request.
     * 
     * @return find/move located flag.
     */
	public boolean isFindMoveLocated() {
		// Stays false until evaluation has found at least one FindMove element.
		return findMoveLocated;
	}

	protected void forEachElement(MbElement element) throws Exception {
				// The flag is only ever set, never cleared, so one match anywhere keeps it true
				// for the life of this object. A fresh locator is needed for each message.
				findMoveLocated = true;
        LOG.info("DICOM query element successfully located in the message..!");
	}	
}
