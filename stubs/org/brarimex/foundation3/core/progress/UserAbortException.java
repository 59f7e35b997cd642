/* Working replacement of the foundation abort signal for this project: unchecked, thrown when the user stops a run. */
package org.brarimex.foundation3.core.progress;

public class UserAbortException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserAbortException() {
        super("User abort");
    }
}
