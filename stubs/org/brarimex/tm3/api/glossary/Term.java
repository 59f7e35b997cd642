/* Working replacement of the terminology library's glossary suggestion; source and target are ptag text. */
package org.brarimex.tm3.api.glossary;

import org.brarimex.foundation.locale.Locale;

public class Term {

    private final String source;
    private final String target;
    private final String glossaryName;
    private final Locale targetLocale;
    private final boolean fuzzy;

    public Term(String source, String target, String glossaryName, Locale targetLocale, boolean fuzzy) {
        this.source = source;
        this.target = target;
        this.glossaryName = glossaryName;
        this.targetLocale = targetLocale;
        this.fuzzy = fuzzy;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getGlossaryName() {
        return glossaryName;
    }

    public Locale getTargetLocale() {
        return targetLocale;
    }

    /** True when this match was not exact (a case difference or the start of a longer word). */
    public boolean getFuzzy() {
        return fuzzy;
    }

    @Override
    public String toString() {
        return source + "=" + target + (fuzzy ? "~" : "");
    }
}
