/* Working replacement of the foundation XLIFF model for this project: a workflow phase of the header
   (phase-name and date; the date is never null). */
package org.brarimex.foundation3.xliff.model;

import java.util.Date;

public class XliffPhase {

    private final String phaseName;
    private final Date date;

    /** date null (missing or unparseable) is taken as the epoch. */
    public XliffPhase(String phaseName, Date date) {
        this.phaseName = phaseName;
        this.date = date == null ? new Date(0) : date;
    }

    public String getPhaseName() {
        return phaseName;
    }

    public Date getDate() {
        return date;
    }
}
