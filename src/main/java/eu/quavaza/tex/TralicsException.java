package eu.quavaza.tex;

/**
 * Signals that Tralics could not be set up or run, with a message, a cause, or both.
 */
public class TralicsException extends Exception {
	private static final long serialVersionUID = -1518863297053545202L;

	public TralicsException(String message, Throwable cause) {
		super(message, cause);
	}

	public TralicsException(String message) {
		super(message);
	}

	public TralicsException(Throwable cause) {
		super(cause);
	}
}
