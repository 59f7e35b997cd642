/* Working replacement of Aspose.Words for this project: style handling when importing nodes. */
package com.aspose.words;

public final class ImportFormatMode {

    public static final int KEEP_SOURCE_FORMATTING = 1;

    private ImportFormatMode() {
    }
}
