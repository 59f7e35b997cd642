/* Working replacement of the foundation placeables API for this project: the native code a placeable
   stands for (the text inside an XLIFF inline element, e.g. "<b>"). */
package org.brarimex.foundation3.placeables;

public final class PlaceableContent {

    private final String text;

    public PlaceableContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
