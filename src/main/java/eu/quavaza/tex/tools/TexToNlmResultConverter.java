/*
 * Turns a DOM tree into an XML string after passing each top-level element through the
 * selectMml.xsl stylesheet. Each thread keeps its own Transformers, holding the stylesheet
 * transformer and a plain copier. selectMml replaces each element child of the start node with the
 * stylesheet's output. toString then serializes the children one by one into a single string.
 */
package eu.quavaza.tex.tools;

import eu.quavaza.common.QuavazaThreadLocal;
import eu.quavaza.common.XmlUtils;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TexToNlmResultConverter {

	/**
	 * Both transformers write XML without a declaration, so the pieces serialized by toString can
	 * be joined directly.
	 */
	private static class Transformers {

		private final Transformer copier;
		private final Transformer mmlSelector;

		Transformers() throws TransformerConfigurationException {
			TransformerFactory factory = XmlUtils.saxonTransformerFactory();
			copier = factory.newTransformer();
			setupTransformer(copier);
			// The stylesheet is loaded from the classpath, beside this class.
			InputStream selectMml = TexToNlmResultConverter.class.getResourceAsStream("selectMml.xsl");
			mmlSelector = factory.newTransformer(new StreamSource(selectMml));
			setupTransformer(mmlSelector);
		}

		private void setupTransformer(Transformer transformer) {
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty("omit-xml-declaration", "yes");
		}

		public Transformer getCopier() {
			return copier;
		}

		public Transformer getMmlSelector() {
			return mmlSelector;
		}
	}

	/**
	 * A Transformer object is not thread-safe, so each thread gets its own pair.
	 */
	private static ThreadLocal<Transformers> transformers = new QuavazaThreadLocal<Transformers>() {
		@Override
		protected Transformers createInitialValue() throws TransformerConfigurationException {
			return new Transformers();
		}
	};

	public String selectMml(Node n) throws TransformerException {
		Node source = n;
		if (n.getNodeType() == Node.DOCUMENT_NODE) {
			source = ((Document) n).getDocumentElement();
		}
		Transformers xslt = transformers.get();

		// replace each element child with the result of the MathML selection
		for (Node child : DOMTools.nodeListToList(source.getChildNodes())) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// A DOMResult with child as its next sibling inserts the output before child,
				// which is then removed, keeping the original order.
				xslt.getMmlSelector().transform(new DOMSource(child), new DOMResult(source, child));
				source.removeChild(child);
			}
		}
		// For a Document, its children include the root element, so the whole root is written; for
		// an element, only its children are written, without the element's own tags.
		return toString(n, xslt.getCopier());
	}

	private String toString(Node e, Transformer transformer) throws TransformerException {
		StringWriter sw = new StringWriter();
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Each child, text included, is serialized separately and appended to the same writer.
			transformer.transform(new DOMSource(children.item(i)), new StreamResult(sw));
		}
		return sw.toString();
	}

}
