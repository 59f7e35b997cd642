/* Working replacement of the terminology library's highlighted range: a position with its highlight kind. */
package org.brarimex.tm3.commonlayer.util.highlight;

import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;

public class HighlightedHit extends HitPosition {

    private final HighlightedTermType type;

    public HighlightedHit(int offset, int length, HighlightedTermType type) {
        super(offset, length);
        this.type = type;
    }

    public HighlightedTermType getType() {
        return type;
    }
}
