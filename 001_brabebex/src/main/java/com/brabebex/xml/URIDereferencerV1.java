/*
 * Resolves Reference URIs during XML signature signing or validation by handing them to the Apache
 * resource resolver. For a same-document "#id" reference it first looks the element up in the
 * context's document. If the resolver fails, that element becomes a node-set input instead. The
 * result is wrapped as octet-stream or node-set Data, depending on what the resolver produced.
 */
package com.brabebex.xml;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.jcp.xml.dsig.internal.dom.ApacheNodeSetData;
import org.apache.jcp.xml.dsig.internal.dom.ApacheOctetStreamData;
import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolver;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class URIDereferencerV1
implements URIDereferencer
{
	/**
	 * Apache XML Security must be initialized once, before ResourceResolver.getInstance is called
	 * in dereference.
	 */
	static
	{
		Init.init();
	}
	
	/**
	 * Returns null when the context is not a DOM validate or sign context, when the document can't
	 * be reached, or when no element carries the id.
	 */
	private Node getNodeById(XMLCryptoContext cryptoContext, String id)
	{
		Node result = null;
		if (cryptoContext instanceof DOMCryptoContext)
		{
			// are we in validation (incoming) or signing (outgoing) mode?
			DOMCryptoContext dcc = (DOMCryptoContext)cryptoContext;
			Document doc = null;

			if (dcc instanceof javax.xml.crypto.dsig.dom.DOMValidateContext)
			{
				DOMValidateContext dvc = (DOMValidateContext)dcc;
				// In validation the context node sits inside the document being checked. In
				// signing the parent element does, so both branches reach the same owner document.
				doc = dvc.getNode().getOwnerDocument();
			}
			else
			if (dcc instanceof javax.xml.crypto.dsig.dom.DOMSignContext)
			{
				DOMSignContext dsc = (DOMSignContext)dcc;
				doc = dsc.getParent().getOwnerDocument();
			}
			
			if (doc != null)
			{
				result = doc.getElementById(id);
				if (result == null)
				{
					// mark attributes named id, ID, Id or iD as ID attributes
					XmlToolkit.fixIdAttributes(doc.getDocumentElement(), "^[iI][dD]$");

					// we try again
					result = doc.getElementById(id);
				}
			}

		}
        	return result;
	}

	public Data dereference(URIReference uriRef,XMLCryptoContext context)
    	throws URIReferenceException
    	{
        	Objects.requireNonNull(uriRef, "uriRef is null?!");
        	Objects.requireNonNull(context, "context is null?!");

		// The casts sit outside the try, so a non-DOM reference raises ClassCastException directly
		// rather than URIReferenceException.
		DOMURIReference domRef = (DOMURIReference) uriRef;
        	Attr uriAttr = (Attr) domRef.getHere();

		try
		{
             		String baseURI = context.getBaseURI();
			ResourceResolver apacheResolver = ResourceResolver.getInstance(
					uriAttr, baseURI, true
	       		);

			Node temp = null;
			// The pattern needs '#' plus at least one character: "#body" gives id "body", while
			// "#" or an external URI leaves temp null.
			if ((uriRef.getURI() != null) && (uriRef.getURI().matches("^[#].+$")))
			{
				temp = getNodeById(context, uriRef.getURI().substring(1));
			}
			XMLSignatureInput in;
            		try
			{
                		in = apacheResolver.resolve(uriAttr, baseURI, true);
			}
			catch (Exception e)
			{
				// Without a fallback node the failure propagates. The outer catch then wraps this
				// RuntimeException in URIReferenceException.
				if (temp == null)
					throw new RuntimeException("failed to fix", e);
				Logger.getLogger(getClass().getName()).log(
					Level.WARNING, "fixing id-refs", e
				);
				// hackish code to force the reference directly as nodeSet
				in = new XMLSignatureInput(temp);
			}

			if (in.isOctetStream())
        		{
            			return new ApacheOctetStreamData(in);
        		}
			else {
				return new ApacheNodeSetData(in);
			}
		}
		catch (Exception e)
		{
			throw new URIReferenceException(e);
		}
	}

}
