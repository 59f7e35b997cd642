/* Working replacement of Aspose.Words for this project: the start of a field; code runs follow. */
package com.aspose.words;

public class FieldStart extends Node {

    /** Field type from the first word of the code: HYPERLINK 88, MACROBUTTON 51, else 0. */
    int fieldType;

    FieldStart(Document doc) {
        super(doc);
    }

    @Override
    public int getNodeType() {
        return NodeType.FIELD_START;
    }

    public int getFieldType() {
        return fieldType;
    }

    @Override
    public String getText() {
        return "\u0013";
    }

    @Override
    int visit(DocumentVisitor v) throws Exception {
        return v.visitFieldStart(this);
    }
}
