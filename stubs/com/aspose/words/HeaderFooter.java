/* Working replacement of Aspose.Words for this project: header or footer of a section (never read from RTF). */
package com.aspose.words;

public class HeaderFooter extends CompositeNode {

    HeaderFooter(Document doc) {
        super(doc);
    }

    @Override
    public int getNodeType() {
        return NodeType.HEADER_FOOTER;
    }

    @Override
    int visitStart(DocumentVisitor v) throws Exception {
        return v.visitHeaderFooterStart(this);
    }

    @Override
    int visitEnd(DocumentVisitor v) throws Exception {
        return v.visitHeaderFooterEnd(this);
    }
}
