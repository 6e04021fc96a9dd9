/*
 * Rewrites TeX found in an NLM DOM into converter output and adds MathML next to existing TeX
 * formulas. Both texToNlm variants pick start elements and pass them to recursiveConvertNode. That
 * method walks the subtree, skips tex-math elements, and replaces each text node holding "$" or
 * "\" with the children of TexToNlm.convertFormula's result. addMmlToNlm instead visits
 * inline-formula and disp-formula elements in the root's namespace and makes sure their content
 * sits in an alternatives element. It calls addMmlNode only when a tex-math child exists without a
 * MathML math sibling.
 */
package eu.quavaza.tex.tools;

import eu.quavaza.tex.TexToNlm;
import eu.quavaza.tex.TexToNlmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DocumentConverter {

	/**
	 * Local names searched by addMmlToNlm; they are matched in the document element's namespace,
	 * so formulas in another namespace are not visited.
	 */
	private static final List<String> formulaElementNames = new ArrayList<String>(Arrays.asList("inline-formula", "disp-formula"));

	private TexToNlm converter;

	public DocumentConverter(TexToNlm converter) {
		super();
		this.converter = converter;
	}

	/**
	 * Collects all matching elements before converting any; the namespace passed to convertFormula
	 * is the root element's.
	 */
	public void texToNlm(Document d, List<String> elementNames) throws TexToNlmException {
		List<Node> nodes = new ArrayList<Node>();
		for (String elementName : elementNames) {
			nodes.addAll(DOMTools.nodeListToList(d.getElementsByTagName(elementName)));
		}
		String ns = d.getDocumentElement().getNamespaceURI();
		for (Node node : nodes) {
			recursiveConvertNode(node, ns);
		}
	}

	public void texToNlm(Document d) throws TexToNlmException {
		recursiveConvertNode(d.getDocumentElement(), d.getDocumentElement().getNamespaceURI());
	}

	private void recursiveConvertNode(Node node, String ns) throws TexToNlmException {
		if (node.getNodeName().equals("tex-math")) {
			return;
		}
		// Snapshot of the children, so inserting converted nodes and removing the text node does
		// not disturb the loop, and inserted nodes are not revisited.
		List<Node> childrenList = DOMTools.nodeListToList(node.getChildNodes());
		for (Node child : childrenList) {
			if (child.getNodeName().equals("#text")) {
				String content = child.getTextContent();
				// Text with neither a dollar sign nor a backslash is left unchanged.
				if (!content.contains("$") && !content.contains("\\")) {
					continue;
				}
				// The list starts at the text's parent, so a text node directly inside a p yields
				// a list beginning with "p".
				List<String> parents = parentList(child);
				// importNode copies the converter's node into this document; only its children are
				// inserted, so the returned node acts as a wrapper.
				List<Node> convertedList = DOMTools.nodeListToList(node.getOwnerDocument()
						.importNode(converter.convertFormula(content, ns, node.getNodeName()), true).getChildNodes());
				for (Node converted : convertedList) {
					// avoid nesting a converted paragraph inside an existing one
					if (parents.contains("p") && converted.getNodeName().equals("p")) {
						List<Node> pChildren = DOMTools.nodeListToList(converted.getChildNodes());
						for (Node pChild : pChildren) {
							node.insertBefore(pChild.cloneNode(true), child);
						}
					} else {
						node.insertBefore(converted.cloneNode(true), child);
					}
				}
				// Removed only after every converted node has been placed before it, so the output
				// takes the text's position.
				node.removeChild(child);
			} else {
				recursiveConvertNode(child, ns);
			}

		}
	}

	/**
	 * @param d
	 *            DOM NLM document
	 * 
	 * @throws TexToNlmException
	 */
	public void addMmlToNlm(Document d) throws TexToNlmException {
		String ns = d.getDocumentElement().getNamespaceURI();
		List<Node> formulaNodes = new ArrayList<Node>();
		for (String elementName : formulaElementNames)
			formulaNodes.addAll(DOMTools.nodeListToList(d.getElementsByTagNameNS(ns, elementName)));
		for (Node formulaNode : formulaNodes) {
			if (!formulaNode.hasChildNodes()) {
				System.err.println("Empty formula element in : " );
				continue;
			}
			List<Node> children = DOMTools.nodeListToList(formulaNode.getChildNodes());
			if (children.size() == 1 && children.get(0).getNodeType() == Node.TEXT_NODE) {
				System.err.println("Text only formula element in : ");
				continue;
			}
			Node alt = null;
			for (Node child : children) {
				if (child.getNodeName().equals("alternatives")) {
					alt = child;
					break;
				}
			}
			// With no alternatives child, every existing child is moved into a new alternatives
			// element, which becomes the formula's only child.
			if (alt == null) {
				alt = d.createElementNS(ns, "alternatives");
				for (Node child : children) {
					alt.appendChild(child);
				}
				formulaNode.appendChild(alt);
			}

			boolean hasMml = false;
			Node texNode = null;
			List<Node> altChildren = DOMTools.nodeListToList(alt.getChildNodes());
			for (Node child : altChildren) {
				String name;
				// Nodes created without namespace support have no local name, so the node name is
				// used instead.
				if ((name = child.getLocalName()) == null)
					name = child.getNodeName();
				if (name.equals("math") && "http://www.w3.org/1998/Math/MathML".equals(child.getNamespaceURI())) {
					hasMml = true;
				}
				// If several tex-math children exist, the last one is the one converted.
				if (name.equals("tex-math")) {
					texNode = child;
				}
			}
			if (!hasMml && texNode != null) {
				addMmlNode(texNode, ns);
			}
		}
	}

	/**
	 * Converts the TeX content of the node and inserts the resulting MathML
	 * element before it.
	 */
	private void addMmlNode(Node texNode, String ns) throws TexToNlmException {
		String formula = texNode.getTextContent();
		Node convertedNode = converter.convertFormula(formula, ns, texNode.getParentNode().getNodeName());
		Document convertedDoc = convertedNode.getOwnerDocument();
		// Only the first MathML math element of the converted result is moved into this document,
		// by adoption rather than a copy.
		Node mathNode = texNode.getOwnerDocument().adoptNode(
				convertedDoc.getElementsByTagNameNS("http://www.w3.org/1998/Math/MathML", "math").item(0));
		texNode.getParentNode().insertBefore(mathNode, texNode);
	}

	/**
	 * Collects the names of all ancestors, from the direct parent up to the document node.
	 */
	private static List<String> parentList(Node node) {
		List<String> parents = new ArrayList<String>();
		Node parent = node;
		while ((parent = parent.getParentNode()) != null) {
			parents.add(parent.getNodeName());
		}
		return parents;
	}
}
