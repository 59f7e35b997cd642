/* Working replacement of Aspose.Words for this project: a table row, holding Cells. */
package com.aspose.words;

public class Row extends CompositeNode {

    /** RTF row and cell definition (\trgaph, cell borders, shading, \cellx) as read, for saving. */
    String def = "";

    Row(Document doc) {
        super(doc);
    }

    @Override
    public int getNodeType() {
        return NodeType.ROW;
    }

    public CellCollection getCells() {
        return new CellCollection(this);
    }

    @Override
    int visitStart(DocumentVisitor v) throws Exception {
        return v.visitRowStart(this);
    }

    @Override
    int visitEnd(DocumentVisitor v) throws Exception {
        return v.visitRowEnd(this);
    }
}
