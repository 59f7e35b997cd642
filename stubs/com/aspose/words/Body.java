/* Working replacement of Aspose.Words for this project: the main text of a section (paragraphs and tables). */
package com.aspose.words;

public class Body extends CompositeNode {

    Body(Document doc) {
        super(doc);
    }

    @Override
    public int getNodeType() {
        return NodeType.BODY;
    }

    @Override
    int visitStart(DocumentVisitor v) throws Exception {
        return v.visitBodyStart(this);
    }

    @Override
    int visitEnd(DocumentVisitor v) throws Exception {
        return v.visitBodyEnd(this);
    }
}
