/* Working replacement of the terminology library's glossary set: the connected glossaries and the search over all of them. */
package org.brarimex.tm3.commonlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;

public class GlossaryRepositoriesProvider implements IGlossarySearcher {

    private final ConnectorProvider connectorProvider;
    private final List<ConnectionInfo> infos = new ArrayList<ConnectionInfo>();

    public GlossaryRepositoriesProvider(ConnectorProvider connectorProvider, List<ConnectionInfo> infos)
            throws TmException {
        this.connectorProvider = connectorProvider;
        for (ConnectionInfo info : infos) {
            addConnector(info);
        }
    }

    public void connect() throws TmException {
        for (ConnectionInfo info : infos) {
            connectorProvider.getConnector(info).connect();
        }
    }

    public void disconnect() throws TmException {
        for (ConnectionInfo info : infos) {
            connectorProvider.getConnector(info).disconnect();
        }
    }

    /** Adds a glossary; it takes part in searches once its connector is connected. */
    public void addConnector(ConnectionInfo info) throws TmException {
        if (info.getSource() == null || info.getTarget() == null) {
            throw new TmException("Glossary " + info.getName() + " has no source or target locale");
        }
        connectorProvider.getConnector(info);
        infos.add(info);
    }

    public List<ConnectionInfo> getConnectionInfos() throws TmException {
        return new ArrayList<ConnectionInfo>(infos);
    }

    public IGlossarySearcher getSearcher() {
        return this;
    }

    @Override
    public List<SegmentTermHit> searchSegmentTerms(SegmentSearchQuery query) throws TmException {
        XliffTmSegment segment = query.getSegment();
        List<SegmentTermHit> hits = search(null, segment.getSource(), segment.getSourceLocale(),
                segment.getTargetLocale(), query.isFuzzySearchEnabled(), query.isMarkCaseDiffFuzzy());
        return hits.size() <= query.getMaxResults() ? hits
                : new ArrayList<SegmentTermHit>(hits.subList(0, query.getMaxResults()));
    }

    @Override
    public List<SegmentTermHit> batchSegmentTermsSearch(BatchSegmentSearchQuery query) throws TmException {
        List<SegmentTermHit> hits = new ArrayList<SegmentTermHit>();
        for (XliffSegment segment : query.getSegments()) {
            if (segment.getSource() != null) {
                hits.addAll(search(segment.getId(), segment.getSource().getXliffContent(), null,
                        segment.getTargetLocale(), query.isFuzzySearchEnabled(), query.isMarkCaseDiffFuzzy()));
            }
        }
        return hits;
    }

    /** The hits of all glossaries in one text, one per range (by offset, then length), suggestions merged. */
    private List<SegmentTermHit> search(String segmentId, String text, Locale source, Locale target,
            boolean fuzzySearch, boolean markCaseDiffFuzzy) throws TmException {
        Map<Long, List<Term>> byRange = new TreeMap<Long, List<Term>>();
        for (ConnectionInfo info : infos) {
            List<SegmentTermHit> found = connectorProvider.getConnector(info).findTerms(segmentId, text, source,
                    target, fuzzySearch, markCaseDiffFuzzy);
            for (SegmentTermHit hit : found) {
                Long key = ((long) hit.getRange().getOffset() << 32) | hit.getRange().getLength();
                List<Term> terms = byRange.get(key);
                if (terms == null) {
                    byRange.put(key, terms = new ArrayList<Term>());
                }
                for (Term term : hit.getSuggestions()) {
                    terms.add(term);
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
