package com.ibm.healthcare.DICOM.utility;

import com.ibm.healthcare.DICOM.resources.ResourceUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * This class provides utilities to clean and delete directories.
 */
public final class DirectoryUtility {

	public static final String copyright = 
		"Licensed Material - Property of Example 5724-E11, 5724-E26 " +
		"(c)Copyright Example Corp. 2012 - All Rights Reserved. US Government Users " +
		"Restricted Rights - Use," +
		"duplication or disclosure restricted by GSA ADP Schedule Contract with " +
		"Example Corp.";	
	
	private DirectoryUtility() {
		// Constructor to prevent instantiation
	}
	
	/**                                                                                                                                                                              
     * Deletes a directory recursively. Silently ignore if directory does not exist.                                                                                                                                                                                                   
     * @param directory directory to delete.                                                                                                                                                        
     * @throws IOException when the directory could not be deleted.                                                                                                                              
     */
    public static void deleteDirectory(File directory) throws IOException {        
    	// A link is removed itself, never followed: what it points to is kept.
    	if (Files.isSymbolicLink(directory.toPath())) {
            Files.delete(directory.toPath());
            return;
        }
    	// A missing directory is not an error. A path that exists but is a plain file fails in
    	// cleanDirectory with IllegalArgumentException.
    	if (!directory.exists()) {
            return;
        }
        cleanDirectory(directory);
        // delete succeeds only on an empty directory, so the contents must be cleaned first.
        if (!directory.delete()) {
            throw new IOException(ResourceUtility.fileUnableToDeleteDirectory + " [" + directory + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    /**                                                                                                                                                                              
     * Cleans a directory without deleting it.                                                                                                                                          
     * @param directory directory to clean.                                                                                                                                         
     * @throws IOException in cases where we were unable to list the directory contents or delete an entry.                                                                                                                                                                                                    
     */
    private static void cleanDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            throw new IllegalArgumentException(ResourceUtility.fileDoesNotExist + " [" + directory + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(ResourceUtility.fileIsNotDirectory + " [" + directory + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        File[] files = directory.listFiles();
        // listFiles returns null when the directory cannot be read. That case is reported as
        // IOException rather than treated as empty.
        if (files == null) {
            throw new IOException(ResourceUtility.fileFailedToListDirectoryContents + " [" + directory + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Deletion continues through the remaining entries after a failure. Only the last
        // IOException is rethrown, once every entry has been tried.
        IOException exception = null;
        for (File currentFile : files) {
            try {
                if (currentFile.isDirectory() || Files.isSymbolicLink(currentFile.toPath())) {
                    // Subdirectories are removed by recursion, so the call depth follows the tree
                    // depth; a link goes there too, to be removed itself.
                    deleteDirectory(currentFile);
                } else {
                    deleteFile(currentFile);
                }
            } catch (IOException ioe) {
                exception = ioe;
            } catch (IllegalArgumentException iae) {
                // An entry refused as no file or no directory (a special file, one removed
                // meanwhile) is a failure like the others, and the rest go on.
                exception = new IOException(iae.getMessage(), iae);
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**                                                                                                                                                                              
     * Deletes a file.                                                                                                       
     * <p>                                                                                                                                                                              
     * If the {@link java.io.File} passed is not a file, an {@link IllegalArgumentException} is thrown.                                            
     * @param file file to delete.                                                                                                                                          
     * @throws IOException in instances where the file could not be deleted.                                                                                                                                                                                                                                                                                                                                                                 
     */
    public static void deleteFile(File file) throws IOException {
        // isFile is false for a missing path, so a missing file gets IllegalArgumentException
        // here. The FileNotFoundException below is reached only if the file vanishes between this
        // check and exists().
        if (!file.isFile()) {
            throw new IllegalArgumentException(ResourceUtility.fileIsNotFile + " [" + file + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        boolean filePresent = file.exists();
        if (!file.delete()) {
            if (!filePresent) {
                throw new FileNotFoundException(ResourceUtility.fileDoesNotExist + " [" + file + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                throw new IOException(ResourceUtility.fileUnableToDeleteFile + " [" + file + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

	
}
