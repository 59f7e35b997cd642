/* Working replacement of the foundation placeables API for this project: holds a placeable's type. */
package org.brarimex.foundation3.placeables;

public final class PlaceableTypeHolder {

    private final String type;

    private PlaceableTypeHolder(String type) {
        this.type = type;
    }

    public static PlaceableTypeHolder createInstance(String type) {
        return new PlaceableTypeHolder(DefaultPlaceableTypes.normalizeType(type));
    }

    public String getType() {
        return type;
    }

    public boolean isUnknown() {
        return DefaultPlaceableTypes.UNKNOWN.equals(type);
    }
}
