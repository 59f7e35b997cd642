/* Working replacement of the foundation XLIFF model for this project: one segment, a trans-unit, live over its
   dom4j element (id, source, target, gs4tr locked/hidden/edit-status flags, notes). */
package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xml.XmlUtils;

public class XliffSegment {

    private final Element unit;

    XliffSegment(Element unit) {
        this.unit = unit;
    }

    public String getId() {
        return XliffAttribute.ID_ATTRIBUTE.get(unit);
    }

    /** null when there is no source. */
    public XliffSource getSource() {
        Element source = unit.element("source");
        return source == null ? null : new XliffSource(source);
    }

    /** null when there is no target. */
    public XliffTarget getTarget() {
        Element target = unit.element("target");
        return target == null ? null : new XliffTarget(target);
    }

    public boolean isHidden() {
        return Boolean.parseBoolean(XliffAttribute.HIDDEN.get(unit));
    }

    /** gs4tr:locked="true", or translate="no". */
    public boolean isLocked() {
        return Boolean.parseBoolean(XliffAttribute.LOCKED.get(unit)) || "no".equals(XliffAttribute.TRANSLATE.get(unit));
    }

    /** null when absent or unknown. */
    public XliffSegmentEditStatus getEditStatus() {
        return XliffSegmentEditStatus.fromXml(XliffAttribute.EDIT_STATUS.get(unit));
    }

    public void setEditStatus(XliffSegmentEditStatus status) {
        XliffAttribute.EDIT_STATUS.set(unit, status == null ? null : status.xml);
    }

    /** From the target-language of the enclosing file; null when there is none. */
    public Locale getTargetLocale() {
        Element file = unit.getParent();
        while (file != null && !file.getName().equals("file")) {
            file = file.getParent();
        }
        return file == null ? null : Locale.makeLocale(XliffAttribute.TARGET_LANGUAGE.get(file));
    }

    public Iterator<XliffSegmentNote> getSegmentNotesIterator() {
        List<XliffSegmentNote> notes = new ArrayList<XliffSegmentNote>();
        for (Object note : unit.elements("note")) {
            notes.add(new XliffSegmentNote((Element) note));
        }
        return notes.iterator();
    }

    /** Appends a note (XML-escaped text) after the last note (else after target or source); from and timestamp may be null. */
    public void addSegmentNote(String from, Date timestamp, XliffSegmentNoteType type, String note) {
        Element element = DocumentHelper.createElement(QName.get("note", unit.getNamespace()));
        XliffAttribute.FROM.set(element, from);
        XliffAttribute.TIMESTAMP.set(element, UTC.valueOf(timestamp));
        XliffAttribute.NOTE_TYPE.set(element, type == null ? null : type.xml);
        element.addText(note == null ? "" : XmlUtils.decodeXmlEntities(note));
        List<?> notes = unit.elements("note");
        insertAfter(element, notes.isEmpty() ? null : (Element) notes.get(notes.size() - 1), "target", "seg-source", "source");
    }

    /** Replaces the target content; creates the target (after source or seg-source) when there is none. */
    public void updateTarget(TranslatableContent content) {
        Element target = unit.element("target");
        if (target == null) {
            target = DocumentHelper.createElement(QName.get("target", unit.getNamespace()));
            insertAfter(target, null, "seg-source", "source");
        }
        new XliffTarget(target).replaceContent(content);
    }

    /** Nothing to do: the model writes through to the document at once. */
    public void update() {
    }

    /** Inserts child after anchor, else after the first present of the named children, else at the end. */
    @SuppressWarnings("unchecked")
    private void insertAfter(Element child, Element anchor, String... names) {
        for (int i = 0; anchor == null && i < names.length; i++) {
            anchor = unit.element(names[i]);
        }
        List<Object> content = unit.content();
        content.add(anchor == null ? content.size() : content.indexOf(anchor) + 1, child);
    }
}
