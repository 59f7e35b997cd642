/* Working replacement of the terminology library's batch term query: the segments to search and the match options. */
package org.brarimex.tm3.api;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;

public class BatchSegmentSearchQuery {

    private List<XliffSegment> segments;
    private QueryMatchLocation location = QueryMatchLocation.SOURCE;
    private boolean fuzzySearchEnabled;
    private boolean markCaseDiffFuzzy;

    public List<XliffSegment> getSegments() {
        return segments;
    }

    public void setSegments(List<XliffSegment> segments) {
        this.segments = segments;
    }

    /** Only the source is searched. */
    public void setLocation(QueryMatchLocation location) {
        this.location = location;
    }

    /** True: a term that is only the start of a longer word is also reported (as fuzzy). */
    public boolean isFuzzySearchEnabled() {
        return fuzzySearchEnabled;
    }

    public void setFuzzySearchEnabled(boolean fuzzySearchEnabled) {
        this.fuzzySearchEnabled = fuzzySearchEnabled;
    }

    /** True: a match that differs from the term only in case is reported as fuzzy. */
    public boolean isMarkCaseDiffFuzzy() {
        return markCaseDiffFuzzy;
    }

    public void setMarkCaseDiffFuzzy(boolean markCaseDiffFuzzy) {
        this.markCaseDiffFuzzy = markCaseDiffFuzzy;
    }
}
