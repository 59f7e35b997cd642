package org.brarimex.bilingualreview.rtf.visitors;

import java.util.Date;

import org.brarimex.bilingualreview.StdRevAppConfig;

/**
 * A class storing configuration parameters for Table View Visitor table extract
 */
public class TableViewVisitorConfiguration {
    private boolean notesExcluded = false;
    private boolean testMode = false;
    private String segIdType = StdRevAppConfig.SegIdType.COMPOSITE.getCodeAsString();
    private String ofrtVer = "";
    private boolean encodeOpenBrace = false;
    private String lastSavedBy = "";
    private Date lastSavedDate;
    private boolean useHiddenSegments;

    /**
     * constructor with parameters for table extract  visitor
     *
     * @param notesExcluded
     * @param testMode
     * @param segIdType
     * @param ofrtVer
     * @param encodeOpenBrace
     * @param lastSavedBy
     * @param lastSavedDate
     * @param useHiddenSegments
     */
    public TableViewVisitorConfiguration(boolean notesExcluded, boolean testMode, String segIdType, String ofrtVer,
                                        boolean encodeOpenBrace, String lastSavedBy, Date lastSavedDate, boolean useHiddenSegments) {
        this.notesExcluded = notesExcluded;
        this.testMode = testMode;
        this.segIdType = segIdType;
        this.ofrtVer = ofrtVer;
        this.encodeOpenBrace = encodeOpenBrace;
        this.lastSavedBy = lastSavedBy;
        this.lastSavedDate = lastSavedDate;
        this.useHiddenSegments = useHiddenSegments;
    }

    /**
     * Returns false if Notes column is present in the table and hence represented in segments
     *
     * @return boolean    True : Notes were excluded
     */
    public boolean isNotesWereExcluded() {
        return this.notesExcluded;
    }

    /**
     * Determines if it is a test mode translation
     *
     * @return boolean    True : if test mode translation
     */
    public boolean isWrittenInTestMode() {
        return this.testMode;
    }

    /**
     * Returns the segment ID type of table rows, composite or sequential
     *
     * @return String    segment ID type
     */
    public String getSegIdType() {
        return this.segIdType;
    }

    /**
     * Returns string as OFRT version of this processor
     *
     * @return String    OFRT version
     */
    public String getOfrtVer() {
        return this.ofrtVer;
    }

    /**
     * Determines if open braces have to be encoded
     *
     * @return boolean    True : if open braces have to be encoded
     */
    public boolean isEncodeOpenBrace() {
        return this.encodeOpenBrace;
    }

    /**
     * Returns the name of whoever last saved the document
     *
     * @return String    author name
     */
    public String getLastSavedBy() {
        return this.lastSavedBy;
    }

    /**
     * Returns the date document was saved
     *
     * @return Date
     */
    public Date getLastSavedDate() {
        return this.lastSavedDate;
    }

    public boolean getUseHiddenSegments() {
        return this.useHiddenSegments;
    }
}
