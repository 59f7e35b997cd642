/*
 * Shared helpers for recognizers that decide whether an Aspose Words document matches an offline
 * layout. One helper matches a table cell against a fixed set of variable names. Another strips a
 * trailing bell character from cell text. A third looks for an FID pattern in runs of the
 * tw4winExternal style. Subclasses call these from their own isMatch logic, and the version
 * pattern reads a major.minor prefix.
 */
package org.brarimex.bilingualreview.rtf.recognizers;

import com.aspose.words.Cell;
import com.aspose.words.Document;
import com.aspose.words.Run;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.bilingualreview.rtf.OfflineDocument;
import org.brarimex.bilingualreview.rtf.RtfUtil;

public abstract class DocumentRecognizer implements InterfaceDocumentRecognizer {

	static Log log = LogFactory.getLog(DocumentRecognizer.class);

	/**
	 * Captures the leading major and minor numbers; for example "3.7.2" gives groups 3 and 7, and
	 * there is no end anchor, so anything after them is ignored.
	 */
	public static Pattern re_ofrtVer = Pattern.compile("^(\\d+)\\.(\\d+)",
			Pattern.DOTALL);

	/**
	 * Returns the canonical spelling when the trimmed cell text equals one of the known names,
	 * ignoring case, and otherwise returns null; for example "wf-ofrtver" returns "WF-OfrtVer".
	 */
	protected String isOfrtDocumentVariableName(Cell cell) {
		String text = cell.getText();
		text = trimCellText(text);
		if (text.equalsIgnoreCase("WF-OfrtExcludeNotesCol")) {
			return "WF-OfrtExcludeNotesCol";
		} else if (text.equalsIgnoreCase("WF-OfrtIsMasterDoc")) {
			return "WF-OfrtIsMasterDoc";
		} else if (text.equalsIgnoreCase("WF-OfrtVer")) {
			return "WF-OfrtVer";
		} else if (text.equalsIgnoreCase("WF-OfrtParentFilename")) {
			return "WF-OfrtParentFilename";
		} else if (text.equalsIgnoreCase("WF-OfrtParentPath")) {
			return "WF-OfrtParentPath";
		} else if (text.equalsIgnoreCase("WF-OfrtReviewStyle")) {
			return "WF-OfrtReviewStyle";
		} else if (text.equalsIgnoreCase("WF-OfrtSegIdType")) {
			return "WF-OfrtSegIdType";
		} else if (text.equalsIgnoreCase("WF-OfrtTestMode")) {
			return "WF-OfrtTestMode";
		}
		return null;
	}

	/**
	 * Drops a trailing '\a' (code point 7) from the cell text, then trims
	 * whitespace.
	 */
	protected String trimCellText(String text) {
		// An empty string makes codePointAt(-1) throw, because length - 1 is -1.
		if (text.codePointAt(text.length() - 1) == 7) {
			text = text.substring(0, text.length() - 1);
		}
		return text.trim();
	}

	/**
	 * Returns true at the first run whose text contains a match for OfflineDocument.re_fid. Any
	 * exception while collecting or scanning the runs is logged and reported as false.
	 */
	protected boolean hasAtLeastOneFormattedFID(final Document doc) {
		ArrayList<Run> runs = new ArrayList<Run>();
		try {
			runs = RtfUtil.runsByStyleName(doc, "tw4winExternal");
			for (Run run : runs) {
				Matcher m = OfflineDocument.re_fid.matcher(run.getText());
				if (m.find()) {
					return true;
				}
			}
		} catch (Exception ex) {
			log.error("Unable to search for formatted FID", ex);
		}
		return false;
	}
}
