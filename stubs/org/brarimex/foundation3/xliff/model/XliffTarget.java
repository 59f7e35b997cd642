/* Working replacement of the foundation XLIFF model for this project: a segment's target (trans-unit/target)
   with state, state-qualifier, phase-name and the gs4tr score and edit stamp. */
package org.brarimex.foundation3.xliff.model;

import java.util.Date;

import org.dom4j.Element;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xliff.XliffAttribute;

public class XliffTarget extends XliffContentElement {

    XliffTarget(Element target) {
        super(target);
    }

    /** Never null; value 0 when there is no score. */
    public XliffScore getScore() {
        return new XliffScore(XliffAttribute.SCORE.get(element));
    }

    /** null when absent or unknown. */
    public XliffTargetStateEnum getState() {
        return XliffTargetStateEnum.fromXml(XliffAttribute.STATE.get(element));
    }

    /** null when absent or unknown. */
    public XliffTargetStateQualifier getStateQualifier() {
        return XliffTargetStateQualifier.fromXml(XliffAttribute.STATE_QUALIFIER.get(element));
    }

    public boolean isSecondaryTmMatch() {
        return Boolean.parseBoolean(XliffAttribute.SECONDARY_TM.get(element));
    }

    public void updatePhaseName(String phaseName) {
        XliffAttribute.PHASE_NAME.set(element, phaseName);
    }

    public void updateState(XliffTargetStateEnum state) {
        XliffAttribute.STATE.set(element, state == null ? null : state.xml);
    }

    /** null removes the timestamp. */
    public void updateTimestamp(Date timestamp) {
        XliffAttribute.TIMESTAMP.set(element, UTC.valueOf(timestamp));
    }

    public void updateUserName(String user) {
        XliffAttribute.USER.set(element, user);
    }

    public void updateToolName(String tool) {
        XliffAttribute.TOOL.set(element, tool);
    }

    public void updateToolVersion(String version) {
        XliffAttribute.TOOL_VERSION.set(element, version);
    }
}
