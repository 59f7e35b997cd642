/* Working replacement of Aspose.Words for this project: a table, holding Rows. */
package com.aspose.words;

public class Table extends CompositeNode {

    Table(Document doc) {
        super(doc);
    }

    @Override
    public int getNodeType() {
        return NodeType.TABLE;
    }

    public RowCollection getRows() {
        return new RowCollection(this);
    }

    @Override
    int visitStart(DocumentVisitor v) throws Exception {
        return v.visitTableStart(this);
    }

    @Override
    int visitEnd(DocumentVisitor v) throws Exception {
        return v.visitTableEnd(this);
    }
}
