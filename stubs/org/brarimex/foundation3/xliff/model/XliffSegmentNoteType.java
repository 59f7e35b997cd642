/* Working replacement of the foundation XLIFF model for this project: note kinds (note/@gs4tr:type;
   GENERAL stands for notes without a known type). */
package org.brarimex.foundation3.xliff.model;

public enum XliffSegmentNoteType {
    REVIEW("review"), GENERAL("general");

    final String xml;

    XliffSegmentNoteType(String xml) {
        this.xml = xml;
    }

    static XliffSegmentNoteType fromXml(String value) {
        for (XliffSegmentNoteType e : values()) {
            if (e.xml.equals(value)) {
                return e;
            }
        }
        return GENERAL;
    }
}
