/* Working replacement of the foundation TXML names for this project: the standard segment attributes. */
package org.brarimex.foundation3.txml;

public final class ElementNames {

    /** Attribute names that are part of the TXML format itself, as opposed to custom ones. */
    public static final String[] predefinedTranslatableAttributes = {
        "id", "segmentId", "locked", "modified", "score", "wordcount"
    };

    private ElementNames() {
    }
}
