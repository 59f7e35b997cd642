/* Working replacement of Aspose.Words for this project: licensing, which always refuses. */
package com.aspose.words;

import java.io.InputStream;

public class License {

    /** No licence can be applied to this replacement: always throws. */
    public void setLicense(InputStream stream) throws Exception {
        throw new IllegalStateException("This replacement accepts no licence.");
    }
}
