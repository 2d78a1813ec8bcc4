package com.ibm.healthcare.DICOM.model;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.ibm.healthcare.DICOM.model package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _DICOM_QNAME = new QName("http://com.ibm.healthcare/DICOM/model", "DICOM");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.ibm.healthcare.DICOM.model
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DICOM }
     * 
     */
    public DICOM createDICOM() {
        return new DICOM();
    }

    /**
     * Create an instance of {@link DICOM.PresentationContextList }
     * 
     */
    public DICOM.PresentationContextList createDICOMPresentationContextList() {
        return new DICOM.PresentationContextList();
    }

    /**
     * Create an instance of {@link DICOM.TransferSyntaxGroups }
     * 
     */
    public DICOM.TransferSyntaxGroups createDICOMTransferSyntaxGroups() {
        return new DICOM.TransferSyntaxGroups();
    }

    /**
     * Create an instance of {@link TransferSyntaxGroup.TransferSyntaxList }
     * 
     */
    public TransferSyntaxGroup.TransferSyntaxList createTransferSyntaxGroupTransferSyntaxList() {
        return new TransferSyntaxGroup.TransferSyntaxList();
    }

    /**
     * Create an instance of {@link TransferSyntax }
     * 
     */
    public TransferSyntax createTransferSyntax() {
        return new TransferSyntax();
    }

    /**
     * Create an instance of {@link PresentationContext }
     * 
     */
    public PresentationContext createPresentationContext() {
        return new PresentationContext();
    }

    /**
     * Create an instance of {@link TransferSyntaxGroup }
     * 
     */
    public TransferSyntaxGroup createTransferSyntaxGroup() {
        return new TransferSyntaxGroup();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DICOM }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://com.ibm.healthcare/DICOM/model", name = "DICOM")
    public JAXBElement<DICOM> createDICOM(DICOM value) {
        // Wraps a DICOM value as the root element so it can be marshalled even though DICOM has no
        // @XmlRootElement; the null scope makes it a global element.
        return new JAXBElement<DICOM>(_DICOM_QNAME, DICOM.class, null, value);
    }

}
