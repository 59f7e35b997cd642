/* Working replacement of Aspose.Words for this project: the bookmarks of a document. */
package com.aspose.words;

public class BookmarkCollection {

    private final Document doc;

    BookmarkCollection(Document doc) {
        this.doc = doc;
    }

    /** The bookmark of that name (ignoring case), or null. */
    public Bookmark get(String name) {
        for (Object n : doc.getChildNodes(NodeType.BOOKMARK_START, true)) {
            if (((BookmarkStart) n).name.equalsIgnoreCase(name)) {
                return new Bookmark((BookmarkStart) n);
            }
        }
        return null;
    }
}
