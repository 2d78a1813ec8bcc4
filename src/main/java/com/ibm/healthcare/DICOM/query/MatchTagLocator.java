package com.ibm.healthcare.DICOM.query;

import com.ibm.broker.plugin.MbElement;
import com.ibm.healthcare.DICOM.DICOMQueryRetrieve;
import com.ibm.healthcare.DICOM.utility.XPathOperation;

import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extracts the match DICOM tags from the request, if any.
 */
public final class MatchTagLocator extends XPathOperation {

	public static final String copyright 
		= "Licensed Material - Property of ExampleCo 5724-E11, 5724-E26 "+
		  "(c)Copyright ExampleCo Corp. 2012 - All Rights Reserved. "+
		  "US Government Users Restricted Rights - Use,"+
		  "duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";

    /**
     * SLF4J logger.
     */
    private static Logger LOG = LoggerFactory.getLogger(MatchTagLocator.class);

    /**
	 * Find the query element parsed from the incoming request.
	 */
	private DICOMQueryRetrieve query;

    /**
     * The name of the match attribute value.
     */
    private String value;

    /**
	 * Initialisation constructor.
	 * 
	 * @param dicomQueryRetrieve DICOM query retrieve object.
	 * 
     * @param value Match attribute value
     *  
	 * @throws Exception for any unexpected errors.
	 */
	public MatchTagLocator(DICOMQueryRetrieve dicomQueryRetrieve, String value) 
		throws Exception {
		
    	// "@Tag" is relative, so this locator must be evaluated against an Attribute element, not
    	// the whole message.
    	super("@Tag",true);
    	this.query = dicomQueryRetrieve;
    	this.value = value;
    }

    protected void forEachElement(MbElement element) throws Exception {
			
		Object tagObject = element.getValue();
			
		if (tagObject != null) {
			// The tag text is trimmed, so values that are empty or only whitespace add no key.
			String tag = tagObject.toString().trim();
			if (tag.length() > 0) {
                // The tag string is turned into a tag path before the key is added. A tag string
                // the library cannot parse throws here, and no key is added.
                int[] dcmTagCodes = Tag.toTagPath(tag);
				LOG.info(new StringBuilder("Adding query key [").
				        append(tag).append(",").append(value).append("]").toString());
		        // Every tag in one Attribute element receives the same match value.
		        query.addKey(dcmTagCodes,value);
			}
		}
	}
}
