/* Working replacement of the terminology library's highlight lists of one segment (source and target). */
package org.brarimex.tm3.api.transcheck;

import java.util.ArrayList;
import java.util.List;

public class SegmentTermHighlightResults {

    private List<TermHighlightData> sourceData = new ArrayList<TermHighlightData>();
    private List<TermHighlightData> targetData = new ArrayList<TermHighlightData>();

    public List<TermHighlightData> getSourceData() {
        return sourceData;
    }

    public void setSourceData(List<TermHighlightData> sourceData) {
        this.sourceData = sourceData;
    }

    public List<TermHighlightData> getTargetData() {
        return targetData;
    }

    public void setTargetData(List<TermHighlightData> targetData) {
        this.targetData = targetData;
    }
}
