/* Working replacement of Aspose.Words for this project: a run of text with one character formatting. */
package com.aspose.words;

public class Run extends Node {

    private String text;
    private Font font;

    Run(Document doc, String text, Font font) {
        super(doc);
        this.text = text;
        this.font = font;
    }

    @Override
    public int getNodeType() {
        return NodeType.RUN;
    }

    /** Decoded text; \line is U+000B, \tab \t, \page \f. */
    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public Font getFont() {
        return font;
    }

    @Override
    void copyFields() {
        font = font.copy();
    }

    @Override
    int visit(DocumentVisitor v) throws Exception {
        return v.visitRun(this);
    }
}
