/* Working replacement of the terminology library's connection description: a named glossary and its locale pair. */
package org.brarimex.tm3.api;

import org.brarimex.foundation.locale.Locale;

public class ConnectionInfo {

    private String name;
    private Locale source;
    private Locale target;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Locale getSource() {
        return source;
    }

    public void setSource(Locale source) {
        this.source = source;
    }

    public Locale getTarget() {
        return target;
    }

    public void setTarget(Locale target) {
        this.target = target;
    }
}
