/* Working replacement of the terminology library's term highlighter: turns the search hits of a segment into sorted,
   non-overlapping source ranges (EXACT/FUZZY, *_NO_MATCH when no suggested target term occurs in the target) and the
   target ranges where the suggested target terms occur. */
package org.brarimex.tm3.commonlayer.util.highlight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;

public class TermHighlighter {

    /**
     * @param source the source ptag text the hits were found in
     * @param target the target ptag text
     * @param markSource whether source ranges are returned
     * @param markTarget whether target ranges are returned
     * @param ignoreCase whether a target term may differ in case
     * @param substringEnable whether a term may be the start of a longer word (else whole words only)
     * @param terminologyHighlight false gives an empty result
     * @param checkTarget whether source ranges get the *_NO_MATCH kind when their target terms are missing
     */
    public HighlightingResult highlight(String source, String target, List<SegmentTermHit> hits, boolean markSource,
            boolean markTarget, boolean ignoreCase, boolean substringEnable, boolean terminologyHighlight,
            boolean checkTarget) {
        List<HighlightedHit> sourceHits = new ArrayList<HighlightedHit>();
        List<HighlightedHit> targetHits = new ArrayList<HighlightedHit>();
        Map<Term, List<HitPosition>> targetTerms = new LinkedHashMap<Term, List<HitPosition>>();
        HighlightingResult result = new HighlightingResult(sourceHits, targetHits, targetTerms);
        if (!terminologyHighlight || source == null || hits == null) {
            return result;
        }
        TermMatcher sourceText = new TermMatcher(source);
        TermMatcher targetText = new TermMatcher(target == null ? "" : target);

        // The ranges whose text is a suggested source term, each with all suggestions on it.
        Map<String, HitPosition> ranges = new LinkedHashMap<String, HitPosition>();
        Map<HitPosition, List<Term>> rangeTerms = new IdentityHashMap<HitPosition, List<Term>>();
        for (SegmentTermHit hit : hits) {
            HitPosition range = hit.getRange();
            String key = range.getOffset() + ":" + range.getLength();
            if (!ranges.containsKey(key)) {
                ranges.put(key, range);
                rangeTerms.put(range, new ArrayList<Term>());
            }
            for (Term term : hit.getSuggestions()) {
                rangeTerms.get(ranges.get(key)).add(term);
            }
        }
        List<HitPosition> candidates = new ArrayList<HitPosition>();
        for (HitPosition range : ranges.values()) {
            if (occursAt(sourceText, range, rangeTerms.get(range), substringEnable)) {
                candidates.add(range);
            }
        }

        // Overlaps resolved (longest range wins); the target is searched for each range's target terms.
        Map<String, HighlightedHit> targetRanges = new LinkedHashMap<String, HighlightedHit>();
        for (HitPosition range : disjoint(candidates)) {
            boolean exact = false;
            boolean found = false;
            for (Term term : rangeTerms.get(range)) {
                exact |= !term.getFuzzy();
            }
            for (Term term : rangeTerms.get(range)) {
                List<HitPosition> positions = find(targetText, term.getTarget(), ignoreCase, substringEnable);
                if (!positions.isEmpty()) {
                    found = true;
                    targetTerms.put(term, positions);
                    for (HitPosition p : positions) {
                        String key = p.getOffset() + ":" + p.getLength();
                        if (exact || !targetRanges.containsKey(key)) {
                            targetRanges.put(key, new HighlightedHit(p.getOffset(), p.getLength(),
                                    exact ? HighlightedTermType.EXACT : HighlightedTermType.FUZZY));
                        }
                    }
                }
            }
            if (markSource) {
                HighlightedTermType type = found || !checkTarget
                        ? (exact ? HighlightedTermType.EXACT : HighlightedTermType.FUZZY)
                        : (exact ? HighlightedTermType.EXACT_NO_MATCH : HighlightedTermType.FUZZY_NO_MATCH);
                sourceHits.add(new HighlightedHit(range.getOffset(), range.getLength(), type));
            }
        }
        if (markTarget) {
            targetHits.addAll(disjoint(targetRanges.values()));
        }
        return result;
    }

    /** Whether one of the terms' source texts is exactly at range in the source. */
    private static boolean occursAt(TermMatcher text, HitPosition range, List<Term> terms, boolean substringEnable) {
        int i = text.indexOf(range.getOffset());
        for (Term term : terms) {
            String plain = TermMatcher.plain(new TermMatcher(term.getSource()).getText());
            int flags = text.match(i, plain);
            if (flags >= 0 && (substringEnable || (flags & TermMatcher.PARTIAL) == 0)) {
                HitPosition p = text.position(i, plain.length());
                if (p.getOffset() == range.getOffset() && p.getLength() == range.getLength()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every place where the ptag term occurs in the text. */
    private static List<HitPosition> find(TermMatcher text, String ptagTerm, boolean ignoreCase,
            boolean substringEnable) {
        String plain = TermMatcher.plain(new TermMatcher(ptagTerm).getText());
        List<HitPosition> positions = new ArrayList<HitPosition>();
        for (int i = 0; i < text.getText().length(); i++) {
            int flags = text.match(i, plain);
            if (flags >= 0 && (ignoreCase || (flags & TermMatcher.CASE_DIFF) == 0)
                    && (substringEnable || (flags & TermMatcher.PARTIAL) == 0)) {
                positions.add(text.position(i, plain.length()));
            }
        }
        return positions;
    }

    /** The longest ranges that do not overlap (the earlier one wins a tie), sorted by offset. */
    private static <T extends HitPosition> List<T> disjoint(Collection<T> ranges) {
        List<T> sorted = new ArrayList<T>(ranges);
        sorted.sort(Comparator.comparingInt((T p) -> -p.getLength()).thenComparingInt(HitPosition::getOffset));
        List<T> kept = new ArrayList<T>();
        for (T p : sorted) {
            boolean free = p.getLength() > 0;
            for (T k : kept) {
                free &= p.getOffset() >= k.getOffset() + k.getLength() || k.getOffset() >= p.getOffset() + p.getLength();
            }
            if (free) {
                kept.add(p);
            }
        }
        kept.sort(Comparator.comparingInt(HitPosition::getOffset));
        return kept;
    }
}
