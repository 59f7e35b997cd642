/*
 * Holds the import-side state of one offline review file: its file-id key, name, format and
 * hidden-segment choice, the rows read from it keyed by id, and flags and counters that reading
 * and validation set on it.
 */
package org.brarimex.bilingualreview;

import java.util.Hashtable;

public class OfflineFID {
	// file-id key to match rows with xliff-paragraphs
	private String offlineFID = null;
	private String offlineFilename = null;
	private StdRevAppConfig.DocType offlineDocType = null;
	private boolean useHiddenSegments = true;

	/**
	 * Callers fill this live map through getOfflineTuMap; Hashtable rejects null keys or values,
	 * and a repeated key replaces the earlier row.
	 */
	private Hashtable<String, OfflineTu> offlineTuMap = new Hashtable<String, OfflineTu>();

	private boolean expectedNotesColumn = false;
	/**
	 * Starts true and changes only through its setter, so a file nobody updates reports no
	 * segments.
	 */
	private boolean noSegmentsFound = true;
	/**
	 * Grows by one per addSuspiciousRowCnt call and is never reset.
	 */
	private int suspiciousRowCnt = 0;

	private boolean offlineReadError = false;
	private boolean validated = false;
	
	public OfflineFID(String offlineFilename, String offlineFID, StdRevAppConfig.DocType offlineDocType,
										boolean useHiddenSegments) {
		this.offlineFilename = offlineFilename;
		this.offlineFID = offlineFID;
		this.offlineDocType = offlineDocType;
		this.useHiddenSegments = useHiddenSegments;
	}

	public String getOfflineFilename() {
		return offlineFilename;
	}

	public String getOfflineFID() {
		return offlineFID;
	}

	public StdRevAppConfig.DocType getOfflineDocType() {
		return offlineDocType;
	}

	public boolean getUseHiddenSegments() {
		return useHiddenSegments;
	}

	public Hashtable<String, OfflineTu> getOfflineTuMap() {
		return offlineTuMap;
	}

	/**
	 * Counts distinct keys, so two rows sharing one id count once.
	 */
	public int getOfflineSegmentCount() {
		return offlineTuMap.size();
	}

	public boolean isExpectedNotesColumn() {
		return expectedNotesColumn;
	}

	public void setExpectedNotesColumn(boolean expectedNotesColumn) {
		this.expectedNotesColumn = expectedNotesColumn;
	}

	public boolean isNoSegmentsFound() {
		return noSegmentsFound;
	}

	public void setNoSegmentsFound(boolean noSegmentsFound) {
		this.noSegmentsFound = noSegmentsFound;
	}

	public int getSuspiciousRowCnt() {
		return suspiciousRowCnt;
	}

	public boolean isOfflineReadError() {
		return offlineReadError;
	}

	public void setOfflineReadError(boolean offlineReadError) {
		this.offlineReadError = offlineReadError;
	}

	public void addSuspiciousRowCnt() {
		suspiciousRowCnt++;
	}

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	@Override
  public String toString() {
		// Prints the whole map, so the text grows with the row count; noSegmentsFound appears
		// under the label foundMinSegCnt.
		return "OfflineFID [offlineFID=" + offlineFID + ", offlineFilename="
		+ offlineFilename + ", offlineDocType=" + offlineDocType + ", useHiddenSegments=" + useHiddenSegments
		+ ", offlineTuMap=" + offlineTuMap + ", expectedNotesColumn=" + expectedNotesColumn
		+ ", foundMinSegCnt=" + noSegmentsFound + ", suspiciousRowCnt=" + suspiciousRowCnt
		+ ", offlineReadError=" + offlineReadError + ", validated=" + validated + "]";
	}
}
