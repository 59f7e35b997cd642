/*
 * Recognises Trados paragraph view documents only from the import configuration decoded from the
 * document's Comments built-in property, without inspecting the body. isMatch records the
 * last-saved author, the last-saved time and that configuration. getVisitorConfiguration then
 * passes them on, so isMatch must run first.
 */
package org.brarimex.bilingualreview.rtf.recognizers;

import com.aspose.words.Document;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.rtf.OfflineDocumentImportConfiguration;
import org.brarimex.bilingualreview.rtf.visitors.TradosParagraphVisitorConfiguration;

public class TradosParagraphViewRecognizer extends DocumentRecognizer {

	static Log log = LogFactory.getLog(TradosParagraphViewRecognizer.class);

	private String lastSavedBy;
	private Date lastSavedDate;
	/**
	 * Stays null when the comment cannot be decoded.
	 */
	private OfflineDocumentImportConfiguration importConfig = null;

	@Override
	public boolean isMatch(final Document doc) {
		return heuristicAnalysis(doc);
	}

	/**
	 * Only gathers the saved-by information and the import configuration
	 * stored in the document comment.
	 */
	private boolean heuristicAnalysis(final Document doc) {
		lastSavedBy = doc.getBuiltInDocumentProperties().getLastSavedBy();
		lastSavedDate = doc.getBuiltInDocumentProperties().getLastSavedTime();
		try {
			importConfig = OfflineDocumentImportConfiguration.decode(doc
					.getBuiltInDocumentProperties().getComments());
		} catch (Throwable ex) {
			log.warn(
					"Unable to process the import configuration. This could be an earlier version of the offline document format"
							+ " or our document comment has been altered.", ex);
		}
		return isDocTypeMatch();
	}

	/**
	 * True when the import configuration names the Trados paragraph document
	 * type.
	 */
	private boolean isDocTypeMatch() {
		return importConfig != null
				&& importConfig.getDocType() != null
				&& importConfig.getDocType() == StdRevAppConfig.DocType.TRADOS_PARAGRAPHS;
	}

	public TradosParagraphVisitorConfiguration getVisitorConfiguration() {
		// Defaults to true when no configuration exists; the configuration itself is passed on
		// even when it is null.
		boolean useHiddenSegments = this.importConfig != null ? this.importConfig
				.getUseHiddenSegments() : true;
		return new TradosParagraphVisitorConfiguration(importConfig,
				lastSavedBy, lastSavedDate, useHiddenSegments);
	}
}
