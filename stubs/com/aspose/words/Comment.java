/* Working replacement of Aspose.Words for this project: an inline comment (RTF annotation) holding Paragraphs. */
package com.aspose.words;

import java.util.Date;

public class Comment extends CompositeNode {

    String initial = "";
    String author = "";
    Date dateTime;

    Comment(Document doc) {
        super(doc);
    }

    @Override
    public int getNodeType() {
        return NodeType.COMMENT;
    }

    public String getInitial() {
        return initial;
    }

    public String getAuthor() {
        return author;
    }

    /** The annotation date, or the document's last saved time when the RTF gave none. */
    public Date getDateTime() {
        return dateTime != null ? dateTime : doc.getBuiltInDocumentProperties().getLastSavedTime();
    }

    @Override
    int visitStart(DocumentVisitor v) throws Exception {
        return v.visitCommentStart(this);
    }

    @Override
    int visitEnd(DocumentVisitor v) throws Exception {
        return v.visitCommentEnd(this);
    }
}
