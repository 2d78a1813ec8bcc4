package com.ibm.healthcare.DICOM.nodes;

import com.ibm.broker.javacompute.MbJavaComputeNode;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbOutputTerminal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class evaluates an incoming message and synchronises on this node object whilst doing so. This
 * ensures that only one DICOM incoming message thread is ever within this node object. This node is 
 * very useful if you set the incoming listening port for a DICOMListener node to be inclusive. For
 * example, if the incoming remote application entity title and port are set to be 'inclusive', this 
 * inclusive input lock should be inserted in each message flow with a listener in that service. This will
 * ensure that if several DICOM messages are being received from several DICOM applications simultaneously
 * then each message will be processed one at a time.
 */
public class InclusiveInputLock extends MbJavaComputeNode {

	public static final String copyright 
		= "Licensed Material - Property of ExampleCo 5724-E11, 5724-E26 "+
		  "(c)Copyright ExampleCo Corp. 2012 - All Rights Reserved. "+
		  "US Government Users Restricted Rights - Use,"+
		  "duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";
	
    /**
     * SLF4J logger.
     */
    private static Logger LOG = LoggerFactory.getLogger(InclusiveInputLock.class);

    /**
     * Evaluates the input message.
     * 
     * @param inAssembly input message.
     * 
     * @exception MbException this is part of the underlying implementation for this type of node
     */
	public void evaluate(MbMessageAssembly inAssembly)
		throws MbException {
		
	    // The terminal is looked up before the lock is taken, so only the propagation itself is
	    // serialised.
	    MbOutputTerminal out = getOutputTerminal("out");
	    String name = Thread.currentThread().getName();
	
	    // Synchronised this node object - when processing the incoming message
	    synchronized (this) {
	        // Logged after the monitor is acquired, so the trace marks when this thread entered,
	        // not when it arrived.
	        LOG.trace(new StringBuilder("Lock gained for DICOM messaging thread ["). 
	                append(name).append("]").toString());

	        // Send input message to the 'out' terminal.
	        out.propagate(inAssembly);
	    }
	}
}
