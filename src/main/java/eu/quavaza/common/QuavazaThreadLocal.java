package eu.quavaza.common;

/**
 * A ThreadLocal whose initial value is made by {@link #createInitialValue()}, which may throw; a
 * failure is rethrown unchecked, with its cause.
 */
public abstract class QuavazaThreadLocal<T> extends ThreadLocal<T> {

	@Override
	protected T initialValue() {
		try {
			return createInitialValue();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create the initial value of a thread local", e);
		}
	}

	protected abstract T createInitialValue() throws Exception;
}
