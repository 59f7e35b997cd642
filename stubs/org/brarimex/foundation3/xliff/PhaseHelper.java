/* Working replacement of the foundation XLIFF API for this project: reads the phases of a TXLF header
   (header/phase-group/phase with @phase-name and @date). */
package org.brarimex.foundation3.xliff;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xliff.model.XliffPhase;

public final class PhaseHelper {

    private PhaseHelper() {
    }

    /** The phases in document order; empty when header is null or has none. */
    public static List<XliffPhase> getPhases(Element header) {
        List<XliffPhase> phases = new ArrayList<XliffPhase>();
        if (header != null) {
            for (Object group : header.elements("phase-group")) {
                for (Object o : ((Element) group).elements("phase")) {
                    Element phase = (Element) o;
                    phases.add(new XliffPhase(XliffAttribute.PHASE_NAME.get(phase),
                            UTC.parse(XliffAttribute.DATE.get(phase))));
                }
            }
        }
        return phases;
    }
}
