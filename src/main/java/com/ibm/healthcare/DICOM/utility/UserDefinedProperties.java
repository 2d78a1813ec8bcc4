/*
 * Names the node properties as string constants in three groups (input, output and find), with no
 * state, and a private constructor so the class is never instantiated.
 */
package com.ibm.healthcare.DICOM.utility;

/**                                                                                                                                                                              
* This class contains user defined constants associated with the nodes.                                                                                                       
*/
public class UserDefinedProperties {

    public static final String copyright = 
			"Licensed Material - Property of Example 5724-E11, 5724-E26 " +
					"(c)Copyright Example Corp. 2012 - All Rights Reserved. US Government Users " +
					"Restricted Rights - Use," +
					"duplication or disclosure restricted by GSA ADP Schedule Contract with " +
					"Example Corp.";

    /**
     * AddressAndPort, ApplicationEntityTitle, ProcessingDirectory, ConnectionTimeout,
     * StorageCommitPort, ArchivePeriod and DeleteArchivePeriod each appear as separate constants
     * in more than one group with equal values. Changing one group's constant leaves the others as
     * they are, so keep them aligned by hand where the same property is meant.
     */
    public static final String INPUT_ADDRESS_AND_PORT = "AddressAndPort";
    
    public static final String INPUT_APPLICATION_ENTITY_TITLE = "ApplicationEntityTitle";
    
    public static final String INPUT_PROCESSING_DIRECTORY = "ProcessingDirectory";
    
    public static final String INPUT_CONNECTION_TIMEOUT = "ConnectionTimeout";
    
    public static final String INPUT_STORAGE_COMMIT_PORT = "StorageCommitPort";
    
    public static final String INPUT_EXCLUDE_TAGS = "ExcludeTags";

    /**
     * The value is PresentationContexts, whatever the constant's name suggests, and that string is
     * the one any lookup through this constant uses.
     */
    public static final String INPUT_CONFIGURABLE_SERVICE_NAME = "PresentationContexts";

    public static final String INPUT_ARCHIVE_PERIOD = "ArchivePeriod";

    public static final String INPUT_DELETE_ARCHIVE_PERIOD = "DeleteArchivePeriod";

    /**
     * The output group repeats most input names with the same strings and adds remote title,
     * priority, encoding and storage commit wait settings that have no input counterpart.
     */
    public static final String OUTPUT_ADDRESS_AND_PORT = "AddressAndPort";
    
    public static final String OUTPUT_APPLICATION_ENTITY_TITLE = "ApplicationEntityTitle";
    
    public static final String OUTPUT_REMOTE_APPLICATION_ENTITY_TITLE = "RemoteApplicationEntityTitle";
    
    public static final String OUTPUT_PROCESSING_DIRECTORY = "ProcessingDirectory";
    
    public static final String OUTPUT_CONNECTION_TIMEOUT = "ConnectionTimeout";
    
    public static final String OUTPUT_STORAGE_COMMIT_PORT = "StorageCommitPort";

    public static final String OUTPUT_OPERATION_PRIORITY = "OperationPriority";

    /**
     * These four names differ only by the Items and IfZero suffixes, so a typo here silently
     * targets a neighbouring property.
     */
    public static final String OUTPUT_EXPLICIT_ENCODE_SEQUENCES = "ExplicitEncodeSequences";
    
    public static final String OUTPUT_EXPLICIT_ENCODE_SEQUENCES_IF_ZERO = "ExplicitEncodeSequencesIfZero";

    public static final String OUTPUT_EXPLICIT_ENCODE_SEQUENCE_ITEMS = "ExplicitEncodeSequenceItems";
    
    public static final String OUTPUT_EXPLICIT_ENCODE_SEQUENCE_ITEMS_IF_ZERO = "ExplicitEncodeSequenceItemsIfZero";

    public static final String OUTPUT_INCLUDE_GROUP_LENGTH_ATTRIBUTES = "IncludeGroupLengthAttributes";
    
    public static final String OUTPUT_MAXIMUM_WAIT_TIME_STORAGE_COMMIT_RESPONSE = "MaximumWaitTimeStorageCommitResponse";
    
    public static final String OUTPUT_ARCHIVE_PERIOD = "ArchivePeriod";
    
    public static final String OUTPUT_DELETE_ARCHIVE_PERIOD = "DeleteArchivePeriod";

    /**
     * The find group shares four names with the output group; ImplicitVRLittleEndian and
     * CancelAfter occur only here.
     */
    public static final String FIND_ADDRESS_AND_PORT = "AddressAndPort";
    
    public static final String FIND_APPLICATION_ENTITY_TITLE = "ApplicationEntityTitle";
    
    public static final String FIND_REMOTE_APPLICATION_ENTITY_TITLE = "RemoteApplicationEntityTitle";
    
    public static final String FIND_CONNECTION_TIMEOUT = "ConnectionTimeout";

    public static final String FIND_IMPLICIT_VR_LITTLE_ENDIAN = "ImplicitVRLittleEndian";

    public static final String FIND_OPERATION_PRIORITY = "OperationPriority";
    
    public static final String FIND_CANCEL_AFTER = "CancelAfter";
    
    /**
     * Only the constants are meant for use, so no instance is ever created.
     */
    private UserDefinedProperties() {
    	// Do nothing.
    }
    
}
