/* Working replacement of Aspose.Words for this project: save format numbers (every one is saved as RTF). */
package com.aspose.words;

public final class SaveFormat {

    public static final int UNKNOWN = 0;
    public static final int DOC = 10;
    public static final int DOT = 11;
    public static final int DOCX = 20;
    public static final int DOCM = 21;
    public static final int DOTX = 22;
    public static final int DOTM = 23;
    public static final int RTF = 30;

    private SaveFormat() {
    }
}
