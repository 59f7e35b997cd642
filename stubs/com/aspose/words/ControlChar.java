/* Working replacement of Aspose.Words for this project: control character strings. */
package com.aspose.words;

public final class ControlChar {

    public static final String CR_LF = "\r\n";

    private ControlChar() {
    }
}
