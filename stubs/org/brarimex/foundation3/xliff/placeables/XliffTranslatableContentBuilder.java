/* Working replacement of the foundation XLIFF placeables API for this project: builds translatable content
   from XLIFF and writes it back as XLIFF 1.2 inline markup (bpt/ept/ph/it). */
package org.brarimex.foundation3.xliff.placeables;

import org.dom4j.Element;
import org.dom4j.QName;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffAttribute;

public class XliffTranslatableContentBuilder extends TranslatableContentBuilder {

    public XliffTranslatableContentBuilder(TranslatableContentType type) {
        super(type);
    }

    /**
     * Appends content to parent as XLIFF, inline elements in parent's namespace: paired placeables as
     * bpt/ept (id, rid), standalone ones as ph, isolated ones as it (pos); ctype unless unknown, equiv-text,
     * required and gs4tr:fake when set.
     */
    public static void appendXliff(Element parent, TranslatableContent content) {
        for (Object item : content.getItems()) {
            if (!(item instanceof TypedPlaceable)) {
                parent.addText((String) item);
                continue;
            }
            TypedPlaceable p = (TypedPlaceable) item;
            PlaceableClosingType closing = p.getClosingType();
            String name = p.isIsolated() ? "it"
                    : closing == PlaceableClosingType.OPEN ? "bpt" : closing == PlaceableClosingType.CLOSE ? "ept" : "ph";
            Element e = parent.addElement(QName.get(name, parent.getNamespace()));
            XliffAttribute.ID_ATTRIBUTE.set(e, p.getId() != null ? p.getId() : p.getReferenceId());
            if (p.isIsolated()) {
                XliffAttribute.POS.set(e, closing == PlaceableClosingType.OPEN ? "open" : "close");
            } else if (closing != PlaceableClosingType.STANDALONE) {
                XliffAttribute.REFERENCE_ID.set(e, p.getReferenceId() != null ? p.getReferenceId() : p.getId());
            }
            if ((p.isIsolated() || closing != PlaceableClosingType.CLOSE) && p.getType() != null
                    && !p.getType().isUnknown()) {
                XliffAttribute.CTYPE.set(e, p.getType().getType());
            }
            XliffAttribute.EQUIVALENT_TEXT.set(e, p.getEquivText());
            if (p.getRequired() != null) {
                XliffAttribute.REQUIRED.set(e, p.getRequired().toString());
            }
            if (p.isFake()) {
                XliffAttribute.PLACEABLE_FAKE.set(e, "true");
            }
            if (!p.getContentText().isEmpty()) {
                e.addText(p.getContentText());
            }
        }
    }
}
