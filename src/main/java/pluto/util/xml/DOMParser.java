/*
 * Creates a fresh non-validating DOM builder for each call and uses it to parse a path or URI, or
 * to make an empty document.
 */
package pluto.util.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

////////////////////////////////////////////////////////////////////////////////
/**
 * DOMParser Class.
 */
////////////////////////////////////////////////////////////////////////////////
public class DOMParser {

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without coalescing, CDATA sections stay separate nodes instead of being merged into the
		// text.
		factory.setCoalescing(false);
		factory.setValidating(false);
		// Turns off loading of external DTDs; a parser that does not know this feature makes
		// setFeature throw.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder();
	}

	/**
	 * parses a file path or a URL.
	 */
	public static Document getDocumentFromUrl(String url) throws Exception {
		File file = new File(url);
		if (file.exists()) return newBuilder().parse(file);
		return newBuilder().parse(url);
	}

	public static Document getEmptyDocument() throws Exception {
		return newBuilder().newDocument();
	}
}

/* eof */
