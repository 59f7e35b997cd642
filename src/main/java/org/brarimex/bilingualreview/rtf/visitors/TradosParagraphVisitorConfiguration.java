/*
 * Carries the per-import settings: the author and date the paragraph visitor stamps on every
 * stored TU, the hidden-segments flag it passes to each new OfflineFID, and the import
 * configuration. All four values are set in the constructor, and no setters exist.
 */
package org.brarimex.bilingualreview.rtf.visitors;

import java.util.Date;

import org.brarimex.bilingualreview.rtf.OfflineDocumentImportConfiguration;

public class TradosParagraphVisitorConfiguration {
	private String lastSavedBy="";
	private Date lastSavedDate;
	private boolean useHiddenSegments;
	private OfflineDocumentImportConfiguration importConfig; 

	public TradosParagraphVisitorConfiguration(OfflineDocumentImportConfiguration importConfig, String lastSavedBy, Date lastSavedDate, boolean useHiddenSegments) {
		this.importConfig = importConfig;
		this.lastSavedBy = lastSavedBy;
		this.lastSavedDate = lastSavedDate;
		this.useHiddenSegments = useHiddenSegments;
	}

	public OfflineDocumentImportConfiguration getImportConfig() {
		return importConfig;
	}

	public String getLastSavedBy() {
		return lastSavedBy;
	}

	public Date getLastSavedDate() {
		return lastSavedDate;
	}

	public boolean getUseHiddenSegments() {
		return useHiddenSegments;
	}

}
