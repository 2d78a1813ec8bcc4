package com.ibm.healthcare.DICOM.utility;

import com.ibm.broker.config.proxy.BrokerProxy;
import com.ibm.broker.config.proxy.ConfigurableService;
import com.ibm.broker.config.proxy.LocalBrokerUtilities;
import com.ibm.healthcare.DICOM.model.DICOM;
import com.ibm.healthcare.DICOM.model.ObjectFactory;
import com.ibm.healthcare.DICOM.resources.ResourceUtility;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**                                                                                                                                                                                 
 * This class contains helper functions when working with Configurable Services.                                                                                                    
 */
public class ConfigurationUtility {

	public static final String copyright = 
			"Licensed Material - Property of Example 5724-E11, 5724-E26 " +
					"(c)Copyright Example Corp. 2012 - All Rights Reserved. US Government Users " +
					"Restricted Rights - Use," +
					"duplication or disclosure restricted by GSA ADP Schedule Contract with " +
					"Example Corp.";
	
	/**                                                                                                                                                                              
	 *  Log instance                                                                                                                                                      
	 */
	private static Logger LOG = LoggerFactory.getLogger(ConfigurationUtility.class);

	/**                                                                                                                                                                              
	 * The length of time in milliseconds the WMB startup thread should sleep for before checking again to see if the configurable services have been populated.                                                                                                            
	 */
	private static final int BROKER_THREAD_SLEEP = 100;
	
	/**                                                                                                                                                                 
     * The name of the configurable service property holding the DICOM configuration XML.                                                    
     */
    private static final String CONFIGURABLE_SERVICE_DICOM = "configXMLFile";

	/**                                                                                                                                                                              
	 * The number of times the looking for the WMB startup thread should sleep to see if the configurable services have been populated.                                                                                                            
	 */
	private static final int MAXIMUM_LOOK_COUNT = 600;
	
	/**
	 * Relative processing directories resolve below this subdirectory of the broker work path. For
	 * example, work path /var/mqsi and directory inbound give /var/mqsi/DICOM/inbound.
	 */
	private static final String PROCESSING_DIRECTORY_DICOM = "DICOM";
	
	/**                                                                                                                                                                             
	 * Constructor to prevent class being created.                                                                                                                          
	 */
	private ConfigurationUtility() {
		// Do not allow class to be instantiated
	}

