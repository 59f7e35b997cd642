/* Working replacement of the foundation XLIFF model for this project: a segment's source (trans-unit/source). */
package org.brarimex.foundation3.xliff.model;

import org.dom4j.Element;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;

public class XliffSource extends XliffContentElement {

    XliffSource(Element source) {
        super(source);
    }

    public void update(TranslatableContent content) {
        replaceContent(content);
    }
}
