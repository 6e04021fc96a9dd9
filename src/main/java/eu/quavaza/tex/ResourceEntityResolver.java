/*
 * Resolves XML external entities from the classpath. The system id "unknown.dtd" is mapped to the
 * bundled MathML 2 DTD, and references relative to a resource already loaded this way are looked
 * up beside it. Returning null leaves the parser's default resolution in place.
 */
package eu.quavaza.tex;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

public class ResourceEntityResolver implements EntityResolver2 {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		// No base URI is passed, so only the "unknown.dtd" case can match here.
		return resolveEntity(null, publicId, null, systemId);
	}

	@Override
	public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException,
			IOException {
		if (systemId.equals("unknown.dtd")) {
			InputSource is = new InputSource(getClass().getResourceAsStream("mml-dtd/mathml2.dtd"));
			// The system id is given as a resource path so that relative references inside the DTD
			// arrive here with it as their base.
			is.setSystemId("/mml-dtd/mathml2.dtd");
			return is;
		}
		if (baseURI != null) {
			String path = baseURI.replaceFirst("^file:/", "");
			// For a base of "file:/mml-dtd/mathml2.dtd" and a system id of "x.ent", the path
			// becomes "mml-dtd/x.ent", which is resolved relative to this package.
			path = path.replaceFirst("[^/]+$", systemId);
			InputStream istr = TexToNlm.class.getResourceAsStream(path);
			if (istr != null) {
				InputSource is = new InputSource(istr);
				is.setSystemId("/" + path);
				return is;
			}
		}
		return null;
	}

	@Override
	public InputSource getExternalSubset(String name, String baseURI) throws SAXException, IOException {
		return null;
	}

}
