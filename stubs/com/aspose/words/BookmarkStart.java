/* Working replacement of Aspose.Words for this project: the start of a bookmark (inline, no text). */
package com.aspose.words;

public class BookmarkStart extends Node {

    final String name;

    BookmarkStart(Document doc, String name) {
        super(doc);
        this.name = name;
    }

    @Override
    public int getNodeType() {
        return NodeType.BOOKMARK_START;
    }

    @Override
    int visit(DocumentVisitor v) throws Exception {
        return v.visitBookmarkStart(this);
    }
}
