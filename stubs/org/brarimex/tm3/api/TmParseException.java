/* Working replacement of the terminology library's parse error (unreadable configuration or content). */
package org.brarimex.tm3.api;

public class TmParseException extends TmException {

    private static final long serialVersionUID = 1L;

    public TmParseException(String message) {
        super(message);
    }

    public TmParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
