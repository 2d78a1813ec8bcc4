package com.ibm.healthcare.DICOM.query;

import com.ibm.broker.plugin.MbElement;
import com.ibm.healthcare.DICOM.DICOMQueryRetrieve;
import com.ibm.healthcare.DICOM.utility.XPathOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extracts the DICOM C-MOVE destination from the incoming XML.
 */
public final class MoveDestinationLocator extends XPathOperation {

	public static final String copyright 
		= "Licensed Material - Property of ExampleCo 5724-E11, 5724-E26 "+
		  "(c)Copyright ExampleCo Corp. 2012 - All Rights Reserved. "+
		  "US Government Users Restricted Rights - Use,"+
		  "duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";

    /**
     * SLF4J logger.
     */
    private static Logger LOG = LoggerFactory.getLogger(MoveDestinationLocator.class);

    /**
	 * Query that receives the move destination.
	 */
	private DICOMQueryRetrieve query;

	/**
	 * Initialisation constructor.
	 * 
	 * @param dicomQueryRetrieve DICOM query retrieve object.
	 * 
	 * @throws Exception for any unexpected errors.
	 */
	public MoveDestinationLocator(DICOMQueryRetrieve dicomQueryRetrieve) 
		throws Exception {
		
    	super("//MoveDestination", true);
    	this.query = dicomQueryRetrieve;
    }

    protected void forEachElement(MbElement element) throws Exception {
			
		Object moveDestinationObject = element.getValue();
			
		// An element with no value leaves the query's move destination unchanged.
		if (moveDestinationObject != null) {
			String queryMoveDestination = moveDestinationObject.toString();
            // Each match calls the setter again, so if several MoveDestination elements appear,
            // the last one in document order wins.
            query.setMoveDestination(queryMoveDestination);
		    LOG.info("Move destination {}",queryMoveDestination);
		}
	}
}
