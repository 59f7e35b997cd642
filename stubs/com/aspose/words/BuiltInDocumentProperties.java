/* Working replacement of Aspose.Words for this project: the built-in properties of a document (RTF \info). */
package com.aspose.words;

import java.util.Date;
import java.util.Map;

public class BuiltInDocumentProperties {

    private final Map<String, Object> info;

    BuiltInDocumentProperties(Map<String, Object> info) {
        this.info = info;
    }

    /** \doccomm, exactly as read; "" when absent. */
    public String getComments() {
        Object v = info.get("doccomm");
        return v instanceof String ? (String) v : "";
    }

    /** \operator; "" when absent. */
    public String getLastSavedBy() {
        Object v = info.get("operator");
        return v instanceof String ? (String) v : "";
    }

    /** \revtim, else \creatim, else the epoch. */
    public Date getLastSavedTime() {
        Object v = info.get("revtim");
        if (!(v instanceof Date)) {
            v = info.get("creatim");
        }
        return v instanceof Date ? (Date) v : new Date(0);
    }
}
