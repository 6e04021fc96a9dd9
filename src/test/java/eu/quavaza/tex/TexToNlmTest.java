/*
 * Tests TexToNlm through main, convertFormula, convertDocument and convertTexFile, along with
 * DefaultTralics configuration and how failures are reported. Each test builds its own converter,
 * and the TemporaryFolder rule gives fresh directories for temporary and .tex files. Results are
 * checked as DOM elements, or as printed XML when main is used. The assertFails helper expects a
 * TexToNlmException and optionally checks the start of its message.
 */
package eu.quavaza.tex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class TexToNlmTest {
	/**
	 * The namespace handed to the converter; results are searched with getElementsByTagNameNS in
	 * it, so a wrong namespace would find zero elements.
	 */
	private static final String NS = "http://example.org/nlm";
	private static final String MML = "http://www.w3.org/1998/Math/MathML";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mainConvertsStandardInputUpToAnEmptyLine() throws Exception {
		// The real streams are saved and restored in finally, so later tests do not read from or
		// print to the replaced ones.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// The blank line ends the input that main reads, so only the first paragraph may
			// appear in the output.
			System.setIn(new ByteArrayInputStream("Let $x^2+1$ be.\n\nNot read $y$.\n".getBytes()));
			// Autoflush makes sure everything printed is already in the buffer before it is read.
			System.setOut(new PrintStream(printed, true));
			TexToNlm.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String xml = printed.toString();
		assertTrue(xml, xml.contains("<body><p>Let <inline-formula><math xmlns=\"" + MML + "\"><mrow><msup><mi>x</mi><mn>2</mn>"));
		assertFalse(xml, xml.contains("Not read"));
	}

	@Test
	public void convertFormulaPutsTheResultInTheNamespaceAndParent() throws Exception {
		TexToNlm ttn = new TexToNlm();
		// Both $..$ and \(..\) count as inline math, and \noindent is expected to start a second
		// paragraph: 2 p and 2 inline-formula.
		Element body = ttn.convertFormula("One $a$.\n\\noindent Two \\(b\\).", NS, "sec");
		assertEquals("sec", body.getLocalName());
		assertEquals(2, body.getElementsByTagNameNS(NS, "p").getLength());
		assertEquals(2, body.getElementsByTagNameNS(NS, "inline-formula").getLength());

		// With inline-formula as the parent name, the result is expected to have exactly two
		// children: the first in the MathML namespace, the last with text "b".
		Element formula = ttn.convertFormula("$a$ and \\[b\\]", NS, "inline-formula");
		assertEquals(2, formula.getChildNodes().getLength());
		assertEquals(MML, formula.getFirstChild().getNamespaceURI());
		assertEquals("b", formula.getLastChild().getTextContent());
	}

	@Test
	public void convertDocumentGivesParagraphsAndDisplayMath() throws Exception {
		// A null namespace gives unqualified elements, so the checks below use
		// getElementsByTagName.
		Element body = new TexToNlm().convertDocument(
				"\\begin{document}\nFirst \\emph{one}.\n\nSecond:\n$$\\frac{a}{b}$$\n\\end{document}\n", null);
		assertEquals("body", body.getNodeName());
		assertEquals(2, body.getElementsByTagName("p").getLength());
		assertEquals("First one.", body.getElementsByTagName("p").item(0).getTextContent());
		Element display = (Element) body.getElementsByTagName("disp-formula").item(0);
		assertEquals(1, display.getElementsByTagNameNS(MML, "mfrac").getLength());
	}

	@Test
	public void temporaryFilesAreKeptInTheWorkingDirOrBesideTheTexFile() throws Exception {
		TexToNlm ttn = new TexToNlm();
		File work = folder.newFolder("work");
		ttn.setWorkingDir(work);
		ttn.setDeleteTemp(false);
		// With deleteTemp off, one conversion leaves exactly two files in the working directory.
		ttn.convertFormula("$x$");
		assertEquals(2, work.list().length);

		File tex = new File(folder.newFolder("doc"), "paper.tex");
		Files.writeString(tex.toPath(), "\\documentclass{article}\n\\begin{document}\nSee $y$.\n\\end{document}\n");
		Element body = ttn.convertTexFile(tex, NS);
		assertEquals(1, body.getElementsByTagNameNS(NS, "inline-formula").getLength());
		// convertTexFile writes its XML result beside the .tex file, with the same base name.
		assertTrue(new File(tex.getParentFile(), "paper.xml").exists());
	}

	@Test
	public void defaultTralicsUnpacksItsBuildWhereThePropertiesSay() throws Exception {
		// nanoTime makes the directory new on each run; the ${java.io.tmpdir} placeholder is left
		// for DefaultTralics to expand.
		String location = "${java.io.tmpdir}/tralics-" + System.nanoTime() + "/bin";
		Properties p = new Properties();
		p.setProperty(DefaultTralics.TRALICS_LOCATION_PROPERTY_NAME, location);
		DefaultTralics tralics = new DefaultTralics(p);
		assertTrue(tralics.isProperlyConfigured());
		assertTrue(new File(location.replace("${java.io.tmpdir}", System.getProperty("java.io.tmpdir"))).isDirectory());
		assertEquals(1, new TexToNlm(tralics).convertFormula("$x$").getElementsByTagNameNS(MML, "math").getLength());

		// An unknown program name must make the configuration check fail.
		p.setProperty(DefaultTralics.TRALICS_NAME_PROPERTY_NAME, "missing");
		assertFalse(new DefaultTralics(p).isProperlyConfigured());
	}

	@Test
	public void failuresSurfaceAsTexToNlmException() throws Exception {
		DefaultTralics slow = new DefaultTralics();
		slow.setTimeout(0);
		// A zero timeout is expected to make the run fail; any message is accepted.
		assertFails(() -> new TexToNlm(slow).convertFormula("$x$"), null);

		TexToNlm ttn = new TexToNlm();
		assertFails(() -> ttn.convertTexFile(new File(folder.getRoot(), "missing.tex")), "Cannot find/read tralics result xml");

		// The working directory lies under a regular file, so it cannot be created and writing the
		// temporary file fails.
		ttn.setWorkingDir(new File(folder.newFile("plain"), "sub"));
		assertFails(() -> ttn.convertFormula("$x$"), "Problem writing temporary file");
	}

	/**
	 * Unlike Runnable, this lets the lambdas throw checked exceptions.
	 */
	private interface Conversion {
		void run() throws Exception;
	}

	private static void assertFails(Conversion conversion, String message) throws Exception {
		try {
			conversion.run();
			// The AssertionError thrown by fail is not a TexToNlmException, so it escapes the
			// catch and fails the test.
			fail("no TexToNlmException");
		} catch (TexToNlmException e) {
			assertTrue(e.getMessage(), message == null || e.getMessage().startsWith(message));
		}
	}
}
