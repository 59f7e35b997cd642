/*
 * Copies text unchanged and replaces each tag with as many spaces as it has characters, so offsets
 * in the result match the ptag string: "a[g1]b" becomes "a    b". reset() starts an empty buffer.
 */
package org.brarimex.bilingualreview.ptag2;

import org.apache.commons.lang3.StringUtils;

public class MaskTagsVisitor implements 
    InterfacePtagStringVisitor {

    private boolean debug = false;
    private StringBuffer resultTextWithoutTags = new StringBuffer();

    @Override
    public void processTag(String tagName, String fullTag) throws TagConverterException {
        
        if (debug) System.out.println("processTag: name=" + tagName + ", fullName=" + fullTag);

        resultTextWithoutTags.append(StringUtils.repeat(" ", fullTag.length()));
    }

    @Override
    public void processText(String strText) {
        
        if (debug) System.out.println("processText: text=" + strText);
        
        resultTextWithoutTags.append(strText);
    }

    public String getResult() {
        return getResultWithoutTags();
    }

    public String getResultWithoutTags() {
        return resultTextWithoutTags.toString();
    }

    @Override
    public void reset() {
        resultTextWithoutTags = new StringBuffer();
    }
}
