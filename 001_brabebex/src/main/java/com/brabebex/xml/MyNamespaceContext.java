/*
 * Keeps a two-way map between namespace prefixes and URIs: register fills both maps, and the three
 * lookup methods read them.
 */
package com.brabebex.xml;

import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class MyNamespaceContext
implements NamespaceContext
{
	protected HashMap<String, String> p2n = new HashMap<>();
	protected HashMap<String, String> n2p = new HashMap<>();
        
	/**
	 * Re-registering a prefix or URI overwrites the earlier entry in that map. getPrefix then
	 * returns the last prefix, while getPrefixes returns every prefix still mapped to the URI.
	 */
	public void register(String prefix,String namespaceURI)
	{
		p2n.put(prefix,namespaceURI);
		n2p.put(namespaceURI,prefix);
	}

	public String getNamespaceURI(String prefix)
	{
		return p2n.get(prefix);
	}

	public String getPrefix(String namespaceURI)
	{
		return n2p.get(namespaceURI);
	}

	public Iterator getPrefixes(String namespaceURI)
	{
		return p2n.keySet().stream().filter(prefix -> namespaceURI.equals(p2n.get(prefix))).iterator();
	}
}
