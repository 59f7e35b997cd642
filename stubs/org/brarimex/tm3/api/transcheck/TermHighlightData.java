/* Working replacement of the terminology library's highlight entry: a range, its kind and the glossary terms. */
package org.brarimex.tm3.api.transcheck;

import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.Term;

public class TermHighlightData {

    private final HitPosition position;
    private final HighlightedTermType type;
    private final Term[] terms;

    public TermHighlightData(HitPosition position, HighlightedTermType type, Term[] terms) {
        this.position = position;
        this.type = type;
        this.terms = terms == null ? new Term[0] : terms;
    }

    public HitPosition getPosition() {
        return position;
    }

    public HighlightedTermType getType() {
        return type;
    }

    public Term[] getTerms() {
        return terms;
    }
}
