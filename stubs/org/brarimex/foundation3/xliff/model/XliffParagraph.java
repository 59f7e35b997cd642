/* Working replacement of the foundation XLIFF model for this project: a paragraph, i.e. a group with
   trans-units (or a single trans-unit directly under body), live over its dom4j element. */
package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.foundation3.xliff.XliffAttribute;

public class XliffParagraph {

    public static class XliffSegmentIterator extends XliffIterator<XliffSegment> {
        XliffSegmentIterator(List<XliffSegment> segments) {
            super(segments);
        }
    }

    private final Element element;

    XliffParagraph(Element element) {
        this.element = element;
    }

    public String getId() {
        return XliffAttribute.ID_ATTRIBUTE.get(element);
    }

    /** The gs4tr attributes of the group by local name (e.g. "context_url"); never null. */
    public Map<String, String> getUserAttributes() {
        return element.getName().equals("group") ? userAttributes(element) : Collections.<String, String>emptyMap();
    }

    public XliffSegmentIterator getSegmentsIterator() {
        List<XliffSegment> segments = new ArrayList<XliffSegment>();
        if (element.getName().equals("trans-unit")) {
            segments.add(new XliffSegment(element));
        } else {
            for (Object unit : element.elements("trans-unit")) {
                segments.add(new XliffSegment((Element) unit));
            }
        }
        return new XliffSegmentIterator(segments);
    }

    /** Nothing to do: the model writes through to the document at once. */
    public void update() {
    }

    static Map<String, String> userAttributes(Element element) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (element != null) {
            for (Object o : element.attributes()) {
                Attribute a = (Attribute) o;
                if (XliffAttribute.GS4TR_URI.equals(a.getNamespaceURI())) {
                    result.put(a.getName(), a.getValue());
                }
            }
        }
        return result;
    }
}
