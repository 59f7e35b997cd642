/* Working replacement of the terminology library's term importer. */
package org.brarimex.tm3.api.glossary;

import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;

public interface IGlossaryImporter {

    /** Reads all entries of reader into the index; listener is not used (callers pass null). */
    void importTerms(IGlossaryReader reader, UpdateOption option, Object listener) throws TmException;
}
