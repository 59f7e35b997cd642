/* Working replacement of Aspose.Words for this project: copies nodes from one document into another. */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

public class NodeImporter {

    private final Document src;
    private final Document dst;

    public NodeImporter(Document srcDoc, Document dstDoc, int importFormatMode) {
        this.src = srcDoc;
        this.dst = dstDoc;
    }

    /** A copy owned by the destination; character styles it uses are added there when missing. */
    public Node importNode(Node srcNode, boolean isImportChildren) {
        Node copy = srcNode.deepClone(isImportChildren);
        copy.own(dst);
        List<Node> runs = new ArrayList<Node>();
        if (copy instanceof CompositeNode) {
            ((CompositeNode) copy).collect(NodeType.RUN, true, runs);
        } else if (copy instanceof Run) {
            runs.add(copy);
        }
        for (Node n : runs) {
            String name = ((Run) n).getFont().styleName;
            Style style = name == null ? null : src.charStyle(name);
            if (style != null && dst.charStyle(name) == null) {
                int index = 1;
                for (Style s : dst.styles) {
                    index = Math.max(index, s.index + 1);
                }
                dst.styles.add(new Style(style.name, true, index, style.def));
            }
        }
        return copy;
    }
}
