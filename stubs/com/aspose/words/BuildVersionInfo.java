/* Working replacement of Aspose.Words for this project: version of this replacement. */
package com.aspose.words;

public final class BuildVersionInfo {

    private BuildVersionInfo() {
    }

    public static String getVersion() {
        return "replacement-1.0";
    }
}
