/*
 * Checked exception that carries a message, a cause or both, so callers must catch or declare it.
 */
package org.brarimex.bilingualreview;

public class TransCheckException extends Exception {
    protected static final long serialVersionUID = 1L;

    public TransCheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransCheckException(String message) {
        super(message);
    }

    public TransCheckException(Throwable cause) {
        super(cause);
    }
}
