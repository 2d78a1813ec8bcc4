/*
 * Holds one file's transfer data in mutable fields that start unset: null UIDs and comment, zero
 * position and status, and false for transferred. Callers fill them as the file is read and sent,
 * and only the file is fixed at construction.
 */
package com.ibm.healthcare.DICOM;

import java.io.File;

/**
 * The state of one file transfer: the DICOM file, its SOP class, instance and transfer syntax
 * UIDs, where its data set starts, and the outcome of the C-STORE.
 */
public class FileTransfer {

	public final static String copyright = "Licensed Material - Property of Example Corp "
			+ "5724-E11, 5724-E26 (c)Copyright Example Corp. 2012 - "
			+ "All Rights Reserved. US Government Users Restricted Rights - "
			+ "Use,duplication or disclosure restricted by GSA "
			+ "ADP Schedule Contract with Example Corp.";

	/**
	 * Fixed at construction, while every other field is filled in afterwards.
	 */
	private final File file;

	private String cuid;

	private String iuid;

	private String tsuid;

	/**
	 * Byte offset in the file, 0 until it is set.
	 */
	private long fileMetaInformationEndPosition;

	private int status;

	/**
	 * Starts false and becomes true only through setTransferred.
	 */
	private boolean transferred = false;

	/**
	 * Null unless a failure has set a message.
	 */
	private String errorComment;

	public FileTransfer(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getCuid() {
		return cuid;
	}

	public void setCuid(String cuid) {
		this.cuid = cuid;
	}

	public String getIuid() {
		return iuid;
	}

	public void setIuid(String iuid) {
		this.iuid = iuid;
	}

	public String getTsuid() {
		return tsuid;
	}

	public void setTsuid(String tsuid) {
		this.tsuid = tsuid;
	}

	public long getFileMetaInformationEndPosition() {
		return fileMetaInformationEndPosition;
	}

	public void setFileMetaInformationEndPosition(long fileMetaInformationEndPosition) {
		this.fileMetaInformationEndPosition = fileMetaInformationEndPosition;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isTransferred() {
		return transferred;
	}

	public void setTransferred(boolean transferred) {
		this.transferred = transferred;
	}

	public String getErrorComment() {
		return errorComment;
	}

	public void setErrorComment(String errorComment) {
		this.errorComment = errorComment;
	}
}
