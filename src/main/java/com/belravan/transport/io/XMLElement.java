/*
 * Extends the nanoxml element so that an element can be written with raw text read from a stream
 * as its body instead of child elements, which is how stored metric files are wrapped in one
 * envelope.
 */
package com.belravan.transport.io;

import com.belravan.ext.io.StringWriter;
import com.belravan.ext.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

public class XMLElement extends nanoxml.XMLElement {
	public XMLElement() {
		super(new Hashtable(), false, true, false);	
	}
	
	/**
	 * Returns this XML Element as a string, with the given stream as its content.
	 * 
	 * @return Returns the string.
	 */
	public String toString( InputStream content )
	{
		// Null content falls back to the plain serialization with no body.
		if (content == null) {	
			Log.warn("XMLElement", "toString", "content is null");
			return super.toString();
		}
		
		StringWriter result = new StringWriter();
		result.write('<');
		result.write(getName());
		Enumeration enu = enumerateAttributeNames();
		while (enu.hasMoreElements())
		{
			String key = (String) enu.nextElement();
			String value = (String) getAttribute(key);
			result.write(' ');
			result.write(key);
			result.write("=\"");
			try {
				// Attribute values are escaped by writeEncoded, and a failure returns null instead
				// of partial output.
				writeEncoded(result, value);
			} catch (IOException e) {
				return null;
			}
			result.write('\"');
		}
		result.write('>');
		
		
		try {
			// reset rewinds to the stream's mark, so repeated calls emit the same body, and a
			// stream without mark support throws here, which yields null.
			content.reset();
			
			// The bytes are copied unescaped, one char per byte under ISO-8859-1, so the content
			// must already be valid XML.
			Reader in = new InputStreamReader(content, "ISO-8859-1");
			char[] buffer = new char[1024];
			int count;
			while ((count = in.read(buffer)) >= 0) {
				result.write(buffer, 0, count);
			}
		} catch (IOException e) {
			Log.warn("XMLElement", "toString", "error reading content");
			return null;
		}

		result.write('<');
		result.write('/');
		result.write(getName());
		result.write('>');
		
		result.flush();
		
		return result.toString();
	}

}
