package com.ibm.healthcare.DICOM.query;

import com.ibm.broker.plugin.MbElement;
import com.ibm.healthcare.DICOM.DICOMQueryRetrieve;
import com.ibm.healthcare.DICOM.utility.XPathOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extracts DICOM tags from the match attribute element in the incoming XML request.
 */
public final class MatchAttributeLocator extends XPathOperation {

	public static final String copyright 
		= "Licensed Material - Property of ExampleCo 5724-E11, 5724-E26 "+
		  "(c)Copyright ExampleCo Corp. 2012 - All Rights Reserved. "+
		  "US Government Users Restricted Rights - Use,"+
		  "duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";

    /**
     * SLF4J logger.
     */
    private static Logger LOG = LoggerFactory.getLogger(MatchAttributeLocator.class);

    /**
	 * Find the query element parsed from the incoming request.
	 */
	private DICOMQueryRetrieve query;

	/**
	 * Initialisation constructor.
	 * 
	 * @param dicomQueryRetrieve DICOM query retrieve object.
	 * 
	 * @throws Exception for any unexpected errors.
	 */
	public MatchAttributeLocator(DICOMQueryRetrieve dicomQueryRetrieve) 
		throws Exception {
		
    	// Each Attribute element found here has its own Tag attributes read by a nested locator.
    	super("//Match/Attribute",true);
    	this.query = dicomQueryRetrieve;
    }

    protected void forEachElement(MbElement element) throws Exception {
			
		Object matchAttributeValueObject = element.getValue();
			
		// An Attribute element with no value is skipped, so its tags are never added as keys.
		if (matchAttributeValueObject != null) {
			String matchAttributeValueString = matchAttributeValueObject.toString();
			LOG.info("Match attribute value {}",matchAttributeValueString);
			
			// Evaluate match attribute tags in the XML (attribute elements are under the
			// match parent).
			MatchTagLocator matchTagLocator = new MatchTagLocator(query,matchAttributeValueString);
			// The nested search starts at this Attribute element, so "@Tag" is resolved relative
			// to it, and every tag found is paired with this attribute's value.
			matchTagLocator.evaluate(element);
		}
	}
}
