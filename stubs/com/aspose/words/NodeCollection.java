/* Working replacement of Aspose.Words for this project: live view of child nodes of one type. */
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NodeCollection<T extends Node> implements Iterable<T> {

    private final CompositeNode root;
    private final int nodeType;
    private final boolean deep;

    NodeCollection(CompositeNode root, int nodeType, boolean deep) {
        this.root = root;
        this.nodeType = nodeType;
        this.deep = deep;
    }

    @SuppressWarnings("unchecked")
    private List<T> nodes() {
        List<Node> list = new ArrayList<Node>();
        root.collect(nodeType, deep, list);
        return (List<T>) list;
    }

    public int getCount() {
        return nodes().size();
    }

    /** The node at index (negative: counted from the end), or null when out of range. */
    public T get(int index) {
        List<T> list = nodes();
        int i = index < 0 ? list.size() + index : index;
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    /** The nodes present now, as an array. */
    public Node[] toArray() {
        return nodes().toArray(new Node[0]);
    }

    /** Iterates over the nodes present when the iterator is made. */
    @Override
    public Iterator<T> iterator() {
        return nodes().iterator();
    }

    /** Removes every node of the collection from the tree. */
    public void clear() {
        for (T n : nodes()) {
            n.remove();
        }
    }
}
