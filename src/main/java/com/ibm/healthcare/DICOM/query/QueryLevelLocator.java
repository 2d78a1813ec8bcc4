package com.ibm.healthcare.DICOM.query;

import com.ibm.broker.plugin.MbElement;
import com.ibm.healthcare.DICOM.DICOMQueryRetrieve;
import com.ibm.healthcare.DICOM.utility.XPathOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class determines the query level and sets the associated query
 * instances property.
 */
public final class QueryLevelLocator extends XPathOperation {

	public static final String copyright 
		= "Licensed Material - Property of ExampleCo 5724-E11, 5724-E26 "+
		  "(c)Copyright ExampleCo Corp. 2012 - All Rights Reserved. "+
		  "US Government Users Restricted Rights - Use,"+
		  "duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";

    /**
     * SLF4J logger.
     */
    private static Logger LOG = LoggerFactory.getLogger(QueryLevelLocator.class);

    /**
	 * Query that receives the query level.
	 */
	private DICOMQueryRetrieve query;

	/**
	 * Initialisation constructor.
	 * 
	 * @param dicomQueryRetrieve DICOM query retrieve object.
	 * 
	 * @throws Exception for any unexpected errors.
	 */
	public QueryLevelLocator(DICOMQueryRetrieve dicomQueryRetrieve) 
		throws Exception {
		
    	super("//QueryLevel", true);
    	this.query = dicomQueryRetrieve;
    }

    protected void forEachElement(MbElement element) throws Exception {
			
		Object queryLevelObject = element.getValue();
			
		// An element with no value leaves the query level unchanged.
		if (queryLevelObject != null) {
			String queryLevelString = queryLevelObject.toString();
            // The string is passed as is, without trimming. If several QueryLevel elements exist,
            // the last one wins.
            query.setQueryLevel(queryLevelString);
		    LOG.info("Query level {}",queryLevelString);
		}
	}
}
