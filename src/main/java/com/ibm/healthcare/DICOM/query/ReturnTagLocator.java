package com.ibm.healthcare.DICOM.query;

import com.ibm.broker.plugin.MbElement;
import com.ibm.healthcare.DICOM.DICOMQueryRetrieve;
import com.ibm.healthcare.DICOM.utility.XPathOperation;

import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extracts the return DICOM tags from the incoming XML.
 */
public final class ReturnTagLocator extends XPathOperation {

	public static final String copyright 
		= "Licensed Material - Property of ExampleCo 5724-E11, 5724-E26 "+
		  "(c)Copyright ExampleCo Corp. 2012 - All Rights Reserved. "+
		  "US Government Users Restricted Rights - Use,"+
		  "duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";

    /**
     * SLF4J logger.
     */
    private static Logger LOG = LoggerFactory.getLogger(ReturnTagLocator.class);

    /**
	 * Query that receives the return keys.
	 */
	private DICOMQueryRetrieve query;

	/**
	 * Initialisation constructor.
	 * 
	 * @param dicomQueryRetrieve DICOM query retrieve object.
	 * 
	 * @throws Exception for any unexpected errors.
	 */
	public ReturnTagLocator(DICOMQueryRetrieve dicomQueryRetrieve) 
		throws Exception {
		
    	super("//Return/Tag",true);
    	this.query = dicomQueryRetrieve;
    }

    protected void forEachElement(MbElement element) throws Exception {
			
		Object tagObject = element.getValue();
			
		if (tagObject != null) {
			// The tag is trimmed, and blank entries are ignored rather than added as return keys.
			String tag = tagObject.toString().trim();
			if (tag.length() > 0) {
				// A tag the library cannot parse throws here, before any return key is added for
				// it.
				int[] elementPath = Tag.toTagPath(tag);
			    query.addReturnKey(elementPath);
			    LOG.info("Adding return key {}",tag);
			}
		}
	}
}
