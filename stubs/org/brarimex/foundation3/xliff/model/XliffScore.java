/* Working replacement of the foundation XLIFF model for this project: a target's match score
   (target/@gs4tr:score, 0 when absent). */
package org.brarimex.foundation3.xliff.model;

public final class XliffScore {

    private final int value;

    XliffScore(String value) {
        int v = 0;
        try {
            v = value == null ? 0 : (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            // not a number: no score
        }
        this.value = v;
    }

    public int getValue() {
        return value;
    }
}
