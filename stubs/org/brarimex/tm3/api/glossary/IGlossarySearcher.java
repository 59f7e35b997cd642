/* Working replacement of the terminology library's term searcher over all connected glossaries. */
package org.brarimex.tm3.api.glossary;

import java.util.List;

import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.TmException;

public interface IGlossarySearcher {

    List<SegmentTermHit> searchSegmentTerms(SegmentSearchQuery query) throws TmException;

    /** The hits of all segments, in segment order; a mutable list. */
    List<SegmentTermHit> batchSegmentTermsSearch(BatchSegmentSearchQuery query) throws TmException;
}
