package com.ibm.healthcare.DICOM;

import com.ibm.healthcare.DICOM.utility.DICOMUtility;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * Implementation of the NamespaceContext that handles the hard coded DICOM name spaces.
 */
public class DICOMNamespaceContext implements NamespaceContext
{

	/** 
	 * The copyright.
	 */
	public static final String copyright = 
			"Licensed Material - Property of Northwind " +
			"5724-E11, 5724-E26 " +
			"(c)Copyright Northwind 2012 - All Rights Reserved. " +
			"US Government Users Restricted Rights - Use," +
			"duplication or disclosure restricted by GSA ADP Schedule " +
			"Contract with Northwind.";

	/**
	 * Gets the namespace URI
	 * 
	 * @param prefix - Prefix of the namespace
	 * @return - Namespace URI of parameter prefix
	 */
	@Override
	public String getNamespaceURI(final String prefix)
	{
		// A null prefix throws, as the NamespaceContext contract requires.
		if (prefix == null)
		{
			throw new NullPointerException();
		}
		else if ("xmi".equals(prefix))
		{
			return "http://www.omg.org/XMI";
		}
		else if (DICOMUtility.DICOM_NAMESPACE_PREFIX.equals(prefix))
		{
			return DICOMUtility.DICOM_NAMESPACE;
		}
		else if ("xml".equals(prefix))
		{
			return "http://www.w3.org/XML/1998/namespace";
		}

		// An empty string is returned for unknown prefixes, which the XPath API treats as no
		// namespace.
		return "";
	}

	/**
	 * Reverse lookup is unsupported; only prefix-to-URI resolution is needed for XPath evaluation.
	 */
	@Override
	public String getPrefix(String uri)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * This is unsupported in the same way as getPrefix.
	 */
	@Override
	public Iterator getPrefixes(String uri)
	{
		throw new UnsupportedOperationException();
	}

}
