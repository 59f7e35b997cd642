/* Working replacement of the terminology library's text range: a UTF-16 offset and length in a ptag string. */
package org.brarimex.tm3.api.glossary;

public class HitPosition {

    private final int offset;
    private final int length;

    public HitPosition(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return offset + "+" + length;
    }
}
