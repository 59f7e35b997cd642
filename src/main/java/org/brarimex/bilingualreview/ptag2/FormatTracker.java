/*
 * Builds opening and closing placeholder strings for one formatting type and tracks whether that
 * type is currently open. The open index is held in lastI, which is -1 when closed, together with
 * the stored attributes. makePlaceholderEnd closes the format. makeSuspendedEnd emits the same
 * closing text but keeps the state, so makeSuspendedRestart can reopen with the same index and
 * attributes.
 */
package org.brarimex.bilingualreview.ptag2;

import java.util.HashMap;

public class FormatTracker {

    private String tagName = null;

    private HashMap<String, String> attributes = new HashMap<String, String>();

    private int lastI = -1;

    public static enum Format {
        BOLD("bold"),
        BOLDBI("boldbi"),
        ITALIC("italic"),
        ITALICBI("italicbi"),
        UNDERLINE("underline"),
        SUPERSCRIPT("superscript"),
        SUBSCRIPT("subscript"),
        STRIKETHROUGH("strikethrough");
        
        private String tagName;

        private Format(String tagName) {
            this.tagName = tagName;
        }
    }

    public FormatTracker (Format format) {
        tagName = format.tagName;
    }

    /**
     * Only an index above zero counts as open.
     */
    public boolean isActive() {
        return lastI > 0;
    }

    public String deactivate() {
        lastI = -1;
        return "";
    }

    public String makePlaceholderStart (int i) {
        return makePlaceholderStart(i, null);
    }

    public String makeSuspendedRestart(int i) {
        
        if (!isActive()) {throw new RuntimeException("Tracking of this format is NOT active and cannot be re-started.");}

        return makeStart(true, i, attributes);
    }

    public String makePlaceholderStart(int i, HashMap<String, String> attributes) {
        return makeStart(false, i, attributes);
    }

    /**
     * A fresh start clears the stored attributes, and both kinds then merge in the passed map.
     * Example: BOLD started at 3 with {color=red} gives "[bold3 color='red']".
     */
    private String makeStart(boolean isRestart, int i, HashMap<String, String> attributes) {
        if (!isRestart && isActive()) {throw new RuntimeException("Tracking of this format is still active and cannot be started.");}
        lastI = i;

        if (!isRestart) {this.attributes.clear();}
        if (attributes != null) {this.attributes.putAll(attributes);}

        return "[" + tagName + lastI + (attributes != null? " " + getAttributesAsStr() : "") + "]";
    }

    public String makePlaceholderEnd () {
        if (!isActive()) {throw new RuntimeException("Tracking of this format is NOT active");}
        int i = lastI;
        lastI = -1;
        return "[\\" + tagName + i + "]";
    }

    public String makeSuspendedEnd () {
        if (!isActive()) {throw new RuntimeException("Tracking of this format is NOT active");}
        int i = lastI;
        return "[\\" + tagName + i + "]";
    }

    public String getAttribute(String key) {
        // The map is never null, so a key that was never set gives null.
        return attributes == null? "" : attributes.get(key);
    }

    private String getAttributesAsStr() {
        StringBuilder sb = new StringBuilder();
        for (String key : attributes.keySet()) {
            sb.append((sb.length() > 0 ? " " : "") + key + "='" + attributes.get(key) + "'");
        }
        return sb.toString();
    }
}
