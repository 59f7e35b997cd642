/* Working replacement of Aspose.Words for this project: a node with children. */
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CompositeNode extends Node implements Iterable<Node> {

    Node first;
    Node last;

    CompositeNode(Document doc) {
        super(doc);
    }

    public boolean hasChildNodes() {
        return first != null;
    }

    /** Live collection of the children (deep: all descendants) of a NodeType, in document order. */
    @SuppressWarnings("rawtypes")
    public NodeCollection getChildNodes(int nodeType, boolean isDeep) {
        return new NodeCollection<Node>(this, nodeType, isDeep);
    }

    /** Inserts newChild right after refChild (at the start when refChild is null). */
    public <T extends Node> T insertAfter(T newChild, Node refChild) {
        if (refChild != null && refChild.parent != this) {
            throw new IllegalArgumentException("The reference node is not a child of this node.");
        }
        newChild.remove();
        Node after = refChild == null ? first : refChild.next;
        newChild.parent = this;
        newChild.prev = refChild;
        newChild.next = after;
        if (refChild == null) {
            first = newChild;
        } else {
            refChild.next = newChild;
        }
        if (after == null) {
            last = newChild;
        } else {
            after.prev = newChild;
        }
        return newChild;
    }

    /** The direct children. */
    @Override
    public Iterator<Node> iterator() {
        List<Node> list = new ArrayList<Node>();
        for (Node n = first; n != null; n = n.next) {
            list.add(n);
        }
        return list.iterator();
    }

    @Override
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Node n = first; n != null; n = n.next) {
            sb.append(n.getText());
        }
        return sb.toString();
    }

    @Override
    public Node deepClone(boolean isCloneChildren) {
        CompositeNode c = (CompositeNode) super.deepClone(isCloneChildren);
        c.first = null;
        c.last = null;
        if (isCloneChildren) {
            for (Node n = first; n != null; n = n.next) {
                c.add(n.deepClone(true));
            }
        }
        return c;
    }

    void add(Node child) {
        insertAfter(child, last);
    }

    void unlink(Node child) {
        if (child.prev == null) {
            first = child.next;
        } else {
            child.prev.next = child.next;
        }
        if (child.next == null) {
            last = child.prev;
        } else {
            child.next.prev = child.prev;
        }
        child.parent = null;
        child.prev = null;
        child.next = null;
    }

    /** Adds the matching descendants (or children) to the list, in document order. */
    void collect(int nodeType, boolean deep, List<Node> list) {
        for (Node n = first; n != null; n = n.next) {
            if (nodeType == NodeType.ANY || n.getNodeType() == nodeType) {
                list.add(n);
            }
            if (deep && n instanceof CompositeNode) {
                ((CompositeNode) n).collect(nodeType, true, list);
            }
        }
    }

    @Override
    void own(Document d) {
        super.own(d);
        for (Node n = first; n != null; n = n.next) {
            n.own(d);
        }
    }

    int visitStart(DocumentVisitor v) throws Exception {
        return VisitorAction.CONTINUE;
    }

    int visitEnd(DocumentVisitor v) throws Exception {
        return VisitorAction.CONTINUE;
    }

    /** Start, children, end; the children are read after the start call, which may change them. */
    @Override
    int acceptCore(DocumentVisitor v) throws Exception {
        int r = visitStart(v);
        if (r != VisitorAction.CONTINUE) {
            return r == VisitorAction.STOP ? r : VisitorAction.CONTINUE;
        }
        Node n = first;
        while (n != null) {
            Node following = n.next;
            if (n.acceptCore(v) == VisitorAction.STOP) {
                return VisitorAction.STOP;
            }
            n = n.parent == this ? n.next : following;
        }
        return visitEnd(v) == VisitorAction.STOP ? VisitorAction.STOP : VisitorAction.CONTINUE;
    }
}
