/*
 * Tests DocumentConverter on small NLM bodies parsed into namespaced DOM documents. texToNlm turns
 * TeX in text into inline formulas, either everywhere or only inside the named elements.
 * addMmlToNlm puts MathML beside existing tex-math inside alternatives.
 * TexToNlmResultConverter.selectMml then serializes the document keeping only the MathML.
 */
package eu.quavaza.tex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.quavaza.common.XmlUtils;
import eu.quavaza.tex.TexToNlm;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DocumentConverterTest {
	private static final String NS = "http://example.org/nlm";
	private static final String MML = "http://www.w3.org/1998/Math/MathML";

	private static Document parse(String body) throws Exception {
		// The body is wrapped in article and body in the NLM namespace, and parsed
		// namespace-aware, so the NS-based lookups below match.
		String xml = "<article xmlns='" + NS + "'><body>" + body + "</body></article>";
		return XmlUtils.namespaceAwareDocumentBuilderFactory().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void texToNlmConvertsTextButNotTexMath() throws Exception {
		Document d = parse("<p>Let $x^2$ be <inline-formula><tex-math>$y$</tex-math></inline-formula>.</p>");
		new DocumentConverter(new TexToNlm()).texToNlm(d);
		Element p = (Element) d.getElementsByTagNameNS(NS, "p").item(0);
		assertEquals(1, d.getElementsByTagNameNS(NS, "p").getLength());
		// Two formulas are expected: the one made from $x^2$ and the existing one, whose tex-math
		// text stays untouched.
		assertEquals(2, p.getElementsByTagNameNS(NS, "inline-formula").getLength());
		assertEquals(1, p.getElementsByTagNameNS(MML, "msup").getLength());
		assertEquals("$y$", d.getElementsByTagNameNS(NS, "tex-math").item(0).getTextContent());
	}

	@Test
	public void texToNlmConvertsOnlyInsideTheNamedElements() throws Exception {
		Document d = parse("<p>Keep $a$ <inline-formula>$x^2$</inline-formula></p>");
		new DocumentConverter(new TexToNlm()).texToNlm(d, List.of("inline-formula"));
		Element formula = (Element) d.getElementsByTagNameNS(NS, "inline-formula").item(0);
		assertEquals(MML, formula.getFirstChild().getNamespaceURI());
		// Only the element's content is converted, leaving a single MathML child, while the text
		// of the surrounding p keeps its $a$.
		assertEquals(1, formula.getChildNodes().getLength());
		assertEquals("Keep $a$ ", d.getElementsByTagNameNS(NS, "p").item(0).getFirstChild().getTextContent());
	}

	@Test
	public void addMmlToNlmAddsMathMlBesideTexMathOnce() throws Exception {
		Document d = parse("<p>A <inline-formula><tex-math>$x^2$</tex-math></inline-formula>"
				+ "<disp-formula/></p>");
		DocumentConverter converter = new DocumentConverter(new TexToNlm());
		converter.addMmlToNlm(d);
		// The second call must not add another alternative, so alternatives still has exactly two
		// children.
		converter.addMmlToNlm(d);
		Element alternatives = (Element) d.getElementsByTagNameNS(NS, "alternatives").item(0);
		assertEquals(2, alternatives.getChildNodes().getLength());
		assertEquals("msup", ((Element) alternatives.getFirstChild()).getFirstChild().getLocalName());
		assertEquals("tex-math", alternatives.getLastChild().getLocalName());
		// A disp-formula with no tex-math gets nothing added.
		assertFalse(d.getElementsByTagNameNS(NS, "disp-formula").item(0).hasChildNodes());
	}

	@Test
	public void selectMmlKeepsTheMathMlOfAlternatives() throws Exception {
		Document d = parse("<p>A <inline-formula><tex-math>$x^2$</tex-math></inline-formula></p>");
		new DocumentConverter(new TexToNlm()).addMmlToNlm(d);
		String selected = new TexToNlmResultConverter().selectMml(d);
		assertTrue(selected, selected.contains("A <inline-formula><math xmlns=\"" + MML + "\"><msup>"));
		assertFalse(selected, selected.contains("tex-math"));
	}
}
