/* Part of the working replacement of the terminology library: the connector (and importer) of one local glossary index. */
package org.brarimex.tm3.solr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryImporter;
import org.brarimex.tm3.api.glossary.IGlossaryReader;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;

final class LocalGlossaryConnector implements IGlossaryConnector, IGlossaryImporter {

    private final LocalSolrGlossaryConnectionInfo info;
    private GlossaryIndex index;

    LocalGlossaryConnector(LocalSolrGlossaryConnectionInfo info) {
        this.info = info;
    }

    @Override
    public void connect() throws TmException {
        index = GlossaryIndex.get(info.getInstanceDir());
        if (index == null) {
            throw new TmException("No glossary repository in " + info.getInstanceDir());
        }
    }

    @Override
    public void disconnect() {
        index = null;
    }

    @Override
    public IGlossaryImporter getImporter() {
        return this;
    }

    @Override
    public void importTerms(IGlossaryReader reader, UpdateOption option, Object listener) throws TmException {
        if (index == null) {
            throw new TmException("Glossary " + info.getName() + " is not connected");
        }
        try {
            for (String[] entry = reader.next(); entry != null; entry = reader.next()) {
                index.add(entry[0], entry[1]);
            }
        } catch (IOException e) {
            throw new TmException("Cannot read glossary " + info.getName(), e);
        }
    }

    @Override
    public List<SegmentTermHit> findTerms(String segmentId, String ptagText, Locale source, Locale target,
            boolean fuzzySearch, boolean markCaseDiffFuzzy) {
        if (index == null || ptagText == null || !sameCode(source, info.getSource())
                || !sameCode(target, info.getTarget())) {
            return new ArrayList<SegmentTermHit>();
        }
        return index.find(segmentId, ptagText, fuzzySearch, markCaseDiffFuzzy);
    }

    private static boolean sameCode(Locale a, Locale b) {
        return a == null || b == null || a.getCode().equalsIgnoreCase(b.getCode());
    }
}
