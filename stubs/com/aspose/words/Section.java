/* Working replacement of Aspose.Words for this project: a section, holding the Body. */
package com.aspose.words;

public class Section extends CompositeNode {

    /**
     * Package-private here, unlike Aspose.Words, whose Section constructor is public.
     */
    Section(Document doc) {
        super(doc);
    }

    @Override
    public int getNodeType() {
        return NodeType.SECTION;
    }

    public Body getBody() {
        for (Node n = first; n != null; n = n.next) {
            if (n instanceof Body) {
                return (Body) n;
            }
        }
        return null;
    }

    @Override
    int visitStart(DocumentVisitor v) throws Exception {
        return v.visitSectionStart(this);
    }

    @Override
    int visitEnd(DocumentVisitor v) throws Exception {
        return v.visitSectionEnd(this);
    }
}