	/**                                                                                                                                                                                 
	 * This method creates a {@link File} for the processing directory.                                                                                                                 
	 * The following syntax can be used:                                                                                                                                                
	 * <p>                                                                                                                                                                              
	 *                                                                                                                                                                                  
	 * <li>a fully qualified path.</li>                                                                                                                                                  
	 * <li>a relative path. This will be appended to the DICOM directory below the WorkPath directory of the Broker.</li>                                                           
	 * 
	 * @param brokerName The name of the Broker                                                                                                           
	 * @param processingDirectory The directory as specified on a configurable service.
	 * @return A {@link File} representing the Directory.  
	 * @throws Exception
	 */
	public static File getProcessingDirectory(String brokerName, String processingDirectory) throws Exception {
		LOG.info(new StringBuilder("Processing directory [").append(processingDirectory).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// The broker's own work path is used first. The environment variable is read only when
		// this lookup returns null.
		String workPath = LocalBrokerUtilities.getLocalBrokerWorkpath(brokerName);
		
		if (workPath == null) {
		    // If this is also unset, workPath stays null and the File(String, String) constructor
		    // below uses the child alone. A relative directory then resolves to DICOM/<dir>
		    // against the JVM's current directory.
		    workPath = System.getenv("MQSI_WORKPATH"); //$NON-NLS-1$
		}
		
		// A null processingDirectory throws NullPointerException here.
		File processingDirectoryFile = new File(processingDirectory);

		// An absolute path is returned as given, and the work path plays no part.
		if (!processingDirectoryFile.isAbsolute()) {
		    File workPathFile = new File(workPath, PROCESSING_DIRECTORY_DICOM);
			processingDirectoryFile = new File(workPathFile, processingDirectory);
			LOG.info(new StringBuilder("Work path directory [").append(processingDirectory).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return processingDirectoryFile;
	}

	/**                                                                                                                                                                              
	 * Determines if the WMB startup thread has been fully populated.  This method does not need to be synchronized with the Broker Thread, as it does not matter if it loops more than is required.
	 *                                                                                     
	 * @param proxy a reference to a {@link BrokerProxy}.                                                                                                                                                                                                     
	 * @throws Exception when we do not finish the broker thread fast enough, or an error occurs.                                                                                          
	 */
	private static void waitForStartupCompletion(BrokerProxy proxy) throws Exception {
		// The wait is bounded at 600 checks, with a 100 ms sleep after each unpopulated one, so it
		// gives up after about 60 seconds.
		int retryCount = MAXIMUM_LOOK_COUNT;
		String threadName = Thread.currentThread().getName();
		do {
			// A populated proxy leaves the loop before the decrement, so retryCount is at least 1.
			// That is how the check below tells success from timeout.
			if (proxy.hasBeenPopulatedByBroker()) {
				break;
			}
			// An interrupt during the sleep escapes as InterruptedException rather than as the
			// timeout message.
			Thread.sleep(BROKER_THREAD_SLEEP);
		} while (--retryCount != 0);
		// Check we haven't got to the retryCount by the broker
		if (retryCount == 0) {
			// The thread name identifies which caller's wait timed out.
			throw new RuntimeException(new StringBuilder(String.valueOf(ResourceUtility.failedToInitialiseConfigurableServices)).append(" [").append(threadName).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**                                                                                                                                                                              
	 * Loads an XML document from the appropriate input stream source.                                                                                                                                                                                                    
	 * @param inputStream the source of the document.                                                                                                                                    
	 * @return The {@link Document} which could be parsed.                                                                                                                                
	 * @throws Exception when the document fails to parse for any reason.                                                                                                                
	 */
	public static Document loadDocument(InputStream inputStream) throws Exception {
		// This method owns the stream from here on. The finally block closes it whether parsing
		// succeeds or throws, so callers must not reuse it.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness keeps the namespace URIs of prefixed elements and attributes in
			// the resulting DOM.
			factory.setNamespaceAware(true);
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			// Entity references stay in the tree as reference nodes instead of being replaced by
			// their content.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			return builder.parse(inputStream);
		} finally {
			inputStream.close();
		}
	}
		
	/**                                                                                                                                                                              
	 * Load Message Flow Node Configurable Service Configuration.                                                                                                                       
	 * @param configuration The contents as a String of the Configurable Service XML.                                                                                              
	 * @return The {@link DICOM} object model.                                                                                                                                         
	 * @throws Exception                                                                                                                                                                 
	 */
	public static DICOM loadConfiguration(String configuration) throws Exception {
		// The string is the XML itself, not a file name. A null value raises NullPointerException
		// from StringReader.
		StringReader reader = new StringReader(configuration);
		InputSource inputSource = new InputSource();
		inputSource.setCharacterStream(reader);
		String packageName = DICOM.class.getPackage().getName();
		// The context covers every JAXB class in the model package, found through the thread
		// context class loader. loadDICOMConfiguration passes an explicit loader instead.
		JAXBContext context = JAXBContext.newInstance(packageName);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		// The root must unmarshal to a JAXBElement wrapping DICOM. A root element mapped any other
		// way ends in ClassCastException.
		@SuppressWarnings("unchecked") JAXBElement<DICOM> documentElement = (JAXBElement<DICOM>) unmarshaller.unmarshal(inputSource);
		return documentElement.getValue();
	}
	
    /**                                                                                                                                                                              
     * Load a Configurable Service Configuration from an XML {@link InputStream}.                                                                                                    
     *                                                                                                                                                                                  
     * @param inputStream An {@link InputStream}.                                                                                                                                       
     * @return The {@link DICOM} object model.                                                                                                                                  
     * @throws Exception                                                                                                                                                                 
     */
    public static DICOM loadConfigurableService(InputStream inputStream) throws Exception {
        // The document is parsed by loadDocument, which closes the stream.
        Document document = loadDocument(inputStream);
        Element documentElement = document.getDocumentElement();
        // The configuration XML travels as the text of the configXMLFile attribute on the root
        // element, so its markup must be escaped inside that attribute.
        String configuration = documentElement.getAttribute(CONFIGURABLE_SERVICE_DICOM);
        return loadConfiguration(configuration);
    }
	
	/**                                                                                                                                                                              
	 * Gets all user defined configurable services.                                                                                          
	 * @return An array of {@link ConfigurableService}.                                                                                                                                        
	 */
	public static ConfigurableService[] getUserDefinedConfigurableServices() throws Exception {
		// Each lookup first waits for the local proxy to be populated by the broker. It can block
		// for about 60 seconds and then fail with RuntimeException.
		BrokerProxy proxy = BrokerProxy.getLocalInstance();
		waitForStartupCompletion(proxy);
		// Only services of the UserDefined type are returned.
		return proxy.getConfigurableServices("UserDefined"); //$NON-NLS-1$
	}
	
    /**                                                                                                                                                                              
     * Retrieves a user defined configurable service.                                                                                                                                   
     * @param name The name of the configurable service to obtain.                                                                                                                      
     * @return The {@link ConfigurableService} for the given name.                                                                                                                      
     * @throws Exception                                                                                                                                                                 
     */
    public static ConfigurableService getUserDefinedConfigurableService(String name) throws Exception {
        BrokerProxy proxy = BrokerProxy.getLocalInstance();
        waitForStartupCompletion(proxy);
        // A null result means no service of that name. loadUserDefinedConfigurableService turns it
        // into the not-found exception.
        return proxy.getConfigurableService("UserDefined", name); //$NON-NLS-1$
    }
    
    /**                                                                                                                                                                              
     * Retrieves a user defined configurable service.                                                                                                                                   
     * @param name The name of the configurable service to obtain.                                                                                                                      
     * @return The configuration object.                                                                                                                                                 
     * @throws Exception                                                                                                                                                                 
     */
    public static DICOM loadUserDefinedConfigurableService(String name) throws Exception {
        ConfigurableService service = ConfigurationUtility.getUserDefinedConfigurableService(name);
        if (service == null) {
            String exceptionMessage = ResourceUtility.configurableServiceNotFound + " [" + name + "]"; //$NON-NLS-1$ //$NON-NLS-2$
            throw new Exception(exceptionMessage);
        }
        Properties properties = service.getProperties();
        try {
            // The configXMLFile property holds the configuration XML text itself, not a path to a
            // file.
            Object propertyValue = properties.get(CONFIGURABLE_SERVICE_DICOM);
            // A missing property falls through to the not-valid exception below; an exception
            // while unmarshalling gives the same exception, with it as the cause.
            if (propertyValue != null) {
                String configuration = propertyValue.toString();
                // This path uses the explicit class loader variant rather than loadConfiguration.
                return loadDICOMConfiguration(configuration);
            }
        } catch (Exception e) {
            throw new Exception(ResourceUtility.configurableServiceNotValid + " [" + name + "]", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        throw new Exception(ResourceUtility.configurableServiceNotValid + " [" + name + "]"); //$NON-NLS-1$ //$NON-NLS-2$
    }
	
	/**                                                                                                                                                                              
     * Method to load a Configurable Service.                                                                                                                                           
     * <p>                                                                                                                                                                              
     * The Configurable Service configuration is unmarshalled from the given XML string.                                                                                                
     *                                                                                                                                                                                  
     * @throws Exception                                                                                                                                                                 
     */
    public static DICOM loadDICOMConfiguration(String configuration) throws Exception {

        StringReader reader = new StringReader(configuration); 
        InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(reader);
        // The full configuration XML is written to the info log, both before and after
        // unmarshalling.
        LOG.info(new StringBuilder("Loading DICOM configuration [").append(configuration).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        String packageName = DICOM.class.getPackage().getName();
        // Passing the loader of the model's ObjectFactory means finding the model classes does not
        // depend on the thread context class loader.
        ClassLoader classLoader = ObjectFactory.class.getClassLoader();
        JAXBContext context = JAXBContext.newInstance(packageName, classLoader);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // The same root-element rule as in loadConfiguration applies here.
        @SuppressWarnings("unchecked") JAXBElement<DICOM> documentElement = (JAXBElement<DICOM>) unmarshaller.unmarshal(inputSource);
        LOG.info(new StringBuilder("Configuration loaded [").append(configuration).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        return documentElement.getValue();
    }
}
