/* Working replacement of Aspose.Words for this project: base of the document node tree. */
package com.aspose.words;

public abstract class Node implements Cloneable {

    Document doc;
    CompositeNode parent;
    Node prev;
    Node next;

    Node(Document doc) {
        this.doc = doc;
    }

    /** A NodeType constant. */
    public abstract int getNodeType();

    public CompositeNode getParentNode() {
        return parent;
    }

    public Document getDocument() {
        return doc;
    }

    public Node getNextSibling() {
        return next;
    }

    /** Detaches this node from its parent (no-op without a parent). */
    public void remove() {
        if (parent != null) {
            parent.unlink(this);
        }
    }

    /** Text of the node, with the control characters of the node kinds (see the subclasses). */
    public String getText() {
        return "";
    }

    /** Parentless copy owned by the same document; children are copied when isCloneChildren. */
    public Node deepClone(boolean isCloneChildren) {
        try {
            Node n = (Node) super.clone();
            n.parent = null;
            n.prev = null;
            n.next = null;
            n.copyFields();
            return n;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Depth-first traversal from this node; false when a visitor method returned STOP. */
    public boolean accept(DocumentVisitor visitor) throws Exception {
        return acceptCore(visitor) != VisitorAction.STOP;
    }

    /** Lets a copy own the mutable state it shares with its original. */
    void copyFields() {
    }

    /** Moves this node (and its subtree) to another owner document. */
    void own(Document d) {
        doc = d;
    }

    /** Calls the visitor method of a leaf node. */
    int visit(DocumentVisitor v) throws Exception {
        return VisitorAction.CONTINUE;
    }

    int acceptCore(DocumentVisitor v) throws Exception {
        return visit(v) == VisitorAction.STOP ? VisitorAction.STOP : VisitorAction.CONTINUE;
    }
}
