/* Working replacement of the foundation placeables API for this project: how a placeable closes. */
package org.brarimex.foundation3.placeables;

public enum PlaceableClosingType {
    OPEN, CLOSE, STANDALONE
}
