/* Working replacement of Aspose.Words for this project: a named document property value. */
package com.aspose.words;

public class DocumentProperty {

    private final String name;
    private final Object value;

    DocumentProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /** A string as is, a boolean as "Y" or "N", anything else by its own toString. */
    @Override
    public String toString() {
        if (value instanceof Boolean) {
            return (Boolean) value ? "Y" : "N";
        }
        return String.valueOf(value);
    }
}
