package eu.quavaza.tex.tools;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the tools.
 */
public final class DOMTools {

	private DOMTools() {
	}

	/**
	 * A copy of the live list, so callers can change the tree while they walk it.
	 */
	public static List<Node> nodeListToList(NodeList nodeList) {
		List<Node> result = new ArrayList<Node>(nodeList.getLength());
		for (int i = 0; i < nodeList.getLength(); i++) {
			result.add(nodeList.item(i));
		}
		return result;
	}
}
