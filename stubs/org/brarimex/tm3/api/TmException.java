/* Working replacement of the terminology library's checked exception. */
package org.brarimex.tm3.api;

public class TmException extends Exception {

    private static final long serialVersionUID = 1L;

    public TmException(String message) {
        super(message);
    }

    public TmException(String message, Throwable cause) {
        super(message, cause);
    }
}
