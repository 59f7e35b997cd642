/* Working replacement of the foundation XLIFF model for this project: a segment's edit status
   (trans-unit/@gs4tr:edit-status). */
package org.brarimex.foundation3.xliff.model;

public enum XliffSegmentEditStatus {
    LEVERAGED("leveraged"), MODIFIED("modified");

    final String xml;

    XliffSegmentEditStatus(String xml) {
        this.xml = xml;
    }

    static XliffSegmentEditStatus fromXml(String value) {
        for (XliffSegmentEditStatus e : values()) {
            if (e.xml.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
