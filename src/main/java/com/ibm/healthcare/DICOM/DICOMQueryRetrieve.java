package com.ibm.healthcare.DICOM;

import com.ibm.healthcare.DICOM.levels.QueryRetrieveLevel;
import com.ibm.healthcare.DICOM.resources.ResourceUtility;
import com.ibm.healthcare.DICOM.utility.DICOMUtility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.UIDDictionary;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.ExtQueryTransferCapability;
import org.dcm4che2.net.ExtRetrieveTransferCapability;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.NoPresentationContextException;
import org.dcm4che2.net.TransferCapability;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DICOMQueryRetrieve {
	public final static String copyright = 
		"Licensed Material - Property of Example Vendor 5724-E11, 5724-E26 (c)Copyright Example Vendor Corp. 2012 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp."; //$NON-NLS-1$
 
    private static Logger LOG = LoggerFactory.getLogger(DICOMQueryRetrieve.class);
    
    private Executor executor = null;
    private NetworkApplicationEntity remoteApplicationEntity = new NetworkApplicationEntity();
    private NetworkConnection remoteConnection = new NetworkConnection();
    private Association association = null;
    private Device device = null;
    private NetworkApplicationEntity applicationEntity = new NetworkApplicationEntity();
    private NetworkConnection connection = new NetworkConnection();
    private QueryRetrieveLevel queryLevel;
    private String queryRoot;
    private DicomObject keys = new BasicDicomObject();
    private boolean ivrle = false;
    private String moveDestination = null;
    private int operationPriority = 0;
    private QueryRetrieveResults queryRetrieveResults;
    /**
     * Default limit of 99. It caps response streams read, moves sent, datasets turned into XML,
     * and the C-FIND request itself.
     */
    private int cancelAfter = DICOMUtility.DEFAULT_CANCEL_AFTER;
    /**
     * Filled by each move run and read during XML assembly. It is cleared only at the start of a
     * move run, so entries from a previous call stay while no move is made.
     */
    private Map<DicomObject, String> moveResults = new HashMap<DicomObject, String>();

    // Well known TS UIDs
    private static final String[] IVRLE_TS = { UID.ImplicitVRLittleEndian };
    private static final String[] NATIVE_LE_TS = { UID.ExplicitVRLittleEndian,
    											   UID.ImplicitVRLittleEndian };
	private static final int[] MOVE_KEYS = new int[] {
        Tag.QueryRetrieveLevel,
        Tag.PatientID,
        Tag.StudyInstanceUID,
        Tag.SeriesInstanceUID,
        Tag.SOPInstanceUID 
    };

    /**
     * Default constructor.
     */
    public DICOMQueryRetrieve() 
    {
    	this(DICOMUtility.DEFAULT_APPLICATION_ENTITY_TITLE);    	
    }

    /**
     * Create DICOM query retrieve object with application entity title
     * 
     * @param applicationEntityTitle AE title
     */
    public DICOMQueryRetrieve(String applicationEntityTitle) 
	{
    	LOG.trace("Entering [DICOMQueryRetrieve]"); //$NON-NLS-1$
    	
    	this.device = new Device(applicationEntityTitle);
    	this.executor = new NewThreadExecutor(applicationEntityTitle);

        // Setup a default AE so that we don't have to continually call setters and null checks.
        remoteApplicationEntity.setInstalled(true);
        remoteApplicationEntity.setAssociationAcceptor(true);
        remoteApplicationEntity.setNetworkConnection(new NetworkConnection[]{remoteConnection});

        // Setup up our default local device
        device.setNetworkApplicationEntity(applicationEntity);
        device.setNetworkConnection(connection);
        applicationEntity.setNetworkConnection(connection);
        // The local entity both initiates associations and accepts them. C-MOVE destinations may
        // open associations back to it.
        applicationEntity.setAssociationInitiator(true);
        applicationEntity.setAssociationAcceptor(true);
        applicationEntity.setAETitle(applicationEntityTitle);	
        
        LOG.trace("Exiting [DICOMQueryRetrieve]"); //$NON-NLS-1$
    }
 
	/**
	 * Sets the maximum number of returns from a query. 
	 * @param cancelAfter The limit on the numbers of returns.
	 */
	public void setCancelAfter(String cancelAfter) {
		LOG.trace(new StringBuilder("Method [setCancelAfter,").append(cancelAfter).append("]").toString()); //$NON-NLS-1$
		this.cancelAfter = DICOMUtility.getCancelAfter(cancelAfter);
	}
	
	/**
	 * Gets the maximum number of returns from a query.
	 * @return The maximum number of returns.
	 */
	public int getCancelAfter() {
		LOG.trace("Method [getCancelAfter]"); //$NON-NLS-1$
		return cancelAfter;
	}

	/**
	 * Gets priority requested for this operation.
	 * 
	 * @return The priority requested for this operation. The default value of the priority is MEDIUM.
	 */
	public int getOperationPriority() {
		LOG.trace("Method [getOperationPriority]"); //$NON-NLS-1$
		return operationPriority;
	}

	/**
	 * Sets the priority to be requested to other AE for this operation.
	 * 
	 * @param operationPriority Priority can be HIGH or LOW or MEDIUM.
	 */
	public void setOperationPriority(String operationPriority) 
	{
		LOG.trace(new StringBuilder("Method [setOperationPriority,").append(operationPriority).append("]").toString()); //$NON-NLS-1$
		this.operationPriority = DICOMUtility.getOperationPriority(operationPriority);
	}	
	
	/**
	 * This method gets move destination AE title.
	 * 
	 * @return move destination AE title
	 */
	public String getMoveDestination() {
		LOG.trace("Method [getMoveDestination]"); //$NON-NLS-1$
		return moveDestination;
	}

	/**
	 * This method sets the move destination AE title.
	 * To perform C-MOVE operation you would call sendQueryRetrieveToRemoteApplicationEntity() method.
	 * 
	 * @param moveDestination Move destination title
	 */
	public void setMoveDestination(String moveDestination) 
	{
		LOG.trace(new StringBuilder("Method [setMoveDestination,").append(moveDestination).append("]").toString()); //$NON-NLS-1$
		this.moveDestination = moveDestination;
	}

	/**
	 * Gets the host name of application entity at the other end.
	 * 
	 * @return The host name of application entity at the other end.
	 */
	public String getHostName() {
		LOG.trace("Method [getHostName]"); //$NON-NLS-1$
		return remoteConnection.getHostname();
	}

	/**
	 * Sets the host name of the application entity at the other end.
	 * 
	 * @param hostName The host name of the application entity at the other end.
	 */
	public void setHostName(String hostName) 
	{
		LOG.trace(new StringBuilder("Method [setHostName,").append(hostName).append("]").toString()); //$NON-NLS-1$
		this.remoteConnection.setHostname(hostName);
	}    

	/**
	 * Gets the port number of the application entity at the other end.
	 * 
	 * @return The port number of application entity at the other end.
	 */
	public int getPort() {
		LOG.trace("Method [getPort]"); //$NON-NLS-1$
		return remoteConnection.getPort();
	}

	/**
	 * Sets the port number of the application entity at the other end.
	 * 
	 * @param port The port number of the application entity at the other end.
	 */
	public void setPort(int port) 
	{
		LOG.trace(new StringBuilder("Method [setPort,").append(port).append("]").toString()); //$NON-NLS-1$
		this.remoteConnection.setPort(port);
	}    
	
	/**
	 * Gets the application entity title.
	 * 
	 * @return applicationEntityTitle The application entity title.
	 */
	public String getApplicationEntityTitle() {
		LOG.trace("Method [getApplicationEntityTitle]"); //$NON-NLS-1$
		return applicationEntity.getAETitle();
	}

	/**
	 * Sets the application entity title.
	 * 
	 * @param applicationEntityTitle The application entity title.
	 */
	public void setApplicationEntityTitle(String applicationEntityTitle) 
	{
		LOG.trace(new StringBuilder("Method [setApplicationEntityTitle,").append(applicationEntityTitle).append("]").toString()); //$NON-NLS-1$
		this.applicationEntity.setAETitle(applicationEntityTitle);
	}    
	
	/**
	 * Gets the remote application entity title.
	 * 
	 * @return the remote application entity title.
	 */
	public String getRemoteApplicationEntityTitle() {
		LOG.trace("Method [getRemoteApplicationEntityTitle]"); //$NON-NLS-1$
		return remoteApplicationEntity.getAETitle();
	}

	/**
	 * Sets the remote application entity title.
	 * 
	 * @param remoteApplicationEntityTitle  The remote application entity title.
	 */
	public void setRemoteApplicationEntityTitle(String remoteApplicationEntityTitle) 
	{
		LOG.trace(new StringBuilder("Method [setRemoteApplicationEntityTitle,").append(remoteApplicationEntityTitle).append("]").toString()); //$NON-NLS-1$
		this.remoteApplicationEntity.setAETitle(remoteApplicationEntityTitle);
	}
	
	/**
	 * Gets the connection timeout when interacting with a remote application entity.
	 * 
	 * @return the connection timeout value.
	 */
	public int getConnectionTimeout() {
		LOG.trace("Method [getConnectionTimeout]"); //$NON-NLS-1$
		return connection.getConnectTimeout();
	}

	/**
	 * Sets the connection timeout when interacting with a remote application entity.
	 * 
	 * @param connectionTimeout  The connection timeout value.
	 */
	public void setConnectionTimeout(int connectionTimeout) 
	{
		LOG.trace(new StringBuilder("Method [setConnectionTimeout,").append(connectionTimeout).append("]").toString()); //$NON-NLS-1$
		this.connection.setConnectTimeout(connectionTimeout);
	}    

	/**
	 * @param packPDV the packPDV to set. If false, PDVs of a command message are not packed into the same PDU.
	 */
	public void setPackPDV(boolean packPDV) {
		LOG.trace(new StringBuilder("Method [setPackPDV,").append(packPDV).append("]").toString()); //$NON-NLS-1$
		this.applicationEntity.setPackPDV(packPDV);
	}    

	/**
	 * @return the packPDV
	 */
	public boolean getPackPDV() {
		LOG.trace("Method [getPackPDV]"); //$NON-NLS-1$
		return this.applicationEntity.isPackPDV();
	}
	
	/**
	 * @param tcpNoDelay the tcpNoDelay to set
	 */
	public void setTcpNoDelay(boolean tcpNoDelay) {
		LOG.trace(new StringBuilder("Method [setTcpNoDelay,").append(tcpNoDelay).append("]").toString()); //$NON-NLS-1$
		this.connection.setTcpNoDelay(tcpNoDelay);
	}	
	
	/**
	 * @return the tcpNoDelay
	 */
	public boolean getTcpNoDelay() {
		LOG.trace("Method [getTcpNoDelay]"); //$NON-NLS-1$
		return this.connection.isTcpNoDelay();
	}	
	
	/**
	 * Gets Query/Retrieve level.
	 * 
	 * @return The Query/Retrieve level.
	 */
	public QueryRetrieveLevel getQueryLevel()
	{		
		LOG.trace("Method [getQueryLevel]"); //$NON-NLS-1$
		return this.queryLevel;
	}

	/**
	 * Sets Query/Retrieve level.
	 * 
	 * @param queryLevel The Query/Retrieve level.
	 * @throws Exception 
	 */
	public void setQueryLevel(String queryLevel) throws Exception {
		LOG.trace(new StringBuilder("Entering [setQueryLevel,").append(queryLevel).append("]").toString()); //$NON-NLS-1$

		// The level is resolved against the current root, so setQueryRoot must be called before
		// this. Changing the root afterwards does not re-resolve the level.
		this.queryLevel = DICOMUtility.getQueryRetrieveLevel(queryLevel, this.queryRoot);
		
		String code = this.queryLevel.getCode();
		// The level code is also written into the query keys as the Query/Retrieve Level element,
		// so the C-FIND and the move keys carry it.
		this.keys.putString(Tag.QueryRetrieveLevel, VR.CS, code);
	
		LOG.trace("Exiting [setQueryLevel]"); //$NON-NLS-1$
	}
	
	/**
	 * Gets Query/Retrieve root.
	 * 
	 * @return The Query/Retrieve root.
	 */
	public String getQueryRoot()
	{		
		LOG.trace("Method [getQueryRoot]"); //$NON-NLS-1$
		return this.queryRoot;
	}

	/**
	 * Sets Query/Retrieve root.
	 * 
	 * @param queryRoot The Query/Retrieve root.
	 * @throws Exception 
	 */
	public void setQueryRoot(String queryRoot) throws Exception {
		LOG.trace(new StringBuilder("Entering [setQueryRoot,").append(queryRoot).append("]").toString()); //$NON-NLS-1$

		this.queryRoot = queryRoot;
	}
	

	/**
	 * Gets the Maximum Number of Operations Invoked. The number of operations the AE can invoke asynchronously in an association.
	 * @return The Maximum Number of Operations Invoked.
	 */
	public final int getMaxOperationsInvoked() 
	{
		LOG.trace("Method [getMaxOperationsInvoked]"); //$NON-NLS-1$
		return this.applicationEntity.getMaxOpsInvoked();
	}

	/**
	 * Sets the Maximum Number of Operations Invoked. The number of operations the AE can invoke asynchronously in an association.
	 * @param maxInvoked The Maximum Number of Operations Invoked.
	 */
	public final void setMaxOperationsInvoked(int maxInvoked) 
	{
		LOG.trace(new StringBuilder("Method [setMaxOperationsInvoked,").append(maxInvoked).append("]").toString()); //$NON-NLS-1$
		this.applicationEntity.setMaxOpsInvoked(maxInvoked);
	}

	/**
	 * Gets the Maximum Number of Operations Performed.
	 * @return The maximum number of operations the AE can perform asynchronously in an association.
	 */
	public final int getMaxOperationsPerformed() 
	{
		LOG.trace("Method [getMaxOperationsInvoked]");		 //$NON-NLS-1$
		return this.applicationEntity.getMaxOpsPerformed();
	}
	
	/**
	 * Sets the Maximum Number of Operations Performed.
	 * @param maxPerformed The maximum number of operations the AE can perform asynchronously in an association.
	 */
	public final void setMaxOperationsPerformed(int maxPerformed) 
	{
		LOG.trace(new StringBuilder("Method [setMaxOperationsPerformed,").append(maxPerformed).append("]").toString()); //$NON-NLS-1$
		this.applicationEntity.setMaxOpsPerformed(maxPerformed);
	}

	/**
	 * This method sets the Implicit VR LE flag. If you want applicationEntity to accept only 
	 * TS UID 1.2.840.10008.1.2 then you would set this flag as true.
	 * 
	 * @param ivrle Set the flag implicit VR LE based on this parameter
	 */
	public void setImplicitVRLittleEndian(boolean ivrle) 
	{
		LOG.trace(new StringBuilder("Method [setImplicitVRLittleEndian,").append(ivrle).append("]").toString()); //$NON-NLS-1$
		this.ivrle = ivrle;
	}

	/**
	 * This method returns a flag which determines Implicit VR LE transfer syntax.
	 * 
	 * @return The current state of the  flag implicit VR LE.
	 */
	public boolean getImplicitVRLittleEndian() {
		LOG.trace("Method [getImplicitVRLittleEndian]"); //$NON-NLS-1$
		return ivrle;
	}

	/**
	 * Adds a DICOM query key (with integer path) and value.
	 * 
	 * @param tagPath  The DICOM query key's tag path. It may be an integer
	 * array or a sequence.
	 * @param value  The value associated with the given tag.
	 */
	public void addKey(int[] tagPath, String value) 
	{
		StringBuffer stringBuffer = new StringBuffer();  
		for (int index = 0; index < tagPath.length; index++) {
		    if (index > 0) stringBuffer.append(" ");
		    stringBuffer.append(tagPath[index]);
		}      
		String path = stringBuffer.toString();
		LOG.trace(new StringBuilder("Method [addKey,").append(path).append(",").append(value).append("]").toString()); //$NON-NLS-1$ 

		// A null VR lets the object choose the VR for the tag path. Calling this again with the
		// same path replaces the earlier value.
		this.keys.putString(tagPath, null, value);
	}
	
	public void addReturnKey(int[] tagPath) 
	{
		LOG.trace("Method [addKey]");

		// An empty value marks the tag as a return key. The remote is asked to fill it in rather
		// than match on it.
		this.keys.putNull(tagPath, null);		
	}
	
	/**
	 * Requires setQueryLevel to have been called first, or queryLevel is null here. Tags that are
	 * already present are overwritten with an empty value, which clears any matching value set
	 * with addKey.
	 */
	public void addDefaultReturnKeys() 
	{
		LOG.trace("Method [addDefaultKeys]");

		int[] defaultKeys = queryLevel.getDefaultKeys();
		for (int tag : defaultKeys) {
			this.keys.putNull(tag, null);
		}
	}
	
	private TransferCapability createMoveTransferContext(String cuid, String[] ts) {
		LOG.trace("Entering [createMoveTransferContext]"); //$NON-NLS-1$
		
		ExtRetrieveTransferCapability extendedTransferCapability = new ExtRetrieveTransferCapability(cuid, ts, "SCU"); //$NON-NLS-1$
        // Relational retrieval is turned off and the raw extended info is set to null, so no
        // extended negotiation data is sent for this SOP class.
        extendedTransferCapability.setExtInfoBoolean(ExtRetrieveTransferCapability.RELATIONAL_RETRIEVAL, false);
        extendedTransferCapability.setExtInfo(null);
        
        LOG.trace("Exiting [createMoveTransferContext]"); //$NON-NLS-1$
        return extendedTransferCapability;
	}

	private TransferCapability createFindTransferContext(String cuid, String[] ts) {
		LOG.trace("Entering [createFindTransferContext]"); //$NON-NLS-1$

		ExtQueryTransferCapability extendedTransferCapability = new ExtQueryTransferCapability(cuid, ts, "SCU"); //$NON-NLS-1$
        // Relational queries, date-time matching and fuzzy name matching are all declined. The raw
        // extended info is then cleared, so no extended negotiation bytes are sent.
        extendedTransferCapability.setExtInfoBoolean(ExtQueryTransferCapability.RELATIONAL_QUERIES, false);
        extendedTransferCapability.setExtInfoBoolean(ExtQueryTransferCapability.DATE_TIME_MATCHING, false);
        extendedTransferCapability.setExtInfoBoolean(ExtQueryTransferCapability.FUZZY_SEMANTIC_PN_MATCHING, false);
        extendedTransferCapability.setExtInfo(null);
        
        LOG.trace("Exiting [createFindTransferContext]"); //$NON-NLS-1$
		return extendedTransferCapability;
	}

    /**
     * Builds the capabilities offered at association time: all find SOP classes first, then move
     * SOP classes only when a destination is set. Each one offers either Implicit VR LE alone, or
     * Explicit then Implicit VR LE. The array is sized exactly, so both loops must fill it
     * completely.
     */
    private void configureTransferCapability(boolean ivrle) {
    	LOG.trace("Entering [configureTransferCapability]"); //$NON-NLS-1$

    	String[] findClassUids = queryLevel.getFindClassUids();
		String[] moveClassUids = (moveDestination != null) ? queryLevel.getMoveClassUids() :	new String[0];
    	
		TransferCapability[] transferCapabilityList = new TransferCapability[findClassUids.length + moveClassUids.length];

		int nextIndexPosition = 0;
		for (String currentClassUid : findClassUids) {
			transferCapabilityList[nextIndexPosition++] = createFindTransferContext(currentClassUid, (ivrle ? IVRLE_TS : NATIVE_LE_TS));
		}

		for (String currentClassUid : moveClassUids) {
			transferCapabilityList[nextIndexPosition++] = createMoveTransferContext(currentClassUid, (ivrle ? IVRLE_TS : NATIVE_LE_TS));
		}

		this.applicationEntity.setTransferCapability(transferCapabilityList);
		
        
        LOG.trace("Exiting [configureTransferCapability]"); //$NON-NLS-1$
    }
    
    /**
     * Every DIMSE response passed to this handler is treated as a C-MOVE response. It is only
     * handed to cmove.
     */
    private final DimseRSPHandler responseHandler = new DimseRSPHandler() {

        /**
         * The onDimseRSP message is the callback method specified by the requester of an operation.
         * 
         * @param association  Association that commandObject and dataSet was sent over
         * @param commandObject  The command itself
         * @param dataSet  Any optional data. 
         */
        public void onDimseRSP(Association association, DicomObject commandObject,
        		DicomObject dataSet) 
    	{
    		LOG.trace("Entering [onDimseRSP]"); //$NON-NLS-1$
    		onMoveRSP(association, commandObject, dataSet);
    		LOG.trace("Exiting [onDimseRSP]"); //$NON-NLS-1$
    	}
    };

	/**
	 * Only the final (non-pending) response is recorded. Pending responses are ignored, so the
	 * sub-operation counters show the final totals rather than running progress. The method writes
	 * into queryRetrieveResults, so resetMoveCounters must have run first or a null field is
	 * dereferenced.
	 */
	protected void onMoveRSP(Association association, DicomObject commandObject, DicomObject dataSet) 
	{
		LOG.info(new StringBuilder("Received C-MOVE response [").append(association.getCallingAET())
		        .append(",").append(association.getCalledAET()).append("]").toString()); //$NON-NLS-1$
		if (!CommandUtils.isPending(commandObject)) 
		{
			// This is not a pending message, so is probably the last response message.
			String errorComment = commandObject.getString(Tag.ErrorComment);
			queryRetrieveResults.setErrorComment(errorComment);
			
			int status = commandObject.getInt(Tag.Status);
			queryRetrieveResults.setStatus(status);
			
			int errorID = commandObject.getInt(Tag.ErrorID);
			queryRetrieveResults.setErrorID(errorID);
			
			int warnings = commandObject.getInt(Tag.NumberOfWarningSuboperations);
			queryRetrieveResults.setWarnings(warnings);

			int failed = commandObject.getInt(Tag.NumberOfFailedSuboperations);
			queryRetrieveResults.setFailed(failed);
			
			int completed = commandObject.getInt(Tag.NumberOfCompletedSuboperations);
			queryRetrieveResults.setCompleted(completed);
		}
		LOG.trace("Exiting [onMoveRSP]"); //$NON-NLS-1$
	}

	private void resetMoveCounters() {
		LOG.trace("Method [resetMoveCounters]"); //$NON-NLS-1$
		queryRetrieveResults = new QueryRetrieveResults();
	}

	/**
	 * Sends one C-MOVE per find result, up to cancelAfter of them, over the already open
	 * association. Each move is synchronous: it waits for the final response before sending the
	 * next. Each result's outcome is stored as a MoveResults XML fragment keyed by the result
	 * object.
	 */
	public void moveQueryResultsToDestination(
			List<DicomObject> findResults, ActivityLogWriter activityLog)
			throws Exception {
		LOG.trace("Entering [moveQueryResultsToDestination]"); //$NON-NLS-1$

		String[] moveClassUids = queryLevel.getMoveClassUids();
		// selectTransferCapability throws rather than returning null, so the null check that
		// follows is only a guard in case that behaviour changes.
		TransferCapability transferCapability = selectTransferCapability(moveClassUids);
		
		if (transferCapability == null) {
			LOG.trace("Throwing [NoPresentationContextException]"); //$NON-NLS-1$
			
			throw new NoPresentationContextException(
					UIDDictionary.getDictionary().prompt(
							ResourceUtility.presentationContextNotSupported
									+ " [" + moveClassUids[0])
							+ "," + remoteApplicationEntity.getAETitle() + "]"); //$NON-NLS-1$
		}
    	
		moveResults.clear();

		String cuid = transferCapability.getSopClass();
		// Example: with 150 find results and the default cancelAfter of 99, only the first 99 are
		// moved and the activity log shows indices 1 to 99 of 99.
		int totalLength = Math.min(findResults.size(), cancelAfter);
		String tsuid = selectTransferSyntax(transferCapability);
		for (int index = 0; index < totalLength; index++) {
			String applicationEntityTitle = applicationEntity.getAETitle();
			// Only the identifying keys in MOVE_KEYS (level, patient, study, series, instance) are
			// sent. Return keys from the find response are left out of the move identifier.
			DicomObject keys = findResults.get(index).subSet(MOVE_KEYS);
			String remoteApplicationEntityTitle = remoteApplicationEntity.getAETitle();
			int displayIndex = index + 1; // displayed indices are 1-based
			// A fresh results holder is created for each move. The response handler writes into
			// whatever object the field holds, so resetting it after cmove could lose or mix up
			// counts.
			resetMoveCounters();
			activityLog.onMoveStart(applicationEntityTitle,
					remoteApplicationEntityTitle,
					moveDestination, displayIndex, totalLength);
			LOG.info("Send C-MOVE request using {}:\n{}", //$NON-NLS-1$
					UIDDictionary.getDictionary().prompt(cuid), keys);
			association.cmove(cuid, operationPriority, keys, tsuid, moveDestination, responseHandler);
			// This blocks until every outstanding response has arrived, so queryRetrieveResults
			// holds the final counts when it is read below.
			association.waitForDimseRSP();
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("<MoveResults>");
			stringBuilder.append("<Completed>" + queryRetrieveResults.getCompleted() + "</Completed>");
			stringBuilder.append("<Failed>" + queryRetrieveResults.getFailed() + "</Failed>");
			stringBuilder.append("<Warnings>" + queryRetrieveResults.getWarnings() + "</Warnings>");
			stringBuilder.append("<Status>" + queryRetrieveResults.getStatus() + "</Status>");
			stringBuilder.append("<ErrorID>" + queryRetrieveResults.getErrorID() + "</ErrorID>");
			// String.valueOf turns a missing comment into the text "null". That text is then
			// escaped so the fragment stays well-formed XML.
			stringBuilder.append("<ErrorComment>" + escapeXmlText(String.valueOf(queryRetrieveResults.getErrorComment())) + "</ErrorComment>");
			stringBuilder.append("</MoveResults>");
			
			// Any non-zero final status, including warning statuses, is reported to the activity
			// log as a failure.
			boolean somethingFlunked = queryRetrieveResults.getStatus() != CommandUtils.SUCCESS;
			activityLog.onMoveEnd(applicationEntityTitle,
					remoteApplicationEntityTitle, 
					moveDestination, displayIndex,
					totalLength, somethingFlunked);
			
			String results = stringBuilder.toString();
			DicomObject currentObject = findResults.get(index);
			moveResults.put(currentObject, results);
		}
		
		LOG.trace("Exiting [moveQueryResultsToDestination]"); //$NON-NLS-1$
	}

	private static String escapeXmlText(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '&': escaped.append("&amp;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&apos;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

    /**
     * The move of query results is processed against multiple endpoints, this method
     * selects the first valid transfer capability.
     * 
     * @param cuids  The possible capability values
     * @return The selected transfer capability
     * @throws NoPresentationContextException
     */
    private TransferCapability selectTransferCapability(String[] cuids) 
		throws NoPresentationContextException 
	{
		LOG.trace("Entering [selectTransferCapability]"); //$NON-NLS-1$

        for (int index = 0; index < cuids.length; index++) {
        	TransferCapability transferCapability = association.getTransferCapabilityAsSCU(cuids[index]);
            if (transferCapability != null) {
            	LOG.info(new StringBuilder("Selected transfer capability [").append(transferCapability.toString()).append("]").toString()); //$NON-NLS-1$
                return transferCapability;
            }
        }

        LOG.trace("Throwing [selectTransferCapability]"); //$NON-NLS-1$
        
        throw new NoPresentationContextException(
        		UIDDictionary.getDictionary().prompt(ResourceUtility.transferSyntaxNotAvailable + " [" + cuids[0]) + "," + remoteApplicationEntity.getAETitle() + "]"); //$NON-NLS-1$
    }

	/**
	 * Prefers Deflated Explicit VR LE when the capability lists it. Otherwise it takes the first
	 * syntax listed. The capabilities built in this class never offer deflated syntax, so in
	 * practice the first listed syntax is used.
	 */
	private String selectTransferSyntax(TransferCapability transferCapability) 
	{
		LOG.trace("Entering [selectTransferSyntax]"); //$NON-NLS-1$

		String[] tcuids = transferCapability.getTransferSyntax();
        if (Arrays.asList(tcuids).indexOf(UID.DeflatedExplicitVRLittleEndian) != -1) {
        	LOG.info(new StringBuilder("Selected default transfer syntax [").append(UIDDictionary.getDictionary().prompt(UID.DeflatedExplicitVRLittleEndian)).append("]").toString()); //$NON-NLS-1$
            return UID.DeflatedExplicitVRLittleEndian;
        }
      	LOG.info(new StringBuilder("Selected transfer syntax [").append(UIDDictionary.getDictionary().prompt(tcuids[0])).append("]").toString()); //$NON-NLS-1$
    	return tcuids[0];
	}


	/**
	 * Drains each response stream in full and collects only the datasets of pending responses. The
	 * final status response carries no match and is skipped, but it still advances resultIndex.
	 * cancelAfter limits how many response streams are read, not how many datasets are returned.
	 */
	private List<DicomObject> processResponses(List<DimseRSP> responseList) throws Exception {
		LOG.trace("Entering [processResponses]");
		List<DicomObject> result = new ArrayList<DicomObject>();		
	
		int requestIndex;		
		int totalLength = 0;

		LOG.info(new StringBuilder("Processing responses [").append(responseList.size()).append("]").toString());
		totalLength = Math.min(responseList.size(), cancelAfter);
		for (requestIndex = 0; requestIndex < totalLength; requestIndex++)
		{
			DimseRSP response = responseList.get(requestIndex);
			int resultIndex = 0;
			while(response.next())
			{
				DicomObject command = response.getCommand();
				if (CommandUtils.isPending(command)) 
				{
					DicomObject dataObject = response.getDataset();
					result.add(dataObject);
					LOG.info("Query response #{} for query request #{}/{}:\n{}", 
							new Object[]{ Integer.valueOf(resultIndex+1), Integer.valueOf(requestIndex+1), Integer.valueOf(totalLength), dataObject });
				}
				resultIndex++;
			}
		}
	
		LOG.trace("Exiting [processResponses]");
		
		return result;
	}

	private List<DicomObject> getQueryResultsFromRemoteApplication() throws Exception 
	{
		LOG.trace("Entering [getQueryResultsFromRemoteApplication]");

		DimseRSP findResponse;	
	
		String[] cuids = queryLevel.getFindClassUids();
		TransferCapability transferCapability = selectTransferCapability(cuids);
		
		String cuid = transferCapability.getSopClass();
		
		String tsuid = selectTransferSyntax(transferCapability);		
	
		List<DimseRSP> responseList = new ArrayList<DimseRSP>();
	
		// Runs before the request is sent, so a misconfigured set of unique keys fails without any
		// network traffic.
		queryLevel.checkUniqueKeysAreConfigured(keys, cuid); // this will throw Exception if unique keys not configured correctly

		LOG.info("Send query request using {}:\n{}", 
				UIDDictionary.getDictionary().prompt(cuid), keys); 
		// cancelAfter is passed to the C-FIND as well, so the remote side is asked to stop after
		// that many matches.
		findResponse = association.cfind(cuid, operationPriority, keys,	tsuid, cancelAfter);
		
		responseList.add(findResponse);
	
		LOG.trace(new StringBuilder("Processing responses messages from the query [").append(responseList.size()).append("]").toString());	
		return processResponses(responseList);
	}

	
	/**
	 * Serialises one dataset to XML. It keeps the text from <DICOM> up to, but not including,
	 * </DICOM>, appends the move fragment, then closes the tag again. This drops any prolog before
	 * <DICOM>. If either tag is missing, indexOf returns -1 and substring throws.
	 */
	private String convertResultsToXML(DicomObject currentObject, String currentMoveResults) throws Exception
	{
		LOG.trace("Entering [convertResultsToXML]"); 
		LOG.info("Converting DICOM object to XML {}", currentObject); 
		
		if (currentMoveResults == null)
		{
			currentMoveResults = "";
		}
    	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    	
    	// converting DICOM object to XML document
    	SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
    	TransformerHandler handler = factory.newTransformerHandler();
    	handler.setResult(new StreamResult(outputStream));
    	MessageWriter writer = new MessageWriter(handler, null);
    	writer.write(currentObject);
    	byte[] resultsContents = outputStream.toByteArray();
    	// The bytes are decoded as UTF-8. The transformer is expected to use its usual UTF-8
    	// output encoding.
    	String results = new String(resultsContents, DICOMUtility.UTF8_ENCODING);
    	
    	String startingTag = "<DICOM>";
    	int position = results.indexOf(startingTag);
    	
    	LOG.info("Converted DICOM object {}", results); 
    	
    	String resultsDocument = results.substring(position);
    	
    	String closingTag = "</DICOM>";
    	position = resultsDocument.indexOf(closingTag);
    	
    	LOG.trace("Exiting [convertResultsToXML]");
    	
    	return resultsDocument.substring(0, position) + currentMoveResults + closingTag;
	}
	
	/**
	 * Runs one full query/retrieve on a fresh association. Order matters: transfer capabilities
	 * are configured before connect, because they are offered during association negotiation. A
	 * C-FIND comes next, then optional C-MOVEs (only when a move destination is set), then XML
	 * assembly. The association is released in the finally block even when the query or a move
	 * throws.
	 */
	public MessageResults sendQueryRetrieveToRemoteApplicationEntity(ActivityLogWriter activityLog) throws Exception 
	{	LOG.trace("Entering [sendQueryToRemoteApplicationEntity]");

		// Must run before connect. It reads queryLevel and moveDestination, so setQueryLevel and
		// setMoveDestination have to be called first. If queryLevel is still null, the
		// queryLevel.getFindClassUids call throws here.
		this.configureTransferCapability(this.ivrle);
		
		String remoteApplicationEntityTitle = this.remoteApplicationEntity.getAETitle();
		
		MessageResults messageResults = new MessageResults();
	
		// Start a new connection for every request.	
		LOG.info(new StringBuilder("Connecting to remote application entity [").append(remoteApplicationEntityTitle).append("]").toString());
		// A new association is opened on every call and stored in the shared field. Concurrent
		// calls on one instance would overwrite each other's association.
		this.association = this.applicationEntity.connect(this.remoteApplicationEntity, this.executor);
		LOG.info(new StringBuilder("Connection established to application entity [").append(remoteApplicationEntityTitle).append("]").toString());
		
		StringBuilder stringBuilder = new StringBuilder();
		
		try {
			List<DicomObject> results = getQueryResultsFromRemoteApplication();
			// Moves run before the XML is built because convertResultsToXML looks up each result's
			// move outcome in moveResults. Without a destination the map stays as last filled,
			// which is empty on an instance that has never moved.
			if(moveDestination != null){
				moveQueryResultsToDestination(results, activityLog);
			}
			
			LOG.info(new StringBuilder("Processing results [").append(results.size()).append("]").toString());
			// Capped again by cancelAfter. processResponses already applies its cap per response,
			// not per dataset, so a single C-FIND response stream can still return more datasets
			// than cancelAfter.
			int totalLength = Math.min(results.size(), this.cancelAfter);
			for (int index = 0; index < totalLength; index++) 
			{
				LOG.info(new StringBuilder("Processing next result [").append(index).append("]").toString());
				DicomObject currentObject = results.get(index);
				// moveResults is keyed by the DicomObject instances taken from this same results
				// list. A lookup therefore only hits for the first cancelAfter results moved, and
				// gets null for the rest.
				String currentMoveResults = moveResults.get(currentObject);
				String resultsDocument = this.convertResultsToXML(currentObject, currentMoveResults);
				stringBuilder.append(resultsDocument);
				LOG.info(new StringBuilder("Result processed [").append(index).append(",").append(resultsDocument).append("]").toString());
			}
	
			String message = "<DICOM:Results xmlns:DICOM=\"" + DICOMUtility.DICOM_NAMESPACE + "\">" 
			               + stringBuilder.toString() + "</DICOM:Results>";

			// The reported count is the capped number of datasets turned into XML, not the number
			// the remote returned.
			messageResults.setResultsCount(totalLength);
			LOG.trace(new StringBuilder("Message results [").append(message).append("]").toString());
			messageResults.setMessageResults(message);
			
			LOG.trace(new StringBuilder("Finished processing results [").append(totalLength).append("]").toString());	
			return messageResults;
		}
		finally {		
			LOG.info(new StringBuilder("Releasing connection [").append(remoteApplicationEntityTitle).append("]").toString());
			// The false argument asks for a normal release rather than waiting or aborting. If
			// connect itself threw, this block is never reached, because the try starts after
			// connect.
			association.release(false);		
			LOG.info(new StringBuilder("Connection released [").append(remoteApplicationEntityTitle).append("]").toString());
		}
	}	
}
