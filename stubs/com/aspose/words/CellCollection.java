/* Working replacement of Aspose.Words for this project: the Cell children of a Row. */
package com.aspose.words;

public class CellCollection extends NodeCollection<Cell> {

    CellCollection(Row parent) {
        super(parent, NodeType.CELL, false);
    }
}
