/*
 * Recognises table view offline documents by walking every row of every table. Rows that name a
 * known variable are copied into the custom document properties, and each row also adds to counts
 * of segment ID shapes and row widths. Those counts fill in TDC-SegIdType and TDC-ExcludeNotesCol
 * when they are absent. initViaDocProps then reads the WF- or TDC- settings into fields, which
 * getVisitorConfiguration packages for the visitor, so isMatch must run first. The counters are
 * never reset, so a second isMatch call adds to the counts from the earlier document.
 */
package org.brarimex.bilingualreview.rtf.recognizers;

import com.aspose.words.Cell;
import com.aspose.words.CellCollection;
import com.aspose.words.CustomDocumentProperties;
import com.aspose.words.Document;
import com.aspose.words.DocumentProperty;
import com.aspose.words.NodeCollection;
import com.aspose.words.NodeType;
import com.aspose.words.Row;
import com.aspose.words.RowCollection;
import com.aspose.words.Table;

import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.FromReviewMultiInfo;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.rtf.OfflineDocumentImportConfiguration;
import org.brarimex.bilingualreview.rtf.RtfUtil;
import org.brarimex.bilingualreview.rtf.visitors.TableViewDocumentVisitor;
import org.brarimex.bilingualreview.rtf.visitors.TableViewVisitorConfiguration;

public class TableViewRecognizer extends DocumentRecognizer {

	static Log log = LogFactory.getLog(TableViewRecognizer.class);

	/**
	 * Supplies the open brace setting and receives the user-facing error messages.
	 */
	private StdRevAppConfig appConfig;
	private CustomDocumentProperties custDocProp;
	private String lastSavedBy;
	private Date lastSavedDate;
	private boolean filePropNotesWereExcluded;
	private boolean filePropWrittenInTestMode;
	private boolean encodeOpenBrace;
	private String segIdType = null;
	private String ofrtVer;

	/**
	 * Filled while scanning rows, then compared against each other after the scan to infer the
	 * settings.
	 */
	private int heuristic_TxmlCompositeSegIdCnt = 0;
	private int heuristic_XliffCompositeSegIdCnt = 0;
	private int heuristic_SequentialSegIdCnt = 0;
	private int heuristic_CellsThreeCnt = 0;
	private int heuristic_CellsFourCnt = 0;
	private boolean heuristic_hasAtLeastOneFormattedFID = false;
	/**
	 * Decoded from the document's Comments built-in property; stays null when decoding fails.
	 */
	private OfflineDocumentImportConfiguration heuristic_importConfig = null;

	public TableViewRecognizer(FromReviewMultiInfo fromReviewInfo) {
		this.appConfig = fromReviewInfo.getAppConfig();
	}

	@Override
	public boolean isMatch(final Document doc) {
		return heuristicAnalysis(doc);
	}

	/**
	 * Inspects the document tables for clues on whether it is a table view
	 * document.
	 * <p>
	 * As a side effect, the custom document properties are rewritten from the
	 * variables found in the tables and from the inferred segment ID format and
	 * notes column setting.
	 * </p>
	 */
	private boolean heuristicAnalysis(final Document doc) {
		// Set when any row names WF-OfrtParentPath, so that a flag property can record that the
		// parent path was visible in the document.
		boolean is_visibleOriginalPath = false;
		custDocProp = doc.getCustomDocumentProperties();
		lastSavedBy = doc.getBuiltInDocumentProperties().getLastSavedBy();
		lastSavedDate = doc.getBuiltInDocumentProperties().getLastSavedTime();
		try {
			heuristic_importConfig = OfflineDocumentImportConfiguration.decode(
					doc.getBuiltInDocumentProperties().getComments());
		} catch (Exception ex) {
			log.warn("Unable to read or otherwise process the import confguration",
					ex);
		}
		NodeCollection<Table> allTables = doc.getChildNodes(NodeType.TABLE,
				true);
		Iterator<Table> itTable = allTables.iterator();
		while (itTable.hasNext()) {
			Table table = itTable.next();
			RowCollection rows = table.getRows();
			Iterator<Row> itRow = rows.iterator();
			while (itRow.hasNext()) {
				Row row = itRow.next();
				CellCollection cells = row.getCells();
				String varName = null;
				Iterator<Cell> itCell = cells.iterator();
				while (itCell.hasNext()) {
					Cell cell = itCell.next();
					// Only the first cell of a row with at least two cells is tested as a variable
					// name, and varName is assigned inside the condition. The value is the trimmed
					// text of the second cell and replaces any earlier property of that name.
					if (cells.getCount() >= 2
							&& cell.isFirstCell()
							&& StringUtils
									.isNotBlank(varName = isOfrtDocumentVariableName(cell))) {
						custDocProp.remove(varName);
						custDocProp.add(varName,
								trimCellText(cells.get(1).getText()));
						is_visibleOriginalPath |= varName
								.equals("WF-OfrtParentPath");
					}
				}
				// Every row is counted, variable rows included, and the first cell's untrimmed
				// text is tested for segment ID shapes.
				countSegmentIds(cells.get(0).getText());
				countTableCells(cells);
			}
		}
		if (is_visibleOriginalPath) {
			// Added only when true, so the property is absent when no row named the parent path.
			custDocProp.add("WF-OfrtIsVisibleParentPath",
					is_visibleOriginalPath);
		}

		// The order matters. These two steps write the TDC- properties that initViaDocProps reads
		// as fallbacks, and isTableViewDoc later checks TDC-SegIdType.
		determineSegIdFormat();
		determineIfNotesExcluded();
		heuristic_hasAtLeastOneFormattedFID = hasAtLeastOneFormattedFID(doc);
		// The return value is ignored. On an invalid setting it returns early, so fields assigned
		// after that point keep whatever values they had before.
		initViaDocProps();
		if (log.isDebugEnabled()) {
			for (int i = 0; i < custDocProp.getCount(); i++) {
				log.debug(custDocProp.get(i).getName() + ", "
						+ custDocProp.get(i).getValue());
			}
		}
		return isTableViewDoc();
	}

