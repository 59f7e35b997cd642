/* Part of the working replacement of the terminology library: the in-memory term index that takes the place of a local
   Solr index, and the process-wide registry of indexes keyed by their normalised instance directory. */
package org.brarimex.tm3.solr;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.util.highlight.TermMatcher;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.GlossaryUrlProtocol;

final class GlossaryIndex {

    private static final Map<String, GlossaryIndex> REGISTRY = new HashMap<String, GlossaryIndex>();

    private final String glossaryName;
    private final Locale targetLocale;
    /** Entries {plain source, ptag source, ptag target}, by the folded first two characters of the source. */
    private final Map<String, List<String[]>> entries = new HashMap<String, List<String[]>>();
    private final Set<String> pairs = new HashSet<String>();

    GlossaryIndex(String glossaryName, Locale targetLocale) {
        this.glossaryName = glossaryName;
        this.targetLocale = targetLocale;
    }

    /** The directory of a local instance address (with or without the protocol prefix). */
    static File directory(String instanceDir) {
        String prefix = GlossaryUrlProtocol.LOCAL.getProtocol();
        return new File(instanceDir.startsWith(prefix) ? instanceDir.substring(prefix.length()) : instanceDir);
    }

    private static String key(String instanceDir) {
        return directory(instanceDir).getAbsoluteFile().toPath().normalize().toString();
    }

    static synchronized GlossaryIndex get(String instanceDir) {
        return REGISTRY.get(key(instanceDir));
    }

    static synchronized void register(String instanceDir, GlossaryIndex index) {
        REGISTRY.put(key(instanceDir), index);
    }

    static synchronized void remove(String instanceDir) {
        REGISTRY.remove(key(instanceDir));
    }

    /** Adds a glossary entry (plain texts); repeated pairs are kept once. */
    synchronized void add(String source, String target) {
        source = TermMatcher.plain(source);
        target = TermMatcher.plain(target);
        if (!source.isEmpty() && pairs.add(source + '\t' + target)) {
            String key = key(source, 0, Math.min(2, source.length()));
            List<String[]> bucket = entries.get(key);
            if (bucket == null) {
                entries.put(key, bucket = new ArrayList<String[]>());
            }
            bucket.add(new String[] { source, TermMatcher.toPtag(source), TermMatcher.toPtag(target) });
        }
    }

    private static String key(String s, int start, int length) {
        StringBuilder key = new StringBuilder(length);
        for (int i = start; i < start + length; i++) {
            key.append(TermMatcher.fold(s.charAt(i)));
        }
        return key.toString();
    }

    /**
     * The entries whose source term occurs in the ptag text, as whole words, case-insensitively; a case difference is
     * fuzzy if markCaseDiffFuzzy, the start of a longer word is reported (fuzzy) only if fuzzySearch.
     */
    synchronized List<SegmentTermHit> find(String segmentId, String ptagText, boolean fuzzySearch,
            boolean markCaseDiffFuzzy) {
        TermMatcher matcher = new TermMatcher(ptagText);
        String text = matcher.getText();
        Map<Long, List<Term>> byRange = new TreeMap<Long, List<Term>>();
        for (int i = 0; i < text.length(); i++) {
            for (int k = 1; k <= 2 && i + k <= text.length(); k++) {
                List<String[]> bucket = entries.get(key(text, i, k));
                for (int e = 0; bucket != null && e < bucket.size(); e++) {
                    String[] entry = bucket.get(e);
                    int flags = matcher.match(i, entry[0]);
                    boolean partial = (flags & TermMatcher.PARTIAL) != 0;
                    if (flags < 0 || partial && !fuzzySearch) {
                        continue;
                    }
                    boolean fuzzy = partial || markCaseDiffFuzzy && (flags & TermMatcher.CASE_DIFF) != 0;
                    HitPosition p = matcher.position(i, entry[0].length());
                    Long key = ((long) p.getOffset() << 32) | p.getLength();
                    List<Term> terms = byRange.get(key);
                    if (terms == null) {
                        byRange.put(key, terms = new ArrayList<Term>());
                    }
                    terms.add(new Term(entry[1], entry[2], glossaryName, targetLocale, fuzzy));
                }
            }
        }
        List<SegmentTermHit> hits = new ArrayList<SegmentTermHit>();
        for (Map.Entry<Long, List<Term>> e : byRange.entrySet()) {
            HitPosition range = new HitPosition((int) (e.getKey() >> 32), (int) (long) e.getKey());
            hits.add(new SegmentTermHit(segmentId, range, e.getValue().toArray(new Term[0])));
        }
        return hits;
    }
}
