package com.ibm.healthcare.DICOM.nodes;

import com.ibm.broker.javacompute.MbJavaComputeNode;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbOutputTerminal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lock to mediate DICOM input message processing
 * 
 */
public class ExclusiveInputLock extends MbJavaComputeNode {

	public static final String copyright = "Licensed Material - Property of Example Corp 5724-E11, 5724-E26 " 
		+ "(c)Copyright Example Corp. 2012 - All Rights Reserved. US Government Users Restricted Rights "
		+ "- Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";   

	private static Logger LOG = LoggerFactory.getLogger(ExclusiveInputLock.class);

	/**
	 * Evaluate the message
	 */
	@Override
	public void evaluate(MbMessageAssembly inputAssembly) throws MbException
	{
		// The inner class-wide monitor already enforces exclusion; this per-instance monitor only
		// adds ordering among threads of this node.
		synchronized(this) {
			// Create a local terminal variable with which to propagate the input assembly to the next node
			MbOutputTerminal outputTerminal = getOutputTerminal("out");

			String threadName = Thread.currentThread().getName();

			// Provide an exclusive lock to allow only one task at a time
			synchronized(DICOMInput.class) {
				LOG.trace(new StringBuilder("Lock gained for DICOM processing thread [").append(threadName).append("]").toString());

				// Propagate the message and assembly to the next node
				outputTerminal.propagate(inputAssembly);

				LOG.trace(new StringBuilder("Finished processing DICOM messages [").append(threadName).append("]").toString());
			}
		}
	}

}
