/* Working replacement of Aspose.Words for this project: character formatting of a run. */
package com.aspose.words;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Font {

    static final String DEFAULT_STYLE = "Default Paragraph Font";
    static final int INSERTED = 1;
    static final int DELETED = 2;

    /** Character style name, null for the default one. */
    String styleName;
    boolean bold;
    boolean italic;
    int underline;
    boolean subscript;
    boolean superscript;
    boolean strikeThrough;
    boolean hidden;
    boolean bidi;
    boolean boldBi;
    boolean italicBi;
    /** Tracked change: 0, INSERTED or DELETED. */
    int revision;
    /** Other RTF character words kept for saving (\f, \fs, \cf, \lang...); value null when no parameter. */
    Map<String, Integer> other = new LinkedHashMap<String, Integer>();

    Font copy() {
        Font f = new Font();
        f.styleName = styleName;
        f.bold = bold;
        f.italic = italic;
        f.underline = underline;
        f.subscript = subscript;
        f.superscript = superscript;
        f.strikeThrough = strikeThrough;
        f.hidden = hidden;
        f.bidi = bidi;
        f.boldBi = boldBi;
        f.italicBi = italicBi;
        f.revision = revision;
        f.other = new LinkedHashMap<String, Integer>(other);
        return f;
    }

    /** True when runs with these two formattings may be merged. */
    boolean same(Font f) {
        return Objects.equals(styleName, f.styleName) && bold == f.bold && italic == f.italic
                && underline == f.underline && subscript == f.subscript && superscript == f.superscript
                && strikeThrough == f.strikeThrough && hidden == f.hidden && bidi == f.bidi
                && boldBi == f.boldBi && italicBi == f.italicBi && revision == f.revision && other.equals(f.other);
    }

    /** Name of the character style; "Default Paragraph Font" when none is applied. */
    public String getStyleName() {
        return styleName == null ? DEFAULT_STYLE : styleName;
    }

    public Style getStyle() {
        return new Style(getStyleName(), true, 0, "");
    }

    public boolean getBold() {
        return bold;
    }

    public boolean getItalic() {
        return italic;
    }

    /** 0 none, 1 single, 2 words, 3 double, 4 dotted. */
    public int getUnderline() {
        return underline;
    }

    public boolean getSubscript() {
        return subscript;
    }

    public boolean getSuperscript() {
        return superscript;
    }

    public boolean getStrikeThrough() {
        return strikeThrough;
    }

    public boolean getHidden() {
        return hidden;
    }

    /** Right-to-left text (\rtlch). */
    public boolean getBidi() {
        return bidi;
    }

    public boolean getBoldBi() {
        return boldBi;
    }

    public boolean getItalicBi() {
        return italicBi;
    }
}
