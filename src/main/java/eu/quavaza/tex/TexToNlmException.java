package eu.quavaza.tex;

/**
 * Signals that a TeX-to-NLM conversion failed, usually wrapping a Tralics, I/O or XML error as its
 * cause.
 */
public class TexToNlmException extends Exception {
	private static final long serialVersionUID = -9207925830104051294L;
	public TexToNlmException(String message) {
		super(message);
	}

	public TexToNlmException(String message, Throwable cause) {
		super(message, cause);
	}

	public TexToNlmException(Throwable cause) {
		super(cause);
	}
}
