/* Working replacement of Aspose.Words for this project: the custom properties of a document (RTF userprops). */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

public class CustomDocumentProperties {

    final List<DocumentProperty> list = new ArrayList<DocumentProperty>();

    /** The property of that name (ignoring case), or null. */
    public DocumentProperty get(String name) {
        for (DocumentProperty p : list) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public DocumentProperty get(int index) {
        return list.get(index);
    }

    public int getCount() {
        return list.size();
    }

    /** Removes the property of that name, if there is one. */
    public void remove(String name) {
        list.remove(get(name));
    }

    public DocumentProperty add(String name, String value) {
        return put(name, value);
    }

    public DocumentProperty add(String name, boolean value) {
        return put(name, value);
    }

    /** Adds or replaces a property. */
    DocumentProperty put(String name, Object value) {
        remove(name);
        DocumentProperty p = new DocumentProperty(name, value);
        list.add(p);
        return p;
    }
}
