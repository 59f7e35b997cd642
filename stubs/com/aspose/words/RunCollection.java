/* Working replacement of Aspose.Words for this project: the Run children of a Paragraph. */
package com.aspose.words;

public class RunCollection extends NodeCollection<Run> {

    RunCollection(Paragraph parent) {
        super(parent, NodeType.RUN, false);
    }
}
