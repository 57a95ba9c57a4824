/*
 * Parses the bootstrap XML from a reader into a BootStrapConfig. The trimmed text of every class
 * element goes, in document order, into the class list. The name and impl attributes of every
 * implementation element become one ServiceImpl each. Any failure to build the parser, read the
 * input or parse it is rethrown as a BootStrapConfigException that keeps the cause.
 */
package com.dallara.web.di;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the bootstrap config: each &lt;class&gt; element names a service class, and each
 * &lt;implementation name="..." impl="..."/&gt; gives a service its implementation class.
 */
public class BootStrapConfigLoaderImpl {

	public BootStrapConfig load(Reader reader) throws BootStrapConfigException {
		Document doc;
		try {
			// Only well-formedness is checked here, and getElementsByTagName searches the whole
			// document, so a class element counts wherever it is nested.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new BootStrapConfigException("Unable to read bootstrap config: " + e.getMessage(), e);
		}

		BootStrapConfig config = new BootStrapConfig();
		NodeList classes = doc.getElementsByTagName("class");
		for (int i = 0; i < classes.getLength(); i++) {
			config.getClasses().add(classes.item(i).getTextContent().trim());
		}
		NodeList impls = doc.getElementsByTagName("implementation");
		for (int i = 0; i < impls.getLength(); i++) {
			Element impl = (Element) impls.item(i);
			// An absent name or impl attribute is read by the DOM as an empty string, not as null.
			config.getImplementations().add(new ServiceImpl(impl.getAttribute("name"), impl.getAttribute("impl")));
		}
		return config;
	}
}
