/* Working replacement of the terminology library's highlight result: sorted, non-overlapping source and target ranges,
   and where each suggested target term occurs in the target. */
package org.brarimex.tm3.commonlayer.util.highlight;

import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.Term;

public class HighlightingResult {

    private final List<HighlightedHit> source;
    private final List<HighlightedHit> target;
    private final Map<Term, List<HitPosition>> targetTerms;

    public HighlightingResult(List<HighlightedHit> source, List<HighlightedHit> target,
            Map<Term, List<HitPosition>> targetTerms) {
        this.source = source;
        this.target = target;
        this.targetTerms = targetTerms;
    }

    public List<HighlightedHit> getSource() {
        return source;
    }

    public List<HighlightedHit> getTarget() {
        return target;
    }

    public Map<Term, List<HitPosition>> getTargetTerms() {
        return targetTerms;
    }
}
