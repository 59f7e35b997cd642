/* Working replacement of the terminology library's connection to one glossary index. */
package org.brarimex.tm3.api.glossary;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmException;

public interface IGlossaryConnector {

    /** Attaches to the index; fails when its repository does not exist. */
    void connect() throws TmException;

    void disconnect();

    IGlossaryImporter getImporter() throws TmException;

    /**
     * The glossary terms found in the ptag text of one segment, one hit per range; none when the
     * connector is not connected or the glossary is for another locale pair (a null locale matches any).
     */
    List<SegmentTermHit> findTerms(String segmentId, String ptagText, Locale source, Locale target,
            boolean fuzzySearch, boolean markCaseDiffFuzzy);
}