	/**
	 * Reads the merge options from the custom properties, preferring the WF-
	 * names over the TDC- ones. Returns true when a setting is invalid or the
	 * check fails.
	 */
	private boolean initViaDocProps() {
		String msg;
		try {
			DocumentProperty dp = getCustDocProp("WF-OfrtExcludeNotesCol");
			if (dp == null) {
				dp = getCustDocProp("TDC-ExcludeNotesCol");
			}
			// Only true or false are accepted, in any case. For example "Yes" logs an error to
			// both the app config and the logger and returns true.
			if (dp != null && !dp.toString().equalsIgnoreCase("true")
					&& !dp.toString().equalsIgnoreCase("false")) {
				msg = "Invalid merge option WF-OfrtExcludeNotesCol="
						+ dp.toString()
						+ ".\n Please change the setting to True or False.";
				appConfig.log(Level.ERROR, msg, null);
				log.error(msg);
				return true;
			}
			// Boolean.valueOf on the property text, defaulting to false when neither name exists.
			filePropNotesWereExcluded = dp == null ? false : Boolean
					.valueOf(dp.toString());

			dp = getCustDocProp("WF-OfrtTestMode");
			if (dp == null) {
				dp = getCustDocProp("TDC-TestMode");
			}
			filePropWrittenInTestMode = dp == null ? false : Boolean
					.valueOf(dp.toString());

			dp = getCustDocProp("WF-OfrtSegIdType");
			if (dp == null) {
				dp = getCustDocProp("TDC-SegIdType");
			}
			// Defaults to the composite code when neither name exists. TDC-SegIdType may hold a
			// code inferred by determineSegIdFormat.
			segIdType = dp == null ? StdRevAppConfig.SegIdType.COMPOSITE
					.getCodeAsString() : dp.toString();
			if (!RtfUtil.isValidSegIdType(segIdType)) {
				msg = "Invalid merge option WF-OfrtSegIdType="
						+ segIdType
						+ ".\n Please change the setting to either 0 for composite or 1 for sequential.";
				appConfig.log(Level.ERROR, msg, null);
				log.error(msg);
				return true;
			}

			dp = getCustDocProp("WF-OfrtVer");
			ofrtVer = dp == null ? "" : dp.toString();
			// specified in app config
			encodeOpenBrace = appConfig.isToReviewDecodeOpenBrace();
			if (encodeOpenBrace) {
				Matcher m = re_ofrtVer.matcher(ofrtVer);
				if (m.find()) {
					int major = Integer.valueOf(m.group(1));
					int minor = Integer.valueOf(m.group(2));
					encodeOpenBrace = (major > 3 || (major == 3 && minor >= 7));
				}
			}
		} catch (Exception ex) {
			String message = "Unable to perform embedded directives check.";
			appConfig.log(Level.ERROR, message, ex);
			log.error(message, ex);
			return true;
		}
		return false;
	}

	private DocumentProperty getCustDocProp(final String propName)
			throws Exception {
		// Returns null when the collection itself is null.
		return custDocProp == null ? null : custDocProp.get(propName);
	}

	private void countSegmentIds(final String text) {
		// The TXML and XLIFF checks exclude each other and run in that order. The sequential check
		// is independent, so one ID can add to two counters.
		if (TableViewDocumentVisitor.isValidTxmlCompId(text, null)) {
			heuristic_TxmlCompositeSegIdCnt++;
		} else if (TableViewDocumentVisitor.isValidXliffCompId(text, null)) {
			heuristic_XliffCompositeSegIdCnt++;
		}
		if (TableViewDocumentVisitor.isValidSequentialId(text, null)) {
			heuristic_SequentialSegIdCnt++;
		}
	}

