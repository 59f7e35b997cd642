/* Working replacement of Aspose.Words for this project: the separator between field code and result. */
package com.aspose.words;

public class FieldSeparator extends Node {

    FieldSeparator(Document doc) {
        super(doc);
    }

    @Override
    public int getNodeType() {
        return NodeType.FIELD_SEPARATOR;
    }

    @Override
    public String getText() {
        return "\u0014";
    }

    @Override
    int visit(DocumentVisitor v) throws Exception {
        return v.visitFieldSeparator(this);
    }
}
