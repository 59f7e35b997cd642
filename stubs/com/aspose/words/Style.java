/* Working replacement of Aspose.Words for this project: a stylesheet entry. */
package com.aspose.words;

public class Style {

    final String name;
    /** Character style (\csN) rather than paragraph style (\sN). */
    final boolean character;
    final int index;
    /** RTF formatting words of the definition, kept for saving. */
    final String def;

    Style(String name, boolean character, int index, String def) {
        this.name = name;
        this.character = character;
        this.index = index;
        this.def = def;
    }

    public String getName() {
        return name;
    }
}
