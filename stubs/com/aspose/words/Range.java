/* Working replacement of Aspose.Words for this project: the range of a document (bookmarks only). */
package com.aspose.words;

public class Range {

    private final Document doc;

    Range(Document doc) {
        this.doc = doc;
    }

    public BookmarkCollection getBookmarks() {
        return new BookmarkCollection(doc);
    }
}
