/* Working replacement of the terminology library's search hit: one range of a segment and its glossary suggestions. */
package org.brarimex.tm3.api.glossary;

import java.util.Arrays;

public class SegmentTermHit {

    private final String segmentId;
    private final HitPosition range;
    private final Term[] suggestions;

    public SegmentTermHit(String segmentId, HitPosition range, Term[] suggestions) {
        this.segmentId = segmentId;
        this.range = range;
        this.suggestions = suggestions;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public HitPosition getRange() {
        return range;
    }

    public Term[] getSuggestions() {
        return suggestions;
    }

    @Override
    public String toString() {
        return segmentId + "@" + range + Arrays.toString(suggestions);
    }
}
