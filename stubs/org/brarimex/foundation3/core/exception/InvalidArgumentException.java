/* Working replacement of the foundation argument exception for this project: unchecked. */
package org.brarimex.foundation3.core.exception;

public class InvalidArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message) {
        super(message);
    }
}
