/* Working replacement of the foundation XLIFF model for this project: iteration over a list of model objects,
   usable both as iterator and in for-each. */
package org.brarimex.foundation3.xliff.model;

import java.util.Iterator;
import java.util.List;

abstract class XliffIterator<T> implements Iterator<T>, Iterable<T> {

    private final Iterator<T> items;

    XliffIterator(List<T> items) {
        this.items = items.iterator();
    }

    @Override
    public boolean hasNext() {
        return items.hasNext();
    }

    @Override
    public T next() {
        return items.next();
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }
}
