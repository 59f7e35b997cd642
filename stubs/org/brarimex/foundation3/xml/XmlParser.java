/* Working replacement of the foundation XML parser for this project: parses XML documents and
   mixed-content fragments into dom4j trees (no external DTD loading, adjacent text merged). */
package org.brarimex.foundation3.xml;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public final class XmlParser {

    private XmlParser() {
    }

    /** A reader that keeps all content, merges adjacent text and never loads external entities or DTDs. */
    public static SAXReader createReader() {
        SAXReader reader = new SAXReader();
        reader.setMergeAdjacentText(true);
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return reader;
    }

    /** Parses a complete XML document. */
    public static Document parseXml(String xml) throws DocumentException {
        return createReader().read(new StringReader(xml));
    }

    /** Parses mixed content (text and inline elements) wrapped in a root that declares nsDecl; returns the root. */
    public static Element parseXliffFragment(String fragment, String nsDecl) {
        return parseFragment(fragment, " " + (nsDecl == null ? "" : nsDecl));
    }

    /** Parses mixed content wrapped in a root element; returns the root. */
    public static Element parseXmlFragment(String fragment) {
        return parseFragment(fragment, "");
    }

    private static Element parseFragment(String fragment, String decl) {
        String xml = "<anyRoot" + decl + ">" + (fragment == null ? "" : fragment) + "</anyRoot>";
        try {
            return parseXml(xml).getRootElement();
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Malformed XML fragment: " + fragment, e);
        }
    }
}
