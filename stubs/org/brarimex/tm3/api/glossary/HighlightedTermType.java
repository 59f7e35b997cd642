/* Working replacement of the terminology library's highlight kinds (the *_NO_MATCH kinds: no suggested target term in the target). */
package org.brarimex.tm3.api.glossary;

public enum HighlightedTermType {
    EXACT, EXACT_NO_MATCH, FUZZY, FUZZY_NO_MATCH, NO_HIGHLIGHT
}
