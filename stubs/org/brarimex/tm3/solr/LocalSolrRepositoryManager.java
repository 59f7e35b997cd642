/* Working replacement of the terminology library's local repository manager: creates and deletes the glossary index of
   an instance directory (the directory on disk plus its in-memory index). */
package org.brarimex.tm3.solr;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.model.SolrServerType;

public class LocalSolrRepositoryManager {

    /**
     * Creates an empty index for the glossary file in instanceDir; replaceExisting false refuses an index that exists.
     * The source locale and options are not used by the index (options: callers pass null).
     */
    public void createRepository(String glossaryPath, String instanceDir, Locale source, Locale target,
            SolrServerType type, boolean replaceExisting, Object options) throws TmException {
        File dir = GlossaryIndex.directory(instanceDir);
        if (!replaceExisting && GlossaryIndex.get(instanceDir) != null) {
            throw new TmException("A glossary repository exists already in " + dir);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new TmException("Cannot create the index directory " + dir);
        }
        GlossaryIndex.register(instanceDir, new GlossaryIndex(glossaryPath, target));
    }

    /** Drops the index of instanceDir and, with deleteFiles, its directory; nothing happens when there is none. */
    public void deleteByDirectory(String instanceDir, boolean deleteFiles) throws IOException {
        GlossaryIndex.remove(instanceDir);
        if (deleteFiles) {
            FileUtils.deleteDirectory(GlossaryIndex.directory(instanceDir));
        }
    }
}
