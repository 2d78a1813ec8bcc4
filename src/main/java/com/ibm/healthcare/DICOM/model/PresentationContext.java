package com.ibm.healthcare.DICOM.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for presentationContext complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="presentationContext">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://com.ibm.healthcare/DICOM/model}abstractSyntaxName"/>
 *         &lt;element ref="{http://com.ibm.healthcare/DICOM/model}OID"/>
 *         &lt;element ref="{http://com.ibm.healthcare/DICOM/model}transferSyntaxGroupId"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "presentationContext", namespace = "http://com.ibm.healthcare/DICOM/model", propOrder = {
    "abstractSyntaxName",
    "oid",
    "transferSyntaxGroupId"
})
public class PresentationContext {

    @XmlElement(required = true)
    protected String abstractSyntaxName;
    // The XML element is "OID" while the field is oid, so the element name has to be given
    // explicitly.
    @XmlElement(name = "OID", required = true)
    protected String oid;
    // Expected to match the groupId of a TransferSyntaxGroup; nothing in this class checks that.
    @XmlElement(required = true)
    protected String transferSyntaxGroupId;

    /**
     * Gets the value of the abstractSyntaxName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAbstractSyntaxName() {
        return abstractSyntaxName;
    }

    /**
     * Sets the value of the abstractSyntaxName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAbstractSyntaxName(String value) {
        this.abstractSyntaxName = value;
    }

    /**
     * Gets the value of the oid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOID() {
        return oid;
    }

    /**
     * Sets the value of the oid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOID(String value) {
        this.oid = value;
    }

    /**
     * Gets the value of the transferSyntaxGroupId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTransferSyntaxGroupId() {
        return transferSyntaxGroupId;
    }

    /**
     * Sets the value of the transferSyntaxGroupId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTransferSyntaxGroupId(String value) {
        this.transferSyntaxGroupId = value;
    }

}
