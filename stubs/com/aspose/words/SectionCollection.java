/* Working replacement of Aspose.Words for this project: the Section children of a Document. */
package com.aspose.words;

public class SectionCollection extends NodeCollection<Section> {

    SectionCollection(Document parent) {
        super(parent, NodeType.SECTION, false);
    }
}
