/* Working replacement of the terminology library's glossary file reader contract. */
package org.brarimex.tm3.api.glossary;

import java.io.IOException;

public interface IGlossaryReader {

    /** The next entry as {source term, target term}, or null at the end. */
    String[] next() throws IOException;
}