	private void countTableCells(final CellCollection cells) {
		// Rows of any other width are not counted.
		if (cells.getCount() == 3) {
			heuristic_CellsThreeCnt++;
		} else if (cells.getCount() == 4) {
			heuristic_CellsFourCnt++;
		}
	}

	/**
	 * When no segment ID type property is present, the dominant segment ID
	 * format found in the first table column is stored. TXML and XLIFF
	 * composite IDs both map to the composite type.
	 */
	private void determineSegIdFormat() {
		// Checks only the TDC- name, so a WF-OfrtSegIdType copied from the tables does not stop
		// inference.
		if (custDocProp.get("TDC-SegIdType") != null) {
			return;
		}
		// Each branch needs a strict winner. For example TXML 5, XLIFF 0 and sequential 5 is a
		// tie, so nothing is written and initViaDocProps falls back to a WF- value or the
		// composite default.
		if (heuristic_TxmlCompositeSegIdCnt > heuristic_XliffCompositeSegIdCnt
				&& heuristic_TxmlCompositeSegIdCnt > heuristic_SequentialSegIdCnt) {
			custDocProp.remove("TDC-SegIdType");
			custDocProp.add("TDC-SegIdType",
					StdRevAppConfig.SegIdType.COMPOSITE.getCodeAsString());
		} else if (heuristic_XliffCompositeSegIdCnt > heuristic_TxmlCompositeSegIdCnt
				&& heuristic_XliffCompositeSegIdCnt > heuristic_SequentialSegIdCnt) {
			custDocProp.remove("TDC-SegIdType");
			custDocProp.add("TDC-SegIdType",
					StdRevAppConfig.SegIdType.COMPOSITE.getCodeAsString());
		} else if (heuristic_SequentialSegIdCnt > heuristic_TxmlCompositeSegIdCnt
				&& heuristic_SequentialSegIdCnt > heuristic_XliffCompositeSegIdCnt) {
			custDocProp.remove("TDC-SegIdType");
			custDocProp.add("TDC-SegIdType",
					StdRevAppConfig.SegIdType.SEQUENTIAL.getCodeAsString());
		}
	}

	/**
	 * When no notes column property is present, the table cell counts are
	 * examined to see which row size dominates.
	 */
	private void determineIfNotesExcluded() {
		if (custDocProp.get("TDC-ExcludeNotesCol") != null) {
			return;
		}
		// For example 10 four-cell rows against 10 three-cell rows gives true. No three- or
		// four-cell rows at all gives false, and so do 11 four-cell rows against 10 three-cell
		// rows.
		if (heuristic_CellsFourCnt <= heuristic_CellsThreeCnt
				&& (heuristic_CellsFourCnt != 0 || heuristic_CellsThreeCnt != 0)) {
			// 3 cells dominate or tie with 4
			custDocProp.remove("TDC-ExcludeNotesCol");
			custDocProp.add("TDC-ExcludeNotesCol", "true");
		} else {
			custDocProp.remove("TDC-ExcludeNotesCol");
			custDocProp.add("TDC-ExcludeNotesCol", "false");
		}
	}

	/**
	 * Falls back to the weaker test when the import configuration is missing or names another
	 * type. Because determineSegIdFormat may have added TDC-SegIdType itself, a document with a
	 * clear ID majority and one formatted FID also passes.
	 */
	private boolean isTableViewDoc() {
		return isDocTypeMatch()
				|| (custDocProp.get("TDC-SegIdType") != null && heuristic_hasAtLeastOneFormattedFID);
	}

	/**
	 * True when the import configuration names one of the table document
	 * types.
	 */
	private boolean isDocTypeMatch() {
		if (heuristic_importConfig == null) {
			return false;
		}
		StdRevAppConfig.DocType docType = heuristic_importConfig.getDocType();
		switch (docType) {
		case TABLE_DEFAULT:
		case TABLE_EXCLUDE_EXACT:
		case TABLE_N_F_E:
		case TABLE_R_E:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Bundles the fields set during isMatch; hidden segments default to true when no import
	 * configuration was decoded.
	 */
	public TableViewVisitorConfiguration getVisitorConfiguration() {
		boolean useHiddenSegments = heuristic_importConfig == null ? true
				: heuristic_importConfig.getUseHiddenSegments();
		return new TableViewVisitorConfiguration(filePropNotesWereExcluded,
				filePropWrittenInTestMode, segIdType, ofrtVer,
				encodeOpenBrace, lastSavedBy, lastSavedDate, useHiddenSegments);
	}
}
