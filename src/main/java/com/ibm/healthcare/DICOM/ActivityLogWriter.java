package com.ibm.healthcare.DICOM;

import com.ibm.broker.activitylog.ActivityLog;
import com.ibm.broker.javacompute.MbJavaComputeNode;
import com.ibm.broker.plugin.MbMessageFlow;
import com.ibm.healthcare.DICOM.resources.ResourceUtility;

import org.dcm4che2.util.StringUtils;

/**
 * Utility class for writing activity log entries for standard DICOM class operations
 */
public class ActivityLogWriter {

	/** 
	 * The copyright.
	 */
	public static final String copyright = 
			"Licensed Material - Property of Northwind " +
			"5724-E11, 5724-E26 " +
			"(c)Copyright Northwind 2012 - All Rights Reserved. " +
			"US Government Users Restricted Rights - Use," +
			"duplication or disclosure restricted by GSA ADP Schedule " +
			"Contract with Northwind.";
	
	/**
	 * Defaults apply only when the compute node constructor fails part way through: whatever was
	 * read before the exception is kept, and the rest stays empty or INPUT.
	 */
	private String messageFlowName = "";
	private ActivityLog.NODETYPE nodeType = ActivityLog.NODETYPE.INPUT;
	private String nodeName = "";

	/**
	 * DICOM activity log utility constructor
	 * @param messageFlowName the message flow name  
	 * @param nodeType the node type for the activity log entry 
	 * @param nodeName the node name for the activity log entry 
	 */
	public ActivityLogWriter(String messageFlowName, ActivityLog.NODETYPE nodeType, String nodeName) {
		// The values are stored as given, and null names are not replaced by the empty defaults.
		this.messageFlowName = messageFlowName;
		this.nodeName = nodeName;
		this.nodeType = nodeType;
	}

	/**
	 * DICOM activity log utility constructor
	 * @param computeNode the compute node  
	 * @param nodeType the node type for the activity log entry 
	 */
	public ActivityLogWriter(MbJavaComputeNode computeNode, ActivityLog.NODETYPE nodeType) {

		// One try covers all three lookups, so a failure in getName leaves nodeType at INPUT even
		// if the caller passed another type.
		try {
			nodeName = computeNode.getName();
			this.nodeType = nodeType;
			MbMessageFlow messageFlow = computeNode.getMessageFlow();
			messageFlowName = messageFlow.getName();
		}
		catch(Exception exception) {
			// Construction never fails. A broken node lookup only yields log entries with empty
			// flow or node names.
			exception.printStackTrace();
		}
	}
  	
