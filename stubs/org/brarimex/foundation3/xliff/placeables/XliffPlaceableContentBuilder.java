/* Working replacement of the foundation XLIFF placeables API for this project: collects the native code
   of an XLIFF inline element. */
package org.brarimex.foundation3.xliff.placeables;

import org.brarimex.foundation3.placeables.PlaceableContent;

public class XliffPlaceableContentBuilder {

    private final StringBuilder text = new StringBuilder();

    public void addText(String s) {
        text.append(s);
    }

    public PlaceableContent getPlaceableContent() {
        return new PlaceableContent(text.toString());
    }
}
