/* Working replacement of Aspose.Words for this project: a table cell, holding Paragraphs. */
package com.aspose.words;

public class Cell extends CompositeNode {

    Cell(Document doc) {
        super(doc);
    }

    @Override
    public int getNodeType() {
        return NodeType.CELL;
    }

    public boolean isFirstCell() {
        return parent instanceof Row && prev == null;
    }

    @Override
    int visitStart(DocumentVisitor v) throws Exception {
        return v.visitCellStart(this);
    }

    @Override
    int visitEnd(DocumentVisitor v) throws Exception {
        return v.visitCellEnd(this);
    }
}
