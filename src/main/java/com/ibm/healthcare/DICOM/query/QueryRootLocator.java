package com.ibm.healthcare.DICOM.query;

import com.ibm.broker.plugin.MbElement;
import com.ibm.healthcare.DICOM.DICOMQueryRetrieve;
import com.ibm.healthcare.DICOM.utility.XPathOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extracts the query root type from the incoming XML and sets the associated query
 * instances property for it.
 */
public final class QueryRootLocator extends XPathOperation {

	public static final String copyright 
		= "Licensed Material - Property of ExampleCo 5724-E11, 5724-E26 "+
		  "(c)Copyright ExampleCo Corp. 2012 - All Rights Reserved. "+
		  "US Government Users Restricted Rights - Use,"+
		  "duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";

    /**
     * SLF4J logger.
     */
    private static Logger LOG = LoggerFactory.getLogger(QueryRootLocator.class);

    /**
	 * Query that receives the query root type.
	 */
	private DICOMQueryRetrieve query;

	/**
	 * Initialisation constructor.
	 * 
	 * @param dicomQueryRetrieve DICOM query retrieve object.
	 * 
	 * @throws Exception for any unexpected errors.
	 */
	public QueryRootLocator(DICOMQueryRetrieve dicomQueryRetrieve) 
		throws Exception {
		
    	super("//QueryRoot", true);
    	this.query = dicomQueryRetrieve;
    }

    protected void forEachElement(MbElement element) throws Exception {
			
		Object queryRootObject = element.getValue();
			
		// An element with no value leaves the query root unchanged.
		if (queryRootObject != null) {
			String queryRoot = queryRootObject.toString();
			// Passed untrimmed. If several QueryRoot elements are present, the final one overrides
			// the earlier ones.
			query.setQueryRoot(queryRoot);
			LOG.info("Query root {}",queryRoot);
		}
	}
}
