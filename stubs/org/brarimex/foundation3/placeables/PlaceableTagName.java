/* Working replacement of the foundation placeables API for this project: the XLIFF inline element names. */
package org.brarimex.foundation3.placeables;

public enum PlaceableTagName {
    BPT("bpt"), EPT("ept"), PH("ph"), IT("it"), BX("bx"), EX("ex"), X("x");

    private final String tagName;

    PlaceableTagName(String tagName) {
        this.tagName = tagName;
    }

    public String tagName() {
        return tagName;
    }
}
