package com.mivevex.app;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host fix-up: Android's default SAX parser reports local names, the JDK's does so only when it
 * is namespace aware. Named by the javax.xml.parsers.SAXParserFactory property in the build.
 */
public class HostSAXParserFactory extends SAXParserFactory {

	/**
	 * newDefaultInstance skips the lookup of the factory property, which names this class and
	 * would build it again without end.
	 */
	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	public HostSAXParserFactory() {
		factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return factory.newSAXParser();
	}

	/**
	 * Features go to the wrapped factory, so the parsers it builds carry them.
	 */
	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}
