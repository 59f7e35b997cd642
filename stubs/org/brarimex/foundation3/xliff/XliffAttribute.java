/* Working replacement of the foundation XLIFF API for this project: the attribute names of TXLF (XLIFF 1.2
   plus gs4tr extension attributes). Attributes are read by local name, so "fake" also finds gs4tr:fake. */
package org.brarimex.foundation3.xliff;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public enum XliffAttribute {
    // inline elements
    CTYPE("ctype", false),
    ID_ATTRIBUTE("id", false),
    POS("pos", false),
    REFERENCE_ID("rid", false),
    PLACEABLE_FAKE("fake", true),
    EQUIVALENT_TEXT("equiv-text", false),
    REQUIRED("required", false),
    // file
    UUID("uuid", true),
    OUT_FOR_REVIEW("out-for-review", true),
    TARGET_LANGUAGE("target-language", false),
    // trans-unit
    LOCKED("locked", true),
    HIDDEN("hidden", true),
    EDIT_STATUS("edit-status", true),
    TRANSLATE("translate", false),
    // target
    STATE("state", false),
    STATE_QUALIFIER("state-qualifier", false),
    PHASE_NAME("phase-name", false),
    SCORE("score", true),
    SECONDARY_TM("secondary-tm", true),
    TIMESTAMP("timestamp", true),
    USER("user", true),
    TOOL("tool", true),
    TOOL_VERSION("tool-version", true),
    // note, phase
    FROM("from", false),
    NOTE_TYPE("type", true),
    DATE("date", false);

    public static final String GS4TR_URI = "http://www.brarimex.org/schema/xliff-ext";

    private final String name;
    private final boolean extension;

    XliffAttribute(String name, boolean extension) {
        this.name = name;
        this.extension = extension;
    }

    /** The local name. */
    public String attribute() {
        return name;
    }

    /** The value on e (matched by local name), or null. */
    public String get(Element e) {
        return e.attributeValue(name);
    }

    /** Sets the value on e, adding the attribute (gs4tr-prefixed for extensions) if missing; null removes it. */
    public void set(Element e, String value) {
        Attribute a = e.attribute(name);
        if (value == null) {
            if (a != null) {
                e.remove(a);
            }
        } else if (a != null) {
            a.setValue(value);
        } else {
            e.addAttribute(extension ? QName.get(name, Namespace.get("gs4tr", GS4TR_URI)) : QName.get(name), value);
        }
    }
}
