/* Working replacement of the foundation codec base for this project: text encoders extend it. */
package org.brarimex.foundation3.codec;

public abstract class Codec {

    /** Encodes plain text for the codec's target format. */
    public abstract String encode(String content);

    /** The exception a subclass throws for an operation it does not support. */
    protected UnsupportedOperationException notImplemented() {
        return new UnsupportedOperationException(getClass().getSimpleName() + ": not implemented");
    }
}