	/**
	 * Every public event ends up here. Any exception from the activity log is printed and dropped,
	 * so logging can never interrupt the DICOM operation that called it.
	 */
	private void writeActivityLogEntry(long messageId, String messageText, String iuid) {
		
		try {
			// The message text is passed as the single insert of the numbered message. The writer
			// instance itself is given as the source object.
			ActivityLog activityLog = ActivityLog.writeTraceEvent(this, messageId, new String[] {messageText});
			activityLog.messageFlow(messageFlowName);
			activityLog.node(nodeName);
			activityLog.nodetype(nodeType);
			// Query/retrieve, move and reply storage commit events pass null here, so their
			// entries carry no file name.
			if(iuid != null) {
				activityLog.fileName(iuid);
			}
			// The entry is only emitted once end is called, so every attribute has to be set
			// before this line.
			activityLog.end();
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	private void writeActivityLogEntry(String messageText, String iuid) {
		// Informational entries use this message number; the warning and error variants below
		// differ only in their number.
		writeActivityLogEntry(0x40002F24L, messageText, iuid);
	}

	private void writeActivityLogWarningEntry(String messageText, String iuid) {
		// Only onReplyStorageCommitFailed uses the warning level, while every other failure goes
		// to the error entry.
		writeActivityLogEntry(0x80002F25L, messageText, iuid);
	}

	private void writeActivityLogErrorEntry(String messageText, String iuid) {
		writeActivityLogEntry(0xC0002F26L, messageText, iuid);
	}
	
	/**
	 * The start and end entries share one layout, so both carry the same bracketed tuple for easy
	 * matching in the log.
	 */
	private void onReceive(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort, boolean startFlag) {
		String messageText = (startFlag ? ResourceUtility.activityLogReceiveStart : ResourceUtility.activityLogReceiveEnd);
		// For example, titles "LOCAL" and "REMOTE" with "host:104" give "
		// (LOCAL,REMOTE,host:104)". A null argument appears as the text "null".
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + addressAndPort + ")");
		
		writeActivityLogEntry(messageText, iuid);
	}
	
	/**
	 * Write the ActivityLog entry for the receiving of a file start
	 * @param iuid IUID of file  
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onReceiveStart(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){ 
		onReceive(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort, true);
	}

	/**
	 * Write the ActivityLog entry for the receiving of a file end
	 * @param iuid IUID of file  
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onReceiveEnd(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		onReceive(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort, false);
	}
	
	/**
	 * Only the local AE title is appended, because no remote peer is involved when the instance is
	 * put on the queue.
	 */
	private void onReceiveSendToQueue(String iuid, String applicationEntityTitle, boolean startFlag) {
		String messageText = (startFlag ? ResourceUtility.activityLogReceiveSendToQueueStart : ResourceUtility.activityLogReceiveSendToQueueEnd);
		messageText += (" (" + applicationEntityTitle + ")");

		writeActivityLogEntry(messageText, iuid);
	}

	/**
	 * Write the ActivityLog entry for the receiving of a file sent to the queue start
	 * @param iuid IUID of file  
	 * @param applicationEntityTitle local AE title
	 */
	public void onReceiveSendToQueueStart(String iuid, String applicationEntityTitle){
		onReceiveSendToQueue(iuid, applicationEntityTitle, true);
	}

	/**
	 * Write the ActivityLog entry for the receiving of a file sent to the queue end
	 * @param iuid IUID of file  
	 * @param applicationEntityTitle local AE title
	 */
	public void onReceiveSendToQueueEnd(String iuid, String applicationEntityTitle){
		onReceiveSendToQueue(iuid, applicationEntityTitle, false);
	}
	
	/**
	 * Write the ActivityLog entry for the receiving of a file sent to the queue failed
	 * @param iuid IUID of file  
	 * @param applicationEntityTitle local AE title
	 */
	public void onReceiveSendToQueueFailed(String iuid, String applicationEntityTitle){
		// Failure is logged at error level, while the start and end entries are informational.
		String messageText = ResourceUtility.activityLogReceiveSendToQueueFailed;
		messageText += (" (" + applicationEntityTitle + ")");
		
		writeActivityLogErrorEntry(messageText, iuid);
	}
	
	/**
	 * This uses the same tuple order as onReceive: local title, remote title, then address.
	 */
	private void onSend(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort, boolean startFlag) {
		String messageText = (startFlag ? ResourceUtility.activityLogSendStart : ResourceUtility.activityLogSendEnd);
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + addressAndPort + ")");
		
		writeActivityLogEntry(messageText, iuid);
	}

	/**
	 * Write the ActivityLog entry for the sending of a file start
	 * @param iuid IUID of file  
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onSendStart(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		onSend(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort, true);
	}
	
	/**
	 * Write the ActivityLog entry for the sending of a file end
	 * @param iuid IUID of file  
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onSendEnd(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		onSend(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort, false);
	}

	/**
	 * Write the ActivityLog entry for the failing to send a file
	 * @param iuid IUID of file  
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onSendFailed(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		// The tuple matches onSend, so the failure can be matched to its start entry.
		String messageText = ResourceUtility.activityLogSendFailed;
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + addressAndPort + ")");
		
		writeActivityLogErrorEntry(messageText, iuid);
	}
	
	/**
	 * Query/retrieve is not tied to a single instance, so no IUID is passed.
	 */
	private void onQueryRetrieve(String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort, boolean startFlag) {
		String messageText = (startFlag ? ResourceUtility.activityLogQueryRetrieveStart : ResourceUtility.activityLogQueryRetrieveEnd);
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + addressAndPort + ")");
		
