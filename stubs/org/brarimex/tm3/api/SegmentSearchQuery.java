/* Working replacement of the terminology library's single-segment term query. */
package org.brarimex.tm3.api;

public class SegmentSearchQuery {

    private XliffTmSegment segment;
    private QueryMatchLocation location = QueryMatchLocation.SOURCE;
    private boolean fuzzySearchEnabled;
    private boolean markCaseDiffFuzzy;
    private int maxResults = Integer.MAX_VALUE;

    public XliffTmSegment getSegment() {
        return segment;
    }

    public void setSegment(XliffTmSegment segment) {
        this.segment = segment;
    }

    /** Only the source is searched. */
    public void setLocation(QueryMatchLocation location) {
        this.location = location;
    }

    public boolean isFuzzySearchEnabled() {
        return fuzzySearchEnabled;
    }

    public void setFuzzySearchEnabled(boolean fuzzySearchEnabled) {
        this.fuzzySearchEnabled = fuzzySearchEnabled;
    }

    public boolean isMarkCaseDiffFuzzy() {
        return markCaseDiffFuzzy;
    }

    public void setMarkCaseDiffFuzzy(boolean markCaseDiffFuzzy) {
        this.markCaseDiffFuzzy = markCaseDiffFuzzy;
    }

    /** The most term hits the search returns. */
    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
