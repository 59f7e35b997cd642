/* Working replacement of the foundation XLIFF model for this project: match kinds (target/@state-qualifier;
   XLIFF 1.2 values, x- values for the extensions). */
package org.brarimex.foundation3.xliff.model;

public enum XliffTargetStateQualifier {
    EXACT_MATCH("exact-match"), FUZZY_MATCH("fuzzy-match"), MT_SUGGESTION("mt-suggestion"),
    LEVERAGED_MT("leveraged-mt"), IN_CONTEXT_MATCH("x-in-context-match"), GOLDEN_MATCH("x-golden-match"),
    NO_MATCH("x-no-match"), ALIGNED("x-aligned"), CLIENT_PROVIDED("x-client-provided");

    final String xml;

    XliffTargetStateQualifier(String xml) {
        this.xml = xml;
    }

    static XliffTargetStateQualifier fromXml(String value) {
        for (XliffTargetStateQualifier e : values()) {
            if (e.xml.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
