/* Working replacement of the foundation XLIFF model for this project: a TXLF file (XLIFF 1.2 with gs4tr
   extensions) as a live dom4j document. Everything the model does not know is kept and saved unchanged. */
package org.brarimex.foundation3.xliff.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xml.XmlParser;

public class XliffDocument {

    public static class XliffParagraphIterator extends XliffIterator<XliffParagraph> {
        XliffParagraphIterator(List<XliffParagraph> paragraphs) {
            super(paragraphs);
        }
    }

    private final File file;
    private Document document;

    /** Loads and parses txlf; an unreadable or malformed file gives an unchecked exception. */
    public XliffDocument(File txlf) {
        this.file = txlf;
        try {
            document = XmlParser.createReader().read(txlf);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Cannot parse " + txlf + ": " + e.getMessage(), e);
        }
    }

    /** A fresh iterator over all paragraphs of all file elements, in document order. */
    public XliffParagraphIterator getParagraphIterator() {
        List<XliffParagraph> paragraphs = new ArrayList<XliffParagraph>();
        for (Element f : files()) {
            Element body = f.element("body");
            if (body != null) {
                collectParagraphs(body, paragraphs);
            }
        }
        return new XliffParagraphIterator(paragraphs);
    }

    /** The gs4tr attributes of the (first) file element by local name; never null. */
    public Map<String, String> getUserAttributes() {
        return XliffParagraph.userAttributes(firstFile());
    }

    /** file/@gs4tr:uuid, else xliff/@gs4tr:uuid; null when absent. */
    public String getUUID() {
        String uuid = firstFile() == null ? null : XliffAttribute.UUID.get(firstFile());
        return uuid != null ? uuid : XliffAttribute.UUID.get(document.getRootElement());
    }

    /** The header element of the (first) file; null when there is none. */
    public Element getHeader() {
        return firstFile() == null ? null : firstFile().element("header");
    }

    /** Sets gs4tr:out-for-review on every file element. */
    public void setOutForReview(boolean outForReview) {
        for (Element f : files()) {
            XliffAttribute.OUT_FOR_REVIEW.set(f, String.valueOf(outForReview));
        }
    }

    /** Writes the document back to the file it was loaded from. */
    public void save() {
        save(file);
    }

    /** Writes the document (UTF-8, content unchanged: no re-indenting) to other. */
    public void save(File other) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            XMLWriter writer = new XMLWriter(bytes, new OutputFormat());
            writer.write(document);
            writer.flush();
            bytes.write('\n');
            Files.write(other.toPath(), bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + other, e);
        }
    }

    /** Releases the document; never saves. */
    public void dispose() {
        document = null;
    }

    @SuppressWarnings("unchecked")
    private List<Element> files() {
        return document.getRootElement().elements("file");
    }

    private Element firstFile() {
        List<Element> files = files();
        return files.isEmpty() ? null : files.get(0);
    }

    /** A group with trans-units is a paragraph, so is a trans-unit directly under body; nested groups follow. */
    private static void collectParagraphs(Element container, List<XliffParagraph> paragraphs) {
        boolean group = container.getName().equals("group");
        if (group && container.element("trans-unit") != null) {
            paragraphs.add(new XliffParagraph(container));
        }
        for (Object o : container.elements()) {
            Element child = (Element) o;
            if (child.getName().equals("group")) {
                collectParagraphs(child, paragraphs);
            } else if (!group && child.getName().equals("trans-unit")) {
                paragraphs.add(new XliffParagraph(child));
            }
        }
    }
}
