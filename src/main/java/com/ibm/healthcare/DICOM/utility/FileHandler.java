package com.ibm.healthcare.DICOM.utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a set of static methods that can
 * be used to read and write files, by default in the
 * character set returned by {@link #getCharset()}.
 */
public final class FileHandler {

	public static final String copyright = 
			"Licensed Material - Property of Example 5724-E11, 5724-E26 " +
					"(c)Copyright Example Corp. 2012 - All Rights Reserved. US Government Users " +
					"Restricted Rights - Use," +
					"duplication or disclosure restricted by GSA ADP Schedule Contract with " +
					"Example Corp.";

	/** Log instance */
	private static Logger LOG = LoggerFactory.getLogger(FileHandler.class);

	/**
	 * Private constructor to prevent this class being instantiated.
	 */
	private FileHandler() {
		// Do not allow this class to be instantiated
	}

	/**
	 * Read all contents of a file.
	 * 
	 * @param fileName The name of the file to be read.
	 * @return A string containing the contents of a file assuming a character set.
	 * @throws IOException
	 */
	public static String readFileContents(String fileName) throws IOException {
		// The assert is checked only when assertions are enabled.
		assert fileName != null;
		Charset charSet = getCharset();
		return readFileContents(fileName, charSet);
	}

	/**
	 * Read all contents of a file.
	 * 
	 * @param fileName The name of the file to be read.
	 * @param charSet The character set of the file.
	 * @return A string containing the contents of a file assuming a character set.
	 * @throws IOException
	 */
	public static String readFileContents(String fileName, Charset charSet) throws IOException {
		File inputFile = new File(fileName);
		FileInputStream fileInputStream = null;
		String characterSetName = charSet.name();
		String contents = null;
		try {
			// The length is taken before the stream is opened. A missing file reads as 0 here, and
			// the FileInputStream constructor then throws FileNotFoundException.
			int inputFileLength = (int) inputFile.length();
			byte[] fileContents = new byte[inputFileLength];
			fileInputStream = new FileInputStream(fileName);
			fileInputStream.read(fileContents, 0, inputFileLength);
			// Decoding uses the given charset. The overloads without a charset pass UTF-8 from
			// getCharset.
			contents = new String(fileContents, characterSetName);
		} finally {
			// The stream is closed even when reading or decoding throws.
			if (fileInputStream != null) {
				fileInputStream.close();
				fileInputStream = null;
			}
		}
		return contents;
	}
	
	/**                                                                                                                                                                              
     * Read the contents of a file as a byte [].                                                                                                                                                                                                   
     * @param fileName The name of the file to read.                                                                                                                                       
     * @return A byte array containing the contents of the file.                                                                                                                             
     * @throws IOException when there are issues with reading a file.                                                                                                                                    
     */
    public static byte[] readFileAsBytes(String fileName) throws IOException {
        File inputFile = new File(fileName);
        FileInputStream fileInputStream = null;
        try {
            // The same rule as readFileContents applies: a missing file gives length 0 here, then
            // FileNotFoundException on open.
            int inputFileLength = (int) inputFile.length();
            byte[] fileContents = new byte[inputFileLength];
            fileInputStream = new FileInputStream(fileName);
            fileInputStream.read(fileContents, 0, inputFileLength);
            return fileContents;
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
                fileInputStream = null;
            }
        }
    }

	/**
	 * Read the contents of a file and return each line of the file as an 
	 * entry of the array.
	 * 
	 * @param fileName the name of the file to be read.
	 * @return a array containing all the lines of the file as separate entries.
	 * @throws IOException
	 */
	public static String[] readFile(String fileName) throws IOException {
		assert fileName != null;
		Charset charSet = getCharset();
		return readFile(fileName, charSet);
	}
	
	/**
	 * Read the contents of a file and return each line of the file as an 
	 * entry of the array. Note: Some UNIX files have \n line breaks and
	 * some Microsoft files have \r\n line breaks. This method pays no
	 * attention and can process both \n and \r\n.
	 * 
	 * @param fileName The name of the file to be read.
	 * @param charSet The character set of the file.
	 * @return a array containing all the lines of the file as separate entries.
	 * @throws IOException
	 */
	public static String[] readFile(String fileName, Charset charSet) throws IOException {
		String contents = readFileContents(fileName, charSet);
		// "a\r\nb\n" gives ["a", "b"]. split drops trailing empty lines, a lone \r is not a break,
		// and an empty file gives one empty entry.
		return contents.replace("\r\n", "\n").split("\n");  //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Write an array of strings to a file. Supplies a line separator
	 * after each line.
	 * 
	 * @param fileName The name of the file to write.
	 * @param contents The contents to be written.
	 * @throws IOException
	 */
	public static void writeFile(String fileName, String[] contents) throws IOException {
		assert fileName != null;
		Charset charSet = getCharset();
		writeFile(fileName, contents, charSet);
	}
	
	/**
	 * Write an array of strings to a file. Supplies a line separator
	 * after each line.
	 * 
	 * @param fileName The file where the content will be written.
	 * @param contents The content to be written.
	 * @param charSet The character set of the file to be written into.
	 * @throws IOException
	 */
	public static void writeFile(String fileName, String[] contents, Charset charSet) throws IOException {
		// In case the directory does not exist ...
		File directory = new File(fileName).getParentFile();
		// A failed mkdirs is only logged. Opening the stream below then throws
		// FileNotFoundException if the directory is still missing.
		if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
			LOG.error(new StringBuilder("Could not create directory [").append(directory.getAbsolutePath()).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// An existing file is truncated and overwritten.
		FileOutputStream fileOutputStream = new FileOutputStream(fileName);
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, charSet);
		BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
		// The platform separator is used, so line breaks in the written file differ between
		// systems. readFile accepts both \n and \r\n.
		String separator = System.getProperty("line.separator"); //$NON-NLS-1$
		try {
			for (int index = 0; index < contents.length; index++) {
				bufferedWriter.write(contents[index]);
				// We add our own line separator
				bufferedWriter.write(separator);
			}
		} finally {
			// Closing the buffered writer flushes it and closes the underlying streams, also when
			// a write throws.
			bufferedWriter.close();
		}
	}
		
	/**                                                                                                                                                                              
     * Writes a file of binary data.                                                                                                                                                    
     *                                                                                                                                                                                  
     * @param fileName The name of the file.                                                                                                                                            
     * @param contents The data to write into the file.                                                                                                                                 
     * @throws IOException in cases where we have problems writing the file.                                                                                                                                                                                                
     */
    public static void writeFileAsBytes(String fileName, byte[] contents) throws IOException {
        // In case the directory does not exist ...
        File directory = new File(fileName).getParentFile();
        // As in writeFile, a failed mkdirs is only logged, and the open below fails if the
        // directory is still missing.
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            LOG.error(new StringBuilder("Could not create directory [").append(directory.getAbsolutePath()).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // An existing file is truncated and overwritten.
        FileOutputStream fileOutputStream = new FileOutputStream(fileName);
        try {
            fileOutputStream.write(contents);
        } finally {
            fileOutputStream.close();
        }
    }
	
	/**
	 * Return the default character set associated with this class.
	 * 
	 * @return The default character set.
	 */
	public static Charset getCharset() {
		// The UTF-8 charset is looked up on each call. Every read and write overload without a
		// charset argument uses it.
		return Charset.forName(DICOMUtility.UTF8_ENCODING);
	}

}
