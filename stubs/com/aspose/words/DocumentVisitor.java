/* Working replacement of Aspose.Words for this project: base of the tree visitors (every method CONTINUEs). */
package com.aspose.words;

/**
 * Aspose.Words also declares visit methods for other node kinds, such as shapes and footnotes, but
 * this stub has only these; a node whose class does not override visit gets no visitor call here.
 */
public abstract class DocumentVisitor {

    public int visitDocumentStart(Document doc) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitDocumentEnd(Document doc) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitSectionStart(Section section) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitSectionEnd(Section section) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitBodyStart(Body body) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitBodyEnd(Body body) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitHeaderFooterStart(HeaderFooter headerFooter) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitHeaderFooterEnd(HeaderFooter headerFooter) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitTableStart(Table table) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitTableEnd(Table table) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitRowStart(Row row) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitRowEnd(Row row) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitCellStart(Cell cell) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitCellEnd(Cell cell) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitParagraphStart(Paragraph paragraph) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitParagraphEnd(Paragraph paragraph) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitRun(Run run) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitFieldStart(FieldStart fieldStart) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitFieldSeparator(FieldSeparator fieldSeparator) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitFieldEnd(FieldEnd fieldEnd) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitBookmarkStart(BookmarkStart bookmarkStart) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitBookmarkEnd(BookmarkEnd bookmarkEnd) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitCommentStart(Comment comment) throws Exception {
        return VisitorAction.CONTINUE;
    }

    public int visitCommentEnd(Comment comment) throws Exception {
        return VisitorAction.CONTINUE;
    }
}
