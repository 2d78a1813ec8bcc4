package com.ibm.healthcare.DICOM.query;

import com.ibm.broker.plugin.MbElement;
import com.ibm.healthcare.DICOM.DICOMQueryRetrieve;
import com.ibm.healthcare.DICOM.utility.XPathOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extracts the operation priority from the incoming XML and sets the associated
 * query instances property for it.
 */
public final class OperationPriorityLocator extends XPathOperation {

	public static final String copyright 
		= "Licensed Material - Property of ExampleCo 5724-E11, 5724-E26 "+
		  "(c)Copyright ExampleCo Corp. 2012 - All Rights Reserved. "+
		  "US Government Users Restricted Rights - Use,"+
		  "duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";

    /**
     * SLF4J logger.
     */
    private static Logger LOG = LoggerFactory.getLogger(OperationPriorityLocator.class);

    /**
	 * Query that receives the operation priority.
	 */
	private DICOMQueryRetrieve query;

	/**
	 * Initialisation constructor.
	 * 
	 * @param dicomQueryRetrieve DICOM query retrieve object.
	 * 
	 * @throws Exception for any unexpected errors.
	 */
	public OperationPriorityLocator(DICOMQueryRetrieve dicomQueryRetrieve) 
		throws Exception {
		
    	super("//OperationPriority", true);
    	this.query = dicomQueryRetrieve;
    }

    protected void forEachElement(MbElement element) throws Exception {
			
		Object operationPriorityObject = element.getValue();
			
		// An element with no value leaves any earlier priority unchanged.
		if (operationPriorityObject != null) {
			String operationPriority = operationPriorityObject.toString();
			// The value is passed through untrimmed. With repeated elements, the last one found is
			// what remains.
			query.setOperationPriority(operationPriority);
			LOG.info("Operation priority {}",operationPriority);
		}
	}
}
