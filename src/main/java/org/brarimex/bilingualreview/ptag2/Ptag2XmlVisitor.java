/*
 * Rebuilds segment XML from ptag text: text goes to both buffers, and each tag is swapped for its
 * stored XML from the shared check list. The caller owns that list and this visitor changes it:
 * the first use of a tag sets isAccountedFor. A later allTagsAccountedFor on the same map can then
 * report unused tags, and a second use counts as a duplicate.
 */
package org.brarimex.bilingualreview.ptag2;

import java.util.LinkedHashMap;

public class Ptag2XmlVisitor implements 
    InterfacePtagStringVisitor {

    private boolean debug = false;
    private AbstractTagConverter convertor = null;
    private StringBuffer resultTxlf = new StringBuffer();
    private StringBuffer resultTextWithoutTags = new StringBuffer();
    private final LinkedHashMap<String, PtagErrorCheckerNode> tagCheckList;

    public Ptag2XmlVisitor(AbstractTagConverter convertor, LinkedHashMap<String, PtagErrorCheckerNode> tagCheckList) {
        this.tagCheckList = tagCheckList;
        this.convertor = convertor;
    }

    @Override
    public void processTag(String tagName, String fullTag) throws TagConverterException {
        
        if (debug) System.out.println("processTag: name=" + tagName + ", fullName=" + fullTag);

        PtagErrorCheckerNode validPtagNode = tagCheckList.get(fullTag);
        if (debug && validPtagNode == null) System.err.println("illegal tag: name=" + tagName + ", fullName=" + fullTag);
        
        // Tag not in the list: throws when rules are checked and dropping is off. With dropping on
        // nothing is emitted; otherwise the placeholder text is kept.
        if (validPtagNode == null) {
            if (!convertor.isDropIllegalPtags() && convertor.isCheckAllTagRules()) {
                // Tag not present in the check list
                throw new TagConverterException("Illegal " + (convertor.isSource ? "Source" : "Target") + " tag " + fullTag);
            } else {
                if (convertor.isDropIllegalPtags()) {
                    resultTxlf.append("");
                } else if (!convertor.isCheckAllTagRules()) {
                    resultTxlf.append(fullTag);
                }
            }
        } else if (validPtagNode.isAccountedFor) {
            if (!convertor.isDropDuplicatePtags() && convertor.isCheckAllTagRules()) {
                throw new TagConverterException("Duplicate " + (convertor.isSource ? "Source" : "Target") + " tag " + fullTag);
            } else {
                if (convertor.isDropDuplicatePtags()) {
                    resultTxlf.append("");
                } else if (convertor.isCopyDuplicatePtags() && !convertor.isCheckAllTagRules()){
                    resultTxlf.append(validPtagNode.tagAsXml);
                } else {
                    resultTxlf.append(fullTag);
                }
            }
        } else {
            resultTxlf.append(validPtagNode.tagAsXml);
            validPtagNode.isAccountedFor = true;
        }
    }

    @Override
    public void processText(String strText) {
        
        if (debug) System.out.println("processText: text=" + strText);
        
        resultTxlf.append(strText);
        // Only text reaches this buffer, so it holds the segment with every tag removed.
        resultTextWithoutTags.append(strText);
    }

    public String getResult() {
        return resultTxlf.toString();
    }

    public String getResultWithoutTags() {
        return resultTextWithoutTags.toString();
    }

    @Override
    public void reset() {
        resultTxlf = new StringBuffer();
        resultTextWithoutTags = new StringBuffer();
    }
}
