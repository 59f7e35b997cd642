/* Working replacement of Aspose.Words for this project: a named bookmark. */
package com.aspose.words;

public class Bookmark {

    private final BookmarkStart start;

    Bookmark(BookmarkStart start) {
        this.start = start;
    }

    public BookmarkStart getBookmarkStart() {
        return start;
    }
}
