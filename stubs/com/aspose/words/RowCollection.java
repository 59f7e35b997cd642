/* Working replacement of Aspose.Words for this project: the Row children of a Table. */
package com.aspose.words;

public class RowCollection extends NodeCollection<Row> {

    RowCollection(Table parent) {
        super(parent, NodeType.ROW, false);
    }
}
