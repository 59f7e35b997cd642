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

    public Comment(Document doc, String author, String initial, Date dateTime) {
        super(doc);
        this.author = author;
        this.initial = initial;
        this.dateTime = dateTime;
    }

    /** Replaces the content by one paragraph holding the text. */
    public void setText(String text) {
        first = null;
        last = null;
        Paragraph p = new Paragraph(doc);
        p.add(new Run(doc, text, new Font()));
        add(p);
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
