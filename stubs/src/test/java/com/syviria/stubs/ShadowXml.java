package com.syviria.stubs;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for the device's native Expat parser behind android.util.Xml.parse, which Robolectric
 * (the host here) does not carry: the same namespace-aware SAX events, from the JDK's parser.
 */
@Implements(Xml.class)
public class ShadowXml {

	private static void parse(InputSource source, ContentHandler handler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(source);
		} catch (IOException | javax.xml.parsers.ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		parse(new InputSource(new StringReader(xml)), contentHandler);
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
		parse(new InputSource(in), contentHandler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
			throws IOException, SAXException {
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.name().replace('_', '-'));
		parse(source, contentHandler);
	}
}
