package com.ibm.healthcare.DICOM.utility;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbXPath;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates one XPath expression against a message element and hands each element found to
 * forEachElement, in document order.
 */
public abstract class XPathOperation {

	public static final String copyright = 
			"Licensed Material - Property of Example 5724-E11, 5724-E26 " +
					"(c)Copyright Example Corp. 2012 - All Rights Reserved. US Government Users " +
					"Restricted Rights - Use," +
					"duplication or disclosure restricted by GSA ADP Schedule Contract with " +
					"Example Corp.";

	private static Logger LOG = LoggerFactory.getLogger(XPathOperation.class);

	private final MbXPath expression;

	private final String expressionText;

	/**
	 * @param expression the XPath expression
	 * @param bindDICOMPrefix true to bind the DICOM prefix to DICOMUtility.DICOM_NAMESPACE
	 */
	public XPathOperation(String expression, boolean bindDICOMPrefix) throws Exception {
		this.expressionText = expression;
		this.expression = new MbXPath(expression);
		if (bindDICOMPrefix) {
			this.expression.addNamespacePrefix(DICOMUtility.DICOM_NAMESPACE_PREFIX, DICOMUtility.DICOM_NAMESPACE);
		}
	}

	/**
	 * Evaluates the expression against the element and calls forEachElement for each result.
	 */
	public void evaluate(MbElement element) throws Exception {
		LOG.trace("Entering [evaluate," + expressionText + "]");
		@SuppressWarnings("unchecked")
		List<MbElement> elements = (List<MbElement>) element.evaluateXPath(expression);
		for (MbElement current : elements) {
			forEachElement(current);
		}
		LOG.trace("Exiting [evaluate," + expressionText + "]");
	}

	protected abstract void forEachElement(MbElement element) throws Exception;
}
