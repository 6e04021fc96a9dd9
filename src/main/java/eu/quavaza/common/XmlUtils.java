package eu.quavaza.common;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Factories for the XML parsers and XSLT processors used by the converters.
 */
public final class XmlUtils {

	private XmlUtils() {
	}

	public static DocumentBuilderFactory namespaceAwareDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}

	/**
	 * The JDK's own XSLT 1.0 processor; Saxon's jar registers itself as the JAXP default, so
	 * newInstance() would give Saxon.
	 */
	public static TransformerFactory transformerFactory() {
		return TransformerFactory.newDefaultInstance();
	}

	public static TransformerFactory saxonTransformerFactory() {
		return new net.sf.saxon.TransformerFactoryImpl();
	}
}
