/*
 * Supplies the data of one FileTransfer's file to a dcm4che2 PDV stream in whatever transfer
 * syntax the caller asks for. When the requested syntax matches the one the transfer records for
 * its file, the bytes after the file meta information are copied unchanged. Otherwise the file is
 * parsed and re-encoded through a transcoding handler. The transfer is fixed at construction, and
 * the file is opened afresh on each call.
 */
package com.ibm.healthcare.DICOM;

import java.io.FileInputStream;
import java.io.IOException;

import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.io.TranscoderInputHandler;
import org.dcm4che2.net.DataWriter;
import org.dcm4che2.net.PDVOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessageDataWriter converts DICOM file to a specific Transfer Syntax
 */

public class MessageDataWriter implements DataWriter {

	public final static String copyright = "Licensed Material - Property of Example Corp "
			+ "5724-E11, 5724-E26 (c)Copyright Example Corp. 2012 - "
			+ "All Rights Reserved. US Government Users Restricted Rights - "
			+ "Use,duplication or disclosure restricted by GSA "
			+ "ADP Schedule Contract with Example Corp.";

	private static Logger LOG = LoggerFactory.getLogger(MessageDataWriter.class);
	private FileTransfer transfer;

	// Transcoder input Handler buffer size
	private static int TRANSCODER_BUFFER_SIZE = 1024;

	/**
	 * Construct MessageDataWriter instance for a specific FileTransfer
	 * 
	 * @param transfer
	 *            FileTransfer instance
	 */
	public MessageDataWriter(FileTransfer transfer) {
		this.transfer = transfer;
	}

	/**
	 * Write DICOM file to a given I/O stream, with specific Transfer Syntax.
	 * 
	 * @param outputStream
	 *            I/O stream
	 * @param tsuid
	 *            transfer syntax
	 * @throws IOException
	 */
	public void writeTo(PDVOutputStream outputStream, String tsuid)
			throws IOException {
		LOG.trace("Entering [writeTo]");
		if (tsuid.equals(transfer.getTsuid())) {
			LOG.debug("Transfer instance matched [" + tsuid + "]");
			FileInputStream fileInputStream = new FileInputStream(
					transfer.getFile());
			try {
				// skip may pass over fewer bytes than asked, so the loop subtracts each actual
				// count until the position given by the transfer is reached.
				long skipBytes = transfer.getFileMetaInformationEndPosition();
				while (skipBytes > 0) {
					LOG.debug("Skipping data stream [" + skipBytes + "]");
					skipBytes -= fileInputStream.skip(skipBytes);
				}
				// Only the input file is closed in the finally block below; the caller's PDV
				// stream stays open.
				outputStream.copyFrom(fileInputStream);
			} finally {
				LOG.debug("Closing output stream");
				fileInputStream.close();
				LOG.debug("Output stream closed");
			}
		} else {
			// With a TranscoderInputHandler set, readDicomObject writes each element to the
			// DicomOutputStream in tsuid as it is read. The output stream wraps the caller's PDV
			// stream and is left open.
			DicomInputStream dicomInputStream = new DicomInputStream(transfer.getFile());
			try {
				DicomOutputStream dicomOutputStream = new DicomOutputStream(outputStream);
				dicomOutputStream.setTransferSyntax(tsuid);
				TranscoderInputHandler handler = new TranscoderInputHandler(dicomOutputStream, TRANSCODER_BUFFER_SIZE);
				dicomInputStream.setHandler(handler);
				dicomInputStream.readDicomObject();
			} finally {
				LOG.debug("Closing input stream");
				dicomInputStream.close();
				LOG.debug("Input stream closed");
			}

		}
		LOG.trace("Exiting [writeTo]");
		return;
	}

}
