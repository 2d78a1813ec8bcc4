/*
 * Broker compute node that, for each incoming message, sends a DICOM C-FIND/C-MOVE request to a
 * remote application entity and turns the reply into an XML output message. configureQuery reads
 * the connection settings from the node's user-defined properties; onInitialize runs it once and
 * evaluate runs it again for every message. configureQueryValues reads the query values from the
 * input tree. evaluate records start, end or failure in the activity log around the request, then
 * routes the output to the out terminal when results were found and to alternate otherwise. Each
 * configureQuery call rewrites the title and address fields, which are then read for logging and
 * error inserts.
 */
package com.ibm.healthcare.DICOM.nodes;

import com.ibm.broker.activitylog.ActivityLog;
import com.ibm.broker.javacompute.MbJavaComputeNode;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbOutputTerminal;
import com.ibm.broker.plugin.MbUserException;
import com.ibm.healthcare.DICOM.ActivityLogWriter;
import com.ibm.healthcare.DICOM.DICOMQueryRetrieve;
import com.ibm.healthcare.DICOM.MessageResults;
import com.ibm.healthcare.DICOM.query.FindMoveLocator;
import com.ibm.healthcare.DICOM.query.MatchAttributeLocator;
import com.ibm.healthcare.DICOM.query.MoveDestinationLocator;
import com.ibm.healthcare.DICOM.query.OperationPriorityLocator;
import com.ibm.healthcare.DICOM.query.QueryLevelLocator;
import com.ibm.healthcare.DICOM.query.QueryRootLocator;
import com.ibm.healthcare.DICOM.query.ReturnTagLocator;
import com.ibm.healthcare.DICOM.resources.ResourceUtility;
import com.ibm.healthcare.DICOM.utility.DICOMUtility;
import com.ibm.healthcare.DICOM.utility.UserDefinedProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DICOMFindMove
	extends MbJavaComputeNode {
	
	public static final String copyright = 
			"Licensed Material - Property of Acme Health 5724-E11, 5724-E26 (c)Copyright Acme Health 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Health.";

	private static Logger LOG = LoggerFactory.getLogger(DICOMFindMove.class);
	
	/**
	 * Set by configureQuery from user-defined properties; if a property is absent, the field stays
	 * null and is logged and passed to the activity log as null.
	 */
	private String applicationEntityTitle; 
	private String addressAndPort;
	private String remoteApplicationEntityTitle;
	
	/**
	 * Created once in onInitialize; evaluate uses it on every path, so initialization must have
	 * completed first.
	 */
	private ActivityLogWriter activityLog;
	
	public void onInitialize() throws MbException {
		
		try {
			
			/*
			 * Initialize the static resource objects
			 */
			LOG.info("Configuring DICOM C-FIND/C-MOVE [" + getName() + "]");
			// Loaded before anything below reads ResourceUtility messages, such as the
			// invalid-timeout text used in configureQuery.
			ResourceUtility.initResourceBundle();
			
			/*
			 * Create the activity log
			 */
			activityLog = new ActivityLogWriter(this,
					ActivityLog.NODETYPE.REQUEST);
			
            /*
             * Configure the query & retrieve
             */
			configureQuery();
			
		} catch(Throwable t) {
			// Any failure, including a malformed property value thrown by configureQuery, is
			// wrapped with the original throwable's text, so the node fails at initialization
			// rather than on the first message.
			throw new MbUserException(this, "onInitialize()",
					"", "", t.toString(), null);
		}
	}
	
	/**
	 * Builds a fresh DICOMQueryRetrieve from the node's user-defined properties. Every property is
	 * optional; when one is absent its setter is simply not called. Parsing errors, such as a
	 * non-numeric port or timeout, propagate to the caller as exceptions.
	 */
	private DICOMQueryRetrieve configureQuery() throws Exception {

		// The four fixed transport settings below are applied to every query regardless of
		// property values.
		DICOMQueryRetrieve queryRetrieve = new DICOMQueryRetrieve();
		queryRetrieve.setPackPDV(true);
		queryRetrieve.setMaxOperationsInvoked(1);
		queryRetrieve.setTcpNoDelay(true);
		queryRetrieve.setMaxOperationsPerformed(0);
		
		/*
		 * TCP/IP address
		 */
		Object addressAndPortValues = this.getUserDefinedAttribute(UserDefinedProperties.FIND_ADDRESS_AND_PORT);
		if(addressAndPortValues != null) {
			this.addressAndPort = addressAndPortValues.toString();
			// splitAddressAndPort yields the host at index 0 and the port text at index 1;
			// Integer.parseInt then throws NumberFormatException if the port text is not a number.
			String[] addressAndPort = DICOMUtility.splitAddressAndPort(this.addressAndPort);
			String address = addressAndPort[0];
			queryRetrieve.setHostName(address);

			/*
			 * TCP/IP port
			 */
			int port = Integer.parseInt(addressAndPort[1]);
			queryRetrieve.setPort(port);
			LOG.info("TCP/IP address [" + address + "] port [" + port + "]");
		}
		
		/*
		 * Application entity title
		 */
		Object applicationEntityTitleValue = this.getUserDefinedAttribute(UserDefinedProperties.FIND_APPLICATION_ENTITY_TITLE);
		if(applicationEntityTitleValue != null) {
			applicationEntityTitle = applicationEntityTitleValue.toString();
			LOG.info("Application entity title [" + applicationEntityTitle + "]");
			queryRetrieve.setApplicationEntityTitle(applicationEntityTitle);
		}

		/*
		 * Remote application entity title
		 */
		Object remoteApplicationEntityTitleValue = this.getUserDefinedAttribute(UserDefinedProperties.FIND_REMOTE_APPLICATION_ENTITY_TITLE);
		if(remoteApplicationEntityTitleValue != null) {
			remoteApplicationEntityTitle = remoteApplicationEntityTitleValue.toString();
			LOG.info("Remote application entity title [" + remoteApplicationEntityTitle + "]");
			queryRetrieve.setRemoteApplicationEntityTitle(remoteApplicationEntityTitle);
		}
		
		/*
		 * Connection timeout
		 */
		Object connectionTimeoutValue = this.getUserDefinedAttribute(UserDefinedProperties.FIND_CONNECTION_TIMEOUT);
		if(connectionTimeoutValue != null) {
			String connectionTimeoutText = connectionTimeoutValue.toString();
			// An empty timeout string leaves the timeout unset; otherwise the text is read as
			// whole seconds.
			if(connectionTimeoutText.length()>0) {
				int connectionTimeout = Integer.parseInt(connectionTimeoutText);
				LOG.info("Connection timeout (seconds) [" + connectionTimeout + "]");

				/*
				 * Convert to milliseconds
				 */
				connectionTimeout = connectionTimeout * DICOMUtility.MILLISECONDS;
				queryRetrieve.setConnectionTimeout(connectionTimeout);
				// Zero or negative seconds give a non-positive product, for example 0 *
				// MILLISECONDS = 0, and abort configuration with IllegalArgumentException.
				if(connectionTimeout<=0) {
					String exceptionMessage = ResourceUtility.invalidConnectionTimeout + " [" + getName() + "]";
					LOG.error(exceptionMessage);
					throw new IllegalArgumentException(exceptionMessage);
				}
			}
		}

		/*
		 * Implicit VR little endian
		 */
		Object implicitVRLittleEndianValue = this.getUserDefinedAttribute(UserDefinedProperties.FIND_IMPLICIT_VR_LITTLE_ENDIAN);
		if(implicitVRLittleEndianValue != null) {
			String implicitVRLittleEndianText = implicitVRLittleEndianValue.toString();
			if(implicitVRLittleEndianText.length()>0) {
				// Boolean.parseBoolean gives true only for the text true in any letter case; any
				// other non-empty text, such as yes, yields false.
				boolean implicitVRLittleEndian = Boolean.parseBoolean(implicitVRLittleEndianText);
				LOG.info("Implicit VR little endian [" + implicitVRLittleEndian + "]");
				queryRetrieve.setImplicitVRLittleEndian(implicitVRLittleEndian);
			}
		}
		
		/*
		 * Operation priority
		 */
		Object operationPriorityValue = this.getUserDefinedAttribute(UserDefinedProperties.FIND_OPERATION_PRIORITY);
		if(operationPriorityValue != null) {
			String operationPriorityText = operationPriorityValue.toString();
			LOG.info("Operation priority [" + operationPriorityText + "]");
			// Passed on as unparsed text, even when empty; DICOMQueryRetrieve interprets it.
			queryRetrieve.setOperationPriority(operationPriorityText);
		}

		/*
		 * Cancel after
		 */
		Object cancelAfterValue = this.getUserDefinedAttribute(UserDefinedProperties.FIND_CANCEL_AFTER);
		if(cancelAfterValue != null) {
			String cancelAfterText = cancelAfterValue.toString();
			LOG.info("Cancel after [" + cancelAfterText + "]");
			// Also passed on as raw text, without a length check.
			queryRetrieve.setCancelAfter(cancelAfterText);
		}

		return queryRetrieve;
	}
	
	/**
	 * Reads the request from the input message tree into the query. Each locator is built with the
	 * same query object and evaluated against the input root element, in the fixed order below.
	 */
	public void configureQueryValues(final DICOMQueryRetrieve query,
			final MbMessageAssembly inputAssembly) throws Exception {
		
		/*
		 * Get the query element
		 */
		final MbMessage inputMessage = inputAssembly.getMessage();
		final MbElement inputRoot = inputMessage.getRootElement();
		final FindMoveLocator findMoveLocator = 
				new FindMoveLocator(query);
		findMoveLocator.evaluate(inputRoot);
		
		/*
		 * Check that the query/retrieve query is there
		 */
		if(!findMoveLocator.isFindMoveLocated()) {
			// The message is rejected before any other value is read if no find/move request
			// element is located.
			throw new Exception(ResourceUtility.missingQueryElement);
		}
		
		/*
		 * Configure the query & retrieve data values
		 */
		final QueryRootLocator queryRoot = new QueryRootLocator(query);
		// Root, level, move destination and priority are evaluated before the return tags and
		// match keys.
		queryRoot.evaluate(inputRoot);
		final QueryLevelLocator queryLevel = new QueryLevelLocator(query);
		queryLevel.evaluate(inputRoot);
		final MoveDestinationLocator moveDestination = new MoveDestinationLocator(query);
		moveDestination.evaluate(inputRoot);
		final OperationPriorityLocator operationPriorityLocator = new OperationPriorityLocator(query);
		operationPriorityLocator.evaluate(inputRoot);
		
		/*
		 * Locate the return tag identifiers
		 */
		final ReturnTagLocator returnTagLocator = new ReturnTagLocator(query);
		// Return tags named in the message are located first; the level's default return keys are
		// added afterwards, after the level locator has run.
		returnTagLocator.evaluate(inputRoot);
		
		/*
		 * Add the default return tag keys for the query level
		 */
		query.addDefaultReturnKeys();

		/*
		 * Match key values
		 */
		final MatchAttributeLocator matchAttributeLocator = 
				new MatchAttributeLocator(query);
		// Match attribute values are evaluated last, after all return keys are in place.
		matchAttributeLocator.evaluate(inputRoot);
		
	}
	
	/**
	 * Handles one message: it builds a new query on every call, so no query object carries over
	 * between messages.
	 */
	public void evaluate(MbMessageAssembly inputAssembly)
		throws MbException {

		final String threadName = Thread.currentThread().getName();
		LOG.info("Processing DICOM C-FIND/C-MOVE [" + threadName + "]");
		// Stays null until the send returns; the catch block always rethrows, so the routing code
		// after the try only runs once a result object exists.
		MessageResults messageResults = null;

		// Created before the try so that both the catch block and the finally after propagation
		// can clear it.
		final MbMessage outputMessage = new MbMessage();
		
		try {
			
			/*
			 * Configure the query
			 */
            final DICOMQueryRetrieve query = configureQuery();
 
            /*
             * Record the start of the query & retrieve in the activity log
             */
            activityLog.onQueryRetrieveStart(applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);
            
            /*
             * Populate the query & retrieve values (from the input messages)
             */
            configureQueryValues(query, inputAssembly);
            
            /*
             * Send the query to the remote DICOM application entity
             */
            messageResults = query.sendQueryRetrieveToRemoteApplicationEntity(activityLog);
            final String results = messageResults.getMessageResults();
            LOG.info("DICOM query results [" + results + "]");
            
			/*
			 * Get the output message root element
			 */
			final MbElement rootElement = outputMessage.getRootElement();
			
			/*
			 * Set the output message
			 */
			activityLog.onQueryRetrieveEnd(applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);
			// The results text is encoded as UTF-8 and parsed by the XMLNSC parser into a new last
			// child of the output root, with the UTF-8 CCSID for both encoding arguments. The end
			// event is logged first, so if this parse fails the catch block also records a failure
			// for the same request.
			rootElement.createElementAsLastChildFromBitstream(
					results.getBytes(DICOMUtility.UTF8_ENCODING), "XMLNSC", null, null, null,
					DICOMUtility.UTF8_CCSID, DICOMUtility.UTF8_CCSID, 0);
            
		} catch(Throwable t) {
			
			LOG.error("Exception in DICOM C-FIND / C-MOVE processing [" + 
					applicationEntityTitle + "]", t);
			activityLog.onQueryRetrieveFailed(applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort);
			outputMessage.clearMessage();
			// The inserts carry the local title, the address and the remote title, so the broker
			// error identifies which connection failed.
			throw new MbUserException(this, "evaluate()", "", "",
					t.toString(), new Object[] { 
					ResourceUtility.applicationEntityTitle + 
						" [" + applicationEntityTitle + "]",
					ResourceUtility.addressAndPort +
						" [" + addressAndPort + "]",
					ResourceUtility.remoteApplicationEntityTitle + 
							" [" + remoteApplicationEntityTitle + "]",
					});
		}
		
		/*
		 * Propagate on out or alternate terminal
		 * (depending whether any results)
		 */
		final String terminalName = messageResults.getResultsCount()>0 ? "out" : "alternate";
		// Pairs the input assembly with the new output message for propagation.
		final MbMessageAssembly outputAssembly = new MbMessageAssembly(inputAssembly, outputMessage);
		// The terminal is chosen by result count: a count of 3 selects out, a count of 0 selects
		// alternate.
		final MbOutputTerminal outputTerminal = this.getOutputTerminal(terminalName);
		
		/*
		 * Propagate the output message
		 */
		LOG.info("Propagating message [" + remoteApplicationEntityTitle + "]");
		try {
			outputTerminal.propagate(outputAssembly);
		} finally {
			// Clears the output tree after propagate returns or throws.
			outputMessage.clearMessage();
		}
		LOG.info("Finished propagating DICOM results [" + remoteApplicationEntityTitle + "]");
	}
}
