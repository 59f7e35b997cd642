/* Working replacement of the foundation XLIFF model for this project: one note of a segment
   (trans-unit/note with @from, @gs4tr:timestamp and @gs4tr:type). */
package org.brarimex.foundation3.xliff.model;

import java.util.Date;

import org.dom4j.Element;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xml.XmlUtils;

public class XliffSegmentNote {

    private final Element note;

    XliffSegmentNote(Element note) {
        this.note = note;
    }

    /** The text, XML-escaped like target content; never null. */
    public String getNote() {
        return XmlUtils.getInnerXml(note);
    }

    public String getFrom() {
        return XliffAttribute.FROM.get(note);
    }

    /** null when absent or unparseable. */
    public Date getTimestamp() {
        return UTC.parse(XliffAttribute.TIMESTAMP.get(note));
    }

    public XliffSegmentNoteType getSegmentNoteType() {
        return XliffSegmentNoteType.fromXml(XliffAttribute.NOTE_TYPE.get(note));
    }
}
