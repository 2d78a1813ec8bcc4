package com.ibm.healthcare.DICOM.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DICOM complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DICOM">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://com.ibm.healthcare/DICOM/model}transferSyntaxGroups"/>
 *         &lt;element ref="{http://com.ibm.healthcare/DICOM/model}presentationContextList"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DICOM", namespace = "http://com.ibm.healthcare/DICOM/model", propOrder = {
    "transferSyntaxGroups",
    "presentationContextList"
})
public class DICOM {

    // required=true holds only for schema generation and validation; plain unmarshalling can still
    // leave this null.
    @XmlElement(required = true)
    protected DICOM.TransferSyntaxGroups transferSyntaxGroups;
    // May be null after unmarshalling if the element is absent, so callers should check before
    // use.
    @XmlElement(required = true)
    protected DICOM.PresentationContextList presentationContextList;

    /**
     * Gets the value of the transferSyntaxGroups property.
     * 
     * @return
     *     possible object is
     *     {@link DICOM.TransferSyntaxGroups }
     *     
     */
    public DICOM.TransferSyntaxGroups getTransferSyntaxGroups() {
        return transferSyntaxGroups;
    }

    /**
     * Sets the value of the transferSyntaxGroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link DICOM.TransferSyntaxGroups }
     *     
     */
    public void setTransferSyntaxGroups(DICOM.TransferSyntaxGroups value) {
        this.transferSyntaxGroups = value;
    }

    /**
     * Gets the value of the presentationContextList property.
     * 
     * @return
     *     possible object is
     *     {@link DICOM.PresentationContextList }
     *     
     */
    public DICOM.PresentationContextList getPresentationContextList() {
        return presentationContextList;
    }

    /**
     * Sets the value of the presentationContextList property.
     * 
     * @param value
     *     allowed object is
     *     {@link DICOM.PresentationContextList }
     *     
     */
    public void setPresentationContextList(DICOM.PresentationContextList value) {
        this.presentationContextList = value;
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
     *         &lt;element ref="{http://com.ibm.healthcare/DICOM/model}presentationContext" maxOccurs="unbounded"/>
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
        "presentationContext"
    })
    public static class PresentationContextList {

        @XmlElement(required = true)
        protected List<PresentationContext> presentationContext;

        /**
         * Gets the value of the presentationContext property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the presentationContext property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getPresentationContext().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link PresentationContext }
         * 
         * 
         */
        public List<PresentationContext> getPresentationContext() {
            // Created lazily, so this getter never returns null and an empty list means no entries
            // were read.
            if (presentationContext == null) {
                presentationContext = new ArrayList<PresentationContext>();
            }
            return this.presentationContext;
        }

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
     *         &lt;element ref="{http://com.ibm.healthcare/DICOM/model}transferSyntaxGroup" maxOccurs="unbounded"/>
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
        "transferSyntaxGroup"
    })
    public static class TransferSyntaxGroups {

        @XmlElement(required = true)
        protected List<TransferSyntaxGroup> transferSyntaxGroup;

        /**
         * Gets the value of the transferSyntaxGroup property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the transferSyntaxGroup property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getTransferSyntaxGroup().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link TransferSyntaxGroup }
         * 
         * 
         */
        public List<TransferSyntaxGroup> getTransferSyntaxGroup() {
            // Lazy creation keeps the live list non-null; entries added to it are marshalled along
            // with the object.
            if (transferSyntaxGroup == null) {
                transferSyntaxGroup = new ArrayList<TransferSyntaxGroup>();
            }
            return this.transferSyntaxGroup;
        }

    }

}
