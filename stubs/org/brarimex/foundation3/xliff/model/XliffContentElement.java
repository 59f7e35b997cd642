/* Working replacement of the foundation XLIFF model for this project: common part of source and target,
   live over their dom4j elements. */
package org.brarimex.foundation3.xliff.model;


import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlUtils;

abstract class XliffContentElement {

    final Element element;

    XliffContentElement(Element element) {
        this.element = element;
    }

    /** The inner XML, without declarations of the XLIFF and gs4tr namespaces. */
    public String getXliffContent() {
        return XmlUtils.getInnerXml(element, element.getNamespacePrefix(), "gs4tr");
    }

    /** Replaces the content (namespace declarations stay). */
    void replaceContent(TranslatableContent content) {
        for (Object o : element.content().toArray()) {
            if (!(o instanceof Namespace)) {
                element.remove((Node) o);
            }
        }
        XliffTranslatableContentBuilder.appendXliff(element, content);
    }
}
