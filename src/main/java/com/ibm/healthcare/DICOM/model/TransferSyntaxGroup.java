package com.ibm.healthcare.DICOM.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for transferSyntaxGroup complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="transferSyntaxGroup">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://com.ibm.healthcare/DICOM/model}groupName"/>
 *         &lt;element ref="{http://com.ibm.healthcare/DICOM/model}groupId"/>
 *         &lt;element ref="{http://com.ibm.healthcare/DICOM/model}transferSyntaxList"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "transferSyntaxGroup", namespace = "http://com.ibm.healthcare/DICOM/model", propOrder = {
    "groupName",
    "groupId",
    "transferSyntaxList"
})
public class TransferSyntaxGroup {

    @XmlElement(required = true)
    protected String groupName;
    // Presentation contexts use this ID to refer to the group, so a change here has to be made in
    // those entries too.
    @XmlElement(required = true)
    protected String groupId;
    // Unlike the inner list, this wrapper is not created lazily and may be null after
    // unmarshalling.
    @XmlElement(required = true)
    protected TransferSyntaxGroup.TransferSyntaxList transferSyntaxList;

    /**
     * Gets the value of the groupName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Sets the value of the groupName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGroupName(String value) {
        this.groupName = value;
    }

    /**
     * Gets the value of the groupId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * Sets the value of the groupId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGroupId(String value) {
        this.groupId = value;
    }

    /**
     * Gets the value of the transferSyntaxList property.
     * 
     * @return
     *     possible object is
     *     {@link TransferSyntaxGroup.TransferSyntaxList }
     *     
     */
    public TransferSyntaxGroup.TransferSyntaxList getTransferSyntaxList() {
        return transferSyntaxList;
    }

    /**
     * Sets the value of the transferSyntaxList property.
     * 
     * @param value
     *     allowed object is
     *     {@link TransferSyntaxGroup.TransferSyntaxList }
     *     
     */
    public void setTransferSyntaxList(TransferSyntaxGroup.TransferSyntaxList value) {
        this.transferSyntaxList = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://com.ibm.healthcare/DICOM/model}transferSyntax" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "transferSyntax"
    })
    public static class TransferSyntaxList {

        @XmlElement(required = true)
        protected List<TransferSyntax> transferSyntax;

        /**
         * Gets the value of the transferSyntax property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the transferSyntax property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getTransferSyntax().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link TransferSyntax }
         * 
         * 
         */
        public List<TransferSyntax> getTransferSyntax() {
            // Lazy creation means callers get an empty, modifiable list rather than null.
            if (transferSyntax == null) {
                transferSyntax = new ArrayList<TransferSyntax>();
            }
            return this.transferSyntax;
        }

    }

}
