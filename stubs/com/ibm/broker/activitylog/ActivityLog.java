// Stand-in for the message broker's activity log: each entry is one line on standard output.
package com.ibm.broker.activitylog;

public class ActivityLog {

	public enum NODETYPE { INPUT, OUTPUT, REQUEST }

	private final long messageNumber;
	private final String[] inserts;
	private String messageFlow = "";
	private String node = "";
	private NODETYPE nodetype;
	private String fileName = "";

	private ActivityLog(long messageNumber, String[] inserts) {
		this.messageNumber = messageNumber;
		this.inserts = inserts;
	}

	public static ActivityLog writeTraceEvent(Object source, long messageNumber, String[] inserts) {
		return new ActivityLog(messageNumber, inserts);
	}

	public ActivityLog messageFlow(String messageFlow) {
		this.messageFlow = messageFlow;
		return this;
	}

	public ActivityLog node(String node) {
		this.node = node;
		return this;
	}

	public ActivityLog nodetype(NODETYPE nodetype) {
		this.nodetype = nodetype;
		return this;
	}

	public ActivityLog fileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public void end() {
		System.out.println("ActivityLog " + Long.toHexString(messageNumber).toUpperCase() + " " + String.join(" ", inserts)
				+ " [flow=" + messageFlow + ",node=" + node + ",type=" + nodetype + ",file=" + fileName + "]");
	}
}
