/* Working replacement of the foundation placeables API for this project: builds a translatable content,
   an ordered list of text runs and placeables. */
package org.brarimex.foundation3.placeables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TranslatableContentBuilder {

    public enum TranslatableContentType {
        SEGMENT
    }

    public static class TranslatableContent {

        private final List<Object> items = new ArrayList<Object>();

        /** The text runs (String) and placeables (TypedPlaceable), in order. */
        public List<Object> getItems() {
            return Collections.unmodifiableList(items);
        }
    }

    private final TranslatableContent content = new TranslatableContent();

    /** type: the kind of content (only segments are built in this project). */
    public TranslatableContentBuilder(TranslatableContentType type) {
    }

    public void addText(String text) {
        content.items.add(text);
    }

    public void addPlaceable(TypedPlaceable placeable) {
        content.items.add(placeable);
    }

    public void addIsolatedPlaceable(TypedPlaceable placeable) {
        placeable.isolated = true;
        content.items.add(placeable);
    }

    public TranslatableContent getTranslatableContent() {
        return content;
    }
}