		writeActivityLogEntry(messageText, null);
	}

	/**
	 * Write the ActivityLog entry for the sending of a query/retrieve start
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onQueryRetrieveStart(String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		onQueryRetrieve(applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort, true);
	}
	
	/**
	 * Write the ActivityLog entry for the sending of a query/retrieve end
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onQueryRetrieveEnd(String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		onQueryRetrieve(applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort, false);
	}
	
	/**
	 * Write the ActivityLog entry for the sending of a query/retrieve failed
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onQueryRetrieveFailed(String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		// This is logged at error level with the same tuple as the start and end entries.
		String messageText = ResourceUtility.activityLogQueryRetrieveFailed;
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + addressAndPort + ")");
		

		writeActivityLogErrorEntry(messageText, null);
	}
	
	/**
	 * Write the ActivityLog entry for the sending of a move start
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param moveDestination the move destination
	 * @param index index of the current file during the move
	 * @param totalLength the total length of the move
	 */
	public void onMoveStart(String applicationEntityTitle, String remoteApplicationEntityTitle, String moveDestination, int index, int totalLength){
		// The index and total are appended as plain decimals, for example ",3,10", to show
		// progress through the move.
		String messageText = ResourceUtility.activityLogMoveStart;
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + moveDestination + "," + index + "," + totalLength + ")");

		writeActivityLogEntry(messageText, null);
	}
	
	/**
	 * Write the ActivityLog entry for the sending of a move end
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param moveDestination the move destination
	 * @param index index of the current file during the move
	 * @param totalLength the total length of the move
	 * @param somethingFlunked condition indicating operation failed
	 */
	public void onMoveEnd(String applicationEntityTitle, String remoteApplicationEntityTitle, String moveDestination, int index, int totalLength, boolean somethingFlunked){
		// A move end with failures is still written as an informational entry. Only the message
		// text differs.
		String messageText = (somethingFlunked ? ResourceUtility.activityLogMoveEndFlunked : ResourceUtility.activityLogMoveEnd);
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + moveDestination + "," + index + "," + totalLength + ")");

		writeActivityLogEntry(messageText, null);
	}
	
	/**
	 * This carries the IUID, unlike the reply storage commit, which has no single instance.
	 */
	private void onSendStorageCommit(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort, boolean startFlag) {
		String messageText = (startFlag ? ResourceUtility.activityLogSendStorageCommitStart : ResourceUtility.activityLogSendStorageCommitEnd);
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + addressAndPort + ")");
		
		writeActivityLogEntry(messageText, iuid);
	}

	/**
	 * Write the ActivityLog entry for the sending of a storage commit start
	 * @param iuid the file IUID
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onSendStorageCommitStart(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		onSendStorageCommit(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort, true);
	}

	/**
	 * Write the ActivityLog entry for the sending of a storage commit end
	 * @param iuid the file IUID 
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onSendStorageCommitEnd(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		onSendStorageCommit(iuid, applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort, false);
	}

	/**
	 * Write the ActivityLog entry for the failing of a storage commit
	 * @param iuid IUID of file  
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 * @param status the DICOM status code
	 */
	public void onSendStorageCommitFailed(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort, int status){
		String messageText = ResourceUtility.activityLogSendStorageCommitFailed;
		// The closing bracket is left off here because the status is appended next.
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + addressAndPort);
		// The status is rendered as four hex digits with an H suffix, so 0x0110 becomes ",0110H)".
		messageText += ("," + StringUtils.shortToHex(status) + "H)");

		writeActivityLogErrorEntry(messageText, iuid);
	}
	
	/**
	 * Write the ActivityLog entry for the storage commit timed out
	 * @param iuid IUID of file  
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onSendStorageCommitTimedOut(String iuid, String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		// A timeout is logged at error level, the same as an explicit failure status.
		String messageText = ResourceUtility.activityLogSendStorageCommitTimedOut;
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + addressAndPort + ")");

		writeActivityLogErrorEntry(messageText, iuid);
	}
	
	/**
	 * No IUID is passed, so the entry has no file name.
	 */
	private void onReplyStorageCommit(String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort, boolean startFlag) {
		String messageText = (startFlag ? ResourceUtility.activityLogReplyStorageCommitStart : ResourceUtility.activityLogReplyStorageCommitEnd);
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + addressAndPort + ")");
		
		writeActivityLogEntry(messageText, null);
	}

	/**
	 * Write the ActivityLog entry for the sending of a reply storage commit start
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onReplyStorageCommitStart(String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		onReplyStorageCommit(applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort, true);
	}

	/**
	 * Write the ActivityLog entry for the sending of a reply storage commit end
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onReplyStorageCommitEnd(String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		onReplyStorageCommit(applicationEntityTitle, remoteApplicationEntityTitle, addressAndPort, false);
	}

	/**
	 * Write the ActivityLog entry for the failing to send a reply storage commit
	 * @param applicationEntityTitle local AE title
	 * @param remoteApplicationEntityTitle remote AE title
	 * @param addressAndPort port or address and port
	 */
	public void onReplyStorageCommitFailed(String applicationEntityTitle, String remoteApplicationEntityTitle, String addressAndPort){
		// This is the only failure logged as a warning rather than an error.
		String messageText = ResourceUtility.activityLogReplyStorageCommitFailed;
		messageText += (" (" + applicationEntityTitle + "," + remoteApplicationEntityTitle + "," + addressAndPort + ")");
		
		writeActivityLogWarningEntry(messageText, null);
	}
	
	/**
	 * Write the ActivityLog entry for archiving an instance
	 * @param iuid the file IUID 
	 * @param applicationEntityTitle local AE title
	 */
	public void onArchiveInstance(String iuid, String applicationEntityTitle){
		// The message text depends on the node type given at construction, and any type other than
		// INPUT gets the output text.
		String messageText = (nodeType == ActivityLog.NODETYPE.INPUT ? ResourceUtility.activityLogArchiveInputInstance : ResourceUtility.activityLogArchiveOutputInstance);
		messageText += (" (" + applicationEntityTitle + ")");
		
		writeActivityLogEntry(messageText, iuid);
	}
	
	/**
	 * Write the ActivityLog entry for deleting an archived instance
	 * @param iuid the file IUID 
	 * @param applicationEntityTitle local AE title
	 */
	public void onDeleteArchiveInstance(String iuid, String applicationEntityTitle){
		// This makes the same INPUT or output choice as onArchiveInstance.
		String messageText = (nodeType == ActivityLog.NODETYPE.INPUT ? ResourceUtility.activityLogDeleteArchiveInputInstance : ResourceUtility.activityLogDeleteArchiveOutputInstance);
		messageText += (" (" + applicationEntityTitle + ")");
		
		writeActivityLogEntry(messageText, iuid);
	}

	/**
	 * Write the ActivityLog entry for large instance failed
	 * @param iuid the file IUID 
	 * @param applicationEntityTitle local AE title
	 */
	public void onLargeInstanceFailed(String iuid, String applicationEntityTitle){
		// Only the local title is appended and the entry is logged at error level.
		String messageText = ResourceUtility.activityLogLargeInstanceFailed;
		messageText += (" (" + applicationEntityTitle + ")");

		writeActivityLogErrorEntry(messageText, iuid);
	}
	
	/**
	 * Write the ActivityLog entry for process instance failed
	 * @param iuid the file IUID 
	 * @param applicationEntityTitle local AE title
	 */
	public void onProcessInstanceFailed(String iuid, String applicationEntityTitle){
		// This has the same layout as onLargeInstanceFailed but a different message text.
		String messageText = ResourceUtility.activityLogProcessInstanceFailed;
		messageText += (" (" + applicationEntityTitle + ")");

		writeActivityLogErrorEntry(messageText, iuid);
	}

}
