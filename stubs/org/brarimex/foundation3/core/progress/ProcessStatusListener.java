/* Working replacement of the foundation progress listener for this project: receives progress reports. */
package org.brarimex.foundation3.core.progress;

import java.io.IOException;

public interface ProcessStatusListener {

    /** Reports progress; an IOException asks the caller to abort. */
    void listen(int entryCount, int percentageComplete, String message) throws IOException;
}
