/* Working replacement of Aspose.Words for this project: the end of a bookmark (inline, no text). */
package com.aspose.words;

public class BookmarkEnd extends Node {

    final String name;

    BookmarkEnd(Document doc, String name) {
        super(doc);
        this.name = name;
    }

    @Override
    public int getNodeType() {
        return NodeType.BOOKMARK_END;
    }

    @Override
    int visit(DocumentVisitor v) throws Exception {
        return v.visitBookmarkEnd(this);
    }
}
