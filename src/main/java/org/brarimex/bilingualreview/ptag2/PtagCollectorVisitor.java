/*
 * Records every tag in order of appearance and ignores text. reset() keeps what was collected, so
 * one instance gathers tags across several runs.
 */
package org.brarimex.bilingualreview.ptag2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PtagCollectorVisitor implements 
    InterfacePtagStringVisitor {

    List<String> orderedTags = new ArrayList<String>();

    @Override
    public void processTag(String tagName, String fullTag) throws TagConverterException {
        orderedTags.add(fullTag);
    }

    @Override
    public void processText(String strText) {
        // text is ignored, only tags are collected
    }

    public List<String> getResult() {
        return orderedTags;
    }

    /**
     * A repeated tag collapses to one key at its first position. The nodes carry no XML.
     */
    public LinkedHashMap<String, PtagErrorCheckerNode> getResultAsErrorCheckerNodeMap() {
        LinkedHashMap<String, PtagErrorCheckerNode> tagCheckList = new LinkedHashMap<String, PtagErrorCheckerNode>();
        for (String tag : orderedTags) tagCheckList.put(tag, new PtagErrorCheckerNode(tag));
        return tagCheckList;
    }

    @Override
    public void reset() {
        // collected tags are kept
    }
}
