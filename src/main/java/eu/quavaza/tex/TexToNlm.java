/*
 * Converts TeX into a DOM element. A formula or document is written to a temporary .tex file, or a
 * caller's file is used as is; Tralics is run on it, and the XML it produces is parsed and passed
 * through the tralicsXmlToNlm.xsl stylesheet. The parser and transformers are held per thread, so
 * one TexToNlm can be used from several threads. Every file a conversion creates is removed
 * afterwards unless deleteTemp is turned off, and output is always read from the directory of the
 * .tex file.
 */
package eu.quavaza.tex;

import eu.quavaza.common.QuavazaThreadLocal;
import eu.quavaza.common.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TexToNlm {
	/**
	 * The resolver lets DTD references in the Tralics output be loaded from the classpath.
	 */
	private static final ThreadLocal<DocumentBuilder> db = new QuavazaThreadLocal<DocumentBuilder>() {
		@Override
		protected DocumentBuilder createInitialValue() throws ParserConfigurationException {
			DocumentBuilderFactory factory = XmlUtils.namespaceAwareDocumentBuilderFactory();
			DocumentBuilder result = factory.newDocumentBuilder();
			result.setEntityResolver(new ResourceEntityResolver());
			return result;
		}
	};
	/**
	 * This transformer is reused across calls on the same thread, so readTralicsResult resets its
	 * parameters each time.
	 */
	private static final ThreadLocal<Transformer> xmlFixer = new QuavazaThreadLocal<Transformer>() {
		@Override
		protected Transformer createInitialValue() throws TransformerConfigurationException {
			StreamSource source = new StreamSource(TexToNlm.class.getResourceAsStream("tralicsXmlToNlm.xsl"));
			return XmlUtils.transformerFactory().newTransformer(source);
		}
	};

	/**
	 * Used only by main, to print the result.
	 */
	private static final ThreadLocal<Transformer> xmlFormatter = new QuavazaThreadLocal<Transformer>() {
		@Override
		protected Transformer createInitialValue() throws TransformerConfigurationException {
			StreamSource source = new StreamSource(TexToNlm.class.getResourceAsStream("copyNoSpaces.xsl"));
			Transformer result = XmlUtils.transformerFactory().newTransformer(source);
			result.setOutputProperty(OutputKeys.METHOD, "xml");
			return result;
		}
	};

	// params:
	private File workingDir;
	private boolean deleteTemp = true;
	// end of params
	private final Tralics tralics;

	public void setWorkingDir(File workingDir) {
		this.workingDir = workingDir;
	}

	public void setDeleteTemp(boolean deleteTemp) {
		this.deleteTemp = deleteTemp;
	}

	public static void main(String[] args) throws ParserConfigurationException, IOException, TransformerException,
			TexToNlmException {

		TexToNlm ttn = new TexToNlm();
		String formula = "";
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String s;
		// Input stops at end of stream or at the first empty line.
		while ((s = in.readLine()) != null && s.length() != 0) {
			formula += s + "\n";
		}

		Element e = ttn.convertFormula(formula);
		DOMSource d = new DOMSource(e);
		xmlFormatter.get().transform(d, new StreamResult(System.out));
	}

	public TexToNlm() throws ParserConfigurationException, TexToNlmException {
		this(makeDefaultTralics());

	}

	private static Tralics makeDefaultTralics() throws TexToNlmException {
		try {
			return new DefaultTralics();
		} catch (TralicsException e) {
			throw new TexToNlmException(e);
		}
	}

	public TexToNlm(Tralics tralics) throws ParserConfigurationException {
		this.tralics = tralics;
		// The default working directory is "tex2nlm" under the system temp directory. Call the
		// setter before converting to use another one.
		setWorkingDir(new File(System.getProperty("java.io.tmpdir"), "tex2nlm"));
	}

	public Element convertFormula(String formula) throws TexToNlmException {
		return convertFormula(formula, null, null);
	}

	public Element convertFormula(String formula, String ns, String parent) throws TexToNlmException {
		// For example, "  \noindent x^2 " becomes "\n x^2 ", which is trimmed and wrapped as
		// "\vbox{x^2}".
		formula = formula.replaceAll("\\\\noindent", "\n");
		formula = "\\vbox{" + formula.trim() + "}";
		String resultFileName = convert(formula);
		return readTralicsResult(workingDir, resultFileName, ns, parent);
	}

	public Element convertDocument(String document, String ns) throws TexToNlmException {
		String resultFileName = convert(document);
		return readTralicsResult(workingDir, resultFileName, ns, null);
	}

	/**
	 * Returns the base name of the temporary file. Tralics writes baseName.xml beside it in
	 * workingDir.
	 */
	private String convert(String tex) throws TexToNlmException {
		workingDir.mkdirs();
		String tempName = "";
		File texFile = null;

		try {
			Random random = ThreadLocalRandom.current();
			// createNewFile fails atomically if the name is taken, so the loop retries until it
			// reserves an unused name. For example, 42 becomes "000000042".
			do {
				tempName = String.format("%09d", random.nextInt(999999999));
				texFile = new File(workingDir, tempName + ".tex");
			} while (!texFile.createNewFile());
		} catch (IOException e) {
			throw new TexToNlmException("Problem writing temporary file, probably lacking write rights in temp folder : "
					+ workingDir.getPath(), e);
		}

		try {
			// The document class line comes first, followed by the TeX on a new line, written in
			// the platform default charset.
			Writer out = new OutputStreamWriter(new FileOutputStream(texFile));
			try {
				out.write("\\documentclass{eudmltexmml}");
				out.write("\n" + tex);
			} catch (IOException e) {
				throw new TexToNlmException("Problem writing temporary file, probably lacking write rights : "
						+ texFile.getPath(), e);
			} finally {
				out.close();
			}
			tralics.run(texFile);
		} catch (Exception e) {
			throw new TexToNlmException(e);
		} finally {
			// Only the .tex file is removed here. readTralicsResult removes the outputs.
			if (deleteTemp) {
				texFile.delete();
			}
		}
		return tempName;
	}

	public Element convertTexFile(File texFile) throws TexToNlmException {
		return convertTexFile(texFile, null);
	}

	public Element convertTexFile(File texFile, String ns) throws TexToNlmException {
		try {
			tralics.run(texFile);
			// The base name drops a trailing ".tex", so "dir/b.tex" is read as dir/b.xml. The
			// input file itself is kept.
			return readTralicsResult(texFile.getParentFile(), texFile.getName().replaceFirst("\\.tex$", ""), ns, null);
		} catch (TralicsException e) {
			throw new TexToNlmException(e);
		}
	}

	private Element readTralicsResult(File dir, String baseName, String ns, String parent)
			throws TexToNlmException {
		File xmlFile = new File(dir, baseName + ".xml");
		File logFile = new File(dir, baseName + ".log");
		// Tralics output is expected as baseName.xml, baseName.log and baseName_.bbl.
		File bblFile = new File(dir, baseName + "_.bbl");

		Document result = db.get().newDocument();

		try {
			Transformer fixer = xmlFixer.get();
			// Parameters from the previous call on this thread would otherwise carry over when
			// parent or ns is null.
			fixer.clearParameters();
			if (parent != null) {
				fixer.setParameter("parent", parent);
			}
            if (ns != null) {
                fixer.setParameter("namespace", ns);
            }
			fixer.transform(new DOMSource(db.get().parse(xmlFile)), new DOMResult(result));
		} catch (TransformerException e) {
			throw new TexToNlmException("Problem when transforming tralics result xml to nlm format", e);
		} catch (SAXException e) {
			throw new TexToNlmException("Problem when parsing tralics result xml", e);
		} catch (IOException e) {
			throw new TexToNlmException("Cannot find/read tralics result xml", e);
		} finally {
			// Runs on success and failure alike, so a failed parse does not leave output files
			// behind.
			if (deleteTemp) {
				xmlFile.delete();
				logFile.delete();
				bblFile.delete();
			}
		}
		return result.getDocumentElement();
	}

}
