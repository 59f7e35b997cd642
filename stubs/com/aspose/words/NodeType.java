/* Working replacement of Aspose.Words for this project: node kind numbers. */
package com.aspose.words;

/**
 * Aspose.Words defines more kinds, such as SHAPE and FOOTNOTE; this stub lists only these.
 */
public final class NodeType {

    public static final int ANY = 0;
    public static final int DOCUMENT = 1;
    public static final int SECTION = 2;
    public static final int BODY = 3;
    public static final int HEADER_FOOTER = 4;
    public static final int TABLE = 5;
    public static final int ROW = 6;
    public static final int CELL = 7;
    public static final int PARAGRAPH = 8;
    public static final int BOOKMARK_START = 9;
    public static final int BOOKMARK_END = 10;
    public static final int COMMENT = 19;
    public static final int RUN = 21;
    public static final int FIELD_START = 22;
    public static final int FIELD_SEPARATOR = 23;
    public static final int FIELD_END = 24;

    private NodeType() {
    }
}
