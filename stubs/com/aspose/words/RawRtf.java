/* Working replacement of Aspose.Words for this project: an RTF group kept verbatim (\protstart, \atrfstart...). */
package com.aspose.words;

class RawRtf extends Node {

    final String rtf;

    RawRtf(Document doc, String rtf) {
        super(doc);
        this.rtf = rtf;
    }

    @Override
    public int getNodeType() {
        return -1;
    }
}
