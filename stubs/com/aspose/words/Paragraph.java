/* Working replacement of Aspose.Words for this project: a paragraph, holding runs and other inline nodes. */
package com.aspose.words;

public class Paragraph extends CompositeNode {

    /** RTF paragraph formatting (alignment, direction, indents, \sN) as read, for saving. */
    String props = "";

    Paragraph(Document doc) {
        super(doc);
    }

    @Override
    public int getNodeType() {
        return NodeType.PARAGRAPH;
    }

    /** The Run children. */
    public RunCollection getRuns() {
        return new RunCollection(this);
    }

    public boolean isEndOfCell() {
        return parent instanceof Cell && next == null;
    }

    public boolean isEndOfSection() {
        return parent instanceof Body && next == null;
    }

    /** Child text, then U+0007 at the end of a cell, \f at the end of the body, else \r. */
    @Override
    public String getText() {
        return super.getText() + (isEndOfCell() ? "\u0007" : isEndOfSection() ? "\f" : "\r");
    }

    @Override
    int visitStart(DocumentVisitor v) throws Exception {
        return v.visitParagraphStart(this);
    }

    @Override
    int visitEnd(DocumentVisitor v) throws Exception {
        return v.visitParagraphEnd(this);
    }
}
