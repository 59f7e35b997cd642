/* Working replacement of the foundation placeables API for this project: normalises a placeable type
   (an XLIFF ctype such as "bold", "x-custom" or "unknown"). */
package org.brarimex.foundation3.placeables;

public final class DefaultPlaceableTypes {

    public static final String UNKNOWN = "unknown";

    private DefaultPlaceableTypes() {
    }

    /** The trimmed type; blank gives "unknown". Values are kept as given so that ctype round-trips. */
    public static String normalizeType(String type) {
        return type == null || type.trim().isEmpty() ? UNKNOWN : type.trim();
    }
}
