/* Working replacement of Aspose.Words for this project: the end of a field. */
package com.aspose.words;

public class FieldEnd extends Node {

    FieldEnd(Document doc) {
        super(doc);
    }

    @Override
    public int getNodeType() {
        return NodeType.FIELD_END;
    }

    @Override
    public String getText() {
        return "\u0015";
    }

    @Override
    int visit(DocumentVisitor v) throws Exception {
        return v.visitFieldEnd(this);
    }
}
