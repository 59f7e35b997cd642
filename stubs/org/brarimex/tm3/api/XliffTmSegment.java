/* Working replacement of the terminology library's segment for checks and searches: source and target XLIFF content
   with their locales. */
package org.brarimex.tm3.api;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlUtils;

public class XliffTmSegment {

    private final String source;
    private final Locale sourceLocale;
    private String target;
    private final Locale targetLocale;

    /** source and target: inner XLIFF of source and target; target may be null (no target yet). */
    public XliffTmSegment(String source, Locale sourceLocale, String target, Locale targetLocale) {
        this.source = source;
        this.sourceLocale = sourceLocale;
        this.target = target;
        this.targetLocale = targetLocale;
    }

    /** Replaces the target with the content, written as XLIFF. */
    public void updateTarget(TranslatableContent content) {
        Element element = DocumentHelper.createElement("target");
        XliffTranslatableContentBuilder.appendXliff(element, content);
        target = XmlUtils.getInnerXml(element);
    }

    public String getSource() {
        return source;
    }

    public Locale getSourceLocale() {
        return sourceLocale;
    }

    /** The target XLIFF, or null. */
    public String getTarget() {
        return target;
    }

    public Locale getTargetLocale() {
        return targetLocale;
    }
}
