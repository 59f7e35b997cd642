/* Working replacement of Aspose.Words for this project: a document read from and saved as RTF. */
package com.aspose.words;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class Document extends CompositeNode {

    final List<Style> styles = new ArrayList<Style>();
    /** \info entries: Strings (doccomm, title, author...) and Dates (creatim, revtim...). */
    final Map<String, Object> info = new LinkedHashMap<String, Object>();
    final CustomDocumentProperties customProperties = new CustomDocumentProperties();
    /** Document words kept for saving: header (\deff) and format (page, view, protection). */
    final Map<String, Integer> headWords = new LinkedHashMap<String, Integer>();
    final Map<String, Integer> formatWords = new LinkedHashMap<String, Integer>();
    String fontTable;
    String colorTable;

    /** Reads an RTF document; any other content is refused with an exception. */
    public Document(InputStream stream) throws Exception {
        super(null);
        doc = this;
        Section section = new Section(this);
        add(section);
        section.add(new Body(this));
        byte[] data = IOUtils.toByteArray(stream);
        String head = new String(data, 0, Math.min(data.length, 64), StandardCharsets.ISO_8859_1);
        if (!head.replaceFirst("^(\u00ef\u00bb\u00bf)?\\s*", "").startsWith("{\\rtf")) {
            throw new IllegalArgumentException("Unsupported document format: only RTF can be loaded.");
        }
        new RtfReader(this).read(data);
    }

    @Override
    public int getNodeType() {
        return NodeType.DOCUMENT;
    }

    public SectionCollection getSections() {
        return new SectionCollection(this);
    }

    public BuiltInDocumentProperties getBuiltInDocumentProperties() {
        return new BuiltInDocumentProperties(info);
    }

    public CustomDocumentProperties getCustomDocumentProperties() {
        return customProperties;
    }

    public Range getRange() {
        return new Range(this);
    }

    /** Always null: documents are loaded from streams. */
    public String getOriginalFileName() {
        return null;
    }

    /** True when some run is a tracked insertion or deletion (\revised, \deleted). */
    public boolean hasRevisions() {
        for (Object n : getChildNodes(NodeType.RUN, true)) {
            if (((Run) n).getFont().revision != 0) {
                return true;
            }
        }
        return false;
    }

    /** Removes deleted runs and keeps inserted ones as plain text. */
    public void acceptAllRevisions() {
        for (Object n : getChildNodes(NodeType.RUN, true)) {
            Run run = (Run) n;
            if (run.getFont().revision == Font.DELETED) {
                run.remove();
            }
            run.getFont().revision = 0;
        }
    }

    /** Saves as RTF, whatever the extension (Word opens RTF content under any Word extension). */
    public void save(String fileName) throws Exception {
        save(fileName, SaveFormat.RTF);
    }

    /** Saves as RTF, whatever the format asked for. */
    public void save(String fileName, int saveFormat) throws Exception {
        Files.write(Paths.get(fileName), new RtfWriter(this).write());
    }

    Body body() {
        return ((Section) first).getBody();
    }

    /** The character style of that name (ignoring case), or null. */
    Style charStyle(String name) {
        for (Style s : styles) {
            if (s.character && s.name.equalsIgnoreCase(name)) {
                return s;
            }
        }
        return null;
    }

    /** Name of character style \csN, or null when the stylesheet has none. */
    String charStyleName(int index) {
        for (Style s : styles) {
            if (s.character && s.index == index) {
                return s.name;
            }
        }
        return null;
    }

    @Override
    int visitStart(DocumentVisitor v) throws Exception {
        return v.visitDocumentStart(this);
    }

    @Override
    int visitEnd(DocumentVisitor v) throws Exception {
        return v.visitDocumentEnd(this);
    }
}
