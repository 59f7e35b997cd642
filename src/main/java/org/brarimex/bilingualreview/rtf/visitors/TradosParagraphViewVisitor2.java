/*
 * Turns a Trados-style bilingual Word document into OfflineFID and OfflineTu records by walking
 * its node tree with the Aspose Words visitor. A paragraph whose text matches the FID pattern
 * selects which OfflineFID receives segments and restarts the segment counter. Marker-styled runs
 * pile up in markerBuffer until the next ordinary run or paragraph end, where processMark moves a
 * state machine between IDLE, SOURCE_TEXT and TARGET_TEXT. Runs met while a side is open are
 * buffered, and closing a segment converts both buffers into encoded text with formatting
 * placeholders and stores a TU. Errors set hasError and go to appConfig's log.
 */
package org.brarimex.bilingualreview.rtf.visitors;

import com.aspose.words.Body;
import com.aspose.words.DocumentVisitor;
import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.Font;
import com.aspose.words.HeaderFooter;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.aspose.words.Table;
import com.aspose.words.VisitorAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.OfflineFID;
import org.brarimex.bilingualreview.OfflineTu;
import org.brarimex.bilingualreview.OfflineTuException;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.ptag2.AbstractTagConverter;
import org.brarimex.bilingualreview.ptag2.FormatTracker;
import org.brarimex.bilingualreview.rtf.BilingualUtils;
import org.brarimex.bilingualreview.rtf.OfflineComment;
import org.brarimex.bilingualreview.rtf.OfflineDocument;
import org.brarimex.bilingualreview.rtf.RtfUtil;

public class TradosParagraphViewVisitor2 extends DocumentVisitor implements InterfaceDocumentVisitor {
	static Log log = LogFactory.getLog(TradosParagraphViewVisitor2.class);
	private String documentName;

	/**
	 * Segment parsing state: IDLE outside a segment, SOURCE_TEXT after an opening marker,
	 * TARGET_TEXT after the inner marker; reset to IDLE on a close or on a marker that matches no
	 * pattern.
	 */
	private BilingualUtils.State state = BilingualUtils.State.IDLE;
	/**
	 * Not reassigned in this class, so formatting placeholders are produced; processFont and
	 * processFontCloseAll would return empty strings if it were false.
	 */
	private boolean isProcessFont = true;
	/**
	 * Kept false here, so flushing buffered internal markup first closes every open formatting
	 * span.
	 */
	private boolean allowInternalTextInNativeSpan = false;

	/**
	 * True while text must not be buffered: inside a field code (FieldStart up to FieldSeparator),
	 * after a segment closes, and after an unrecognised marker.
	 */
	private boolean isSkipText;
	/**
	 * Shared with the caller through getOfflineFidMap; any id already present when its FID
	 * paragraph is met, including entries the caller passed in, counts as a duplicate.
	 */
	private Hashtable<String, OfflineFID> offlineFidMap;
	private String lastSavedBy = "";
	private Date lastSavedDate = null;
	private StdRevAppConfig appConfig;

	/**
	 * Id from the most recent FID paragraph; stays null until the first one, and processTu reports
	 * a missing FID while it is blank.
	 */
	private String activeFileId = null;
	/**
	 * Keeps the missing-FID error to one report instead of one per segment.
	 */
	private boolean hasMissingFileId = false;
	private boolean hasError = false;

	private StringBuilder markerBuffer = new StringBuilder(); // temporary holder buffer while we process markers
	private StringBuilder tw4WinInternalBuffer = new StringBuilder();
	/**
	 * Source and target runs of the open segment; activeBuffer points at whichever side is open,
	 * or is null when idle, in which case visitRun drops the run.
	 */
	private List<Run> sourceRunsBuffer = null;
	private List<Run> targetRunsBuffer = null;
	private List<Run> activeBuffer = null;
	/**
	 * Source of segment ids: reset to 1 for each new FID and raised by one per stored TU.
	 */
	private int sequentialCnt = 1;

	/**
	 * One tracker per formatting attribute; processFont reads isActive to decide whether a run's
	 * font opens or closes a placeholder span for that attribute.
	 */
	private FormatTracker trackBold = new FormatTracker(FormatTracker.Format.BOLD);
	private FormatTracker trackBoldBi = new FormatTracker(FormatTracker.Format.BOLDBI);
	private FormatTracker trackItalic = new FormatTracker(FormatTracker.Format.ITALIC);
	private FormatTracker trackItalicBi = new FormatTracker(FormatTracker.Format.ITALICBI);
	private FormatTracker trackUnderline = new FormatTracker(FormatTracker.Format.UNDERLINE);
	private FormatTracker trackSubscript = new FormatTracker(FormatTracker.Format.SUBSCRIPT);
	private FormatTracker trackSuperscript = new FormatTracker(FormatTracker.Format.SUPERSCRIPT);
	private FormatTracker trackStrikethrough = new FormatTracker(FormatTracker.Format.STRIKETHROUGH);

	private int nextI = -1; // placeholder index handed to the FormatTrackers

	/**
	 * Created on the first duplicate; stays null otherwise, and getDuplicateFIDs hands that null
	 * to callers as is.
	 */
	private Set<String> duplicateFIDs = null;
	/**
	 * Set when the current FID was already in the map; processTu then stores nothing until a new,
	 * unseen FID appears.
	 */
	private boolean isDuplicateFid = false;
	private boolean useHiddenSegments;

	/**
	 * A null FID map is replaced by an empty one so later get and put calls need no null checks.
	 */
	public TradosParagraphViewVisitor2(TradosParagraphVisitorConfiguration visitorConfig, StdRevAppConfig appConfig,
			Hashtable<String, OfflineFID> offlineFidMap, String documentName) {
		this.documentName = documentName;
		this.isSkipText = false;
		this.lastSavedBy = visitorConfig.getLastSavedBy();
		this.lastSavedDate = visitorConfig.getLastSavedDate();
		this.useHiddenSegments = visitorConfig.getUseHiddenSegments();
		this.appConfig = appConfig;
		this.offlineFidMap = offlineFidMap;

		if (this.offlineFidMap == null)
			this.offlineFidMap = new Hashtable<String, OfflineFID>();
	}

	@Override
	public Hashtable<String, OfflineFID> getOfflineFidMap() {
		return this.offlineFidMap;
	}

	@Override
	public String getSegIdType() {
		return StdRevAppConfig.SegIdType.SEQUENTIAL.getCodeAsString();
	}

	/**
	 * Marker-styled runs are only collected here; the first following ordinary run triggers
	 * processMark, so a marker split over several runs is interpreted once complete. A run is
	 * buffered only when a segment side is open and nothing is suppressing text, so runs met in
	 * IDLE state are dropped. Returning STOP ends the whole traversal after an unrecognised
	 * marker.
	 */
	public int visitRun(Run run) {
		if (log.isDebugEnabled()) {
			Font font = run.getFont();
			String attrs = RtfUtil.getFontAttAsString(font);
			log.debug("Run: " + run.getFont().getStyleName() + " : " + attrs + " : " + run.getText());
		}

		// Ignore waste runs like external markers...
		if (run.getFont().getStyleName().equals("tw4winExternal"))
			return VisitorAction.CONTINUE;

		// Collect marker type runs...
		if (run.getFont().getStyleName().equals(BilingualUtils.Tw4WinMARK)) {
			markerBuffer.append(run.getText());
			return VisitorAction.CONTINUE;
		}

		// Reached only by non-marker runs; the collected marker is acted on before this run is
		// stored, so the run lands in the side that marker opened.
		if (processMark(run))
			return VisitorAction.STOP;

		if (!isSkipText && activeBuffer != null)
			activeBuffer.add(run);

		return VisitorAction.CONTINUE;
	}

	/**
	 * Text between a field's start and its separator is the field code, which stays out of the
	 * segment; the separator and the end turn buffering back on so the displayed result is kept.
	 */
	public int visitFieldStart(FieldStart fieldStart) {
		this.isSkipText = true;
		return VisitorAction.CONTINUE;
	}

	public int visitFieldSeparator(FieldSeparator fieldSeparator) {
		this.isSkipText = false;
		return VisitorAction.CONTINUE;
	}

	public int visitFieldEnd(FieldEnd fieldEnd) {
		this.isSkipText = false;
		return VisitorAction.CONTINUE;
	}

	/**
	 * Runs processMark at each paragraph end so a marker ending the paragraph is acted on even
	 * when no ordinary run follows it; the first run is used only for error text. Then, if the
	 * paragraph holds an FID, the previous FID is reported on and the new one activated: an unseen
	 * id gets a fresh OfflineFID and the counter restarts at 1, a known id is recorded as a
	 * duplicate and its segments are not stored.
	 */
	public int visitParagraphEnd(Paragraph paragraph) {
		// Process legacy multi-line markers
		if (processMark(paragraph.getRuns().get(0)))
			return VisitorAction.STOP;

		// Check for FID
		Matcher m = OfflineDocument.re_fid.matcher(paragraph.getText());
		if (m.find()) {
			reportOnCurActiveFid();

			// The id switches even for a duplicate, so processTu sees isDuplicateFid and skips
			// storing.
			activeFileId = m.group(1);
			if (offlineFidMap.get(activeFileId) == null) {
				isDuplicateFid = false;
				offlineFidMap.put(activeFileId, new OfflineFID(documentName, activeFileId,
						StdRevAppConfig.DocType.TRADOS_PARAGRAPHS, useHiddenSegments));
				sequentialCnt = 1;
			} else {
				hasError = true; // log a failure...
				isDuplicateFid = true; // use this to prevent further parsing
				if (duplicateFIDs == null)
					duplicateFIDs = new TreeSet<String>();
				duplicateFIDs.add(activeFileId);
				appConfig.log(Level.ERROR, "Encountered duplicate FID " + activeFileId, null);
			}

			if (log.isDebugEnabled())
				log.debug("Activated collection for FID " + activeFileId, null);
			hasMissingFileId = false; // don't display message for missing activeFileID until we know for sure
																// that there are some segments in here to import...
		}

		return VisitorAction.CONTINUE;
	}

	/**
	 * Prepares the body before its children are visited: hyperlink fields become static text and
	 * comment nodes are removed so their text never reaches visitRun. An exception in the
	 * conversion also skips the comment removal; either failure is only logged and traversal goes
	 * on.
	 */
	public int visitBodyStart(Body body) {
		if (log.isDebugEnabled())
			log.debug("*** Body Started ***\r\n");

		try {
			// Convert HYPERLINK fields to static text format
			log.debug("*** Converting fields to static text ***\r\n");
			RtfUtil.convertFieldsToStaticText(body, 88); // 88 = hyperlink field type

			// Remove all document comments
			log.info("*** Ignoring all document comments *** \r\n");
			body.getChildNodes(NodeType.COMMENT, true).clear();
		} catch (Exception ex) {
			log.warn("Unable to convert HYPERLINK fields to static text", ex);
		}

		return VisitorAction.CONTINUE;
	}

	public int visitBodyEnd(Body body) {
		if (log.isDebugEnabled())
			log.debug("*** Body Ended ***\r\n");

		// Reports on the last FID, which no later FID paragraph would otherwise trigger.
		reportOnCurActiveFid();

		return VisitorAction.CONTINUE;
	}

	public int visitTableStart(Table table) {
		if (log.isDebugEnabled())
			log.debug("*** Table Started ***\r\n");
		return VisitorAction.CONTINUE;
	}

	public int visitTableEnd(Table table) {
		if (log.isDebugEnabled())
			log.debug("*** Table Ended ***\r\n");
		return VisitorAction.CONTINUE;
	}

	public int visitHeaderFooterStart(HeaderFooter headerFooter) {
		// Skips each header and footer with its children, so their runs never reach the marker
		// logic.
		return VisitorAction.SKIP_THIS_NODE;
	}

	/**
	 * Cuts raw segment text down to its tail for error messages, preferring to start at a space.
	 * Example: for "the quick brown fox jumps over" (30 chars) the last space at or before index
	 * 15 is at 15, the tail length 15 is within 30, so 15 chars are deleted leaving " fox jumps
	 * over". Without a usable space the tail is 15 chars; text of 15 chars or fewer is left whole.
	 * The builder passed in is modified.
	 */
	private StringBuilder trimBuffer(StringBuilder sb) {
		int desiredMessageSize = 15; // default message size if we can't find a natural word boundary to truncate on
		int maxMessageSize = 30; // don't return a size that is larger than this

		String temp = sb.toString();
		if (temp.length() > desiredMessageSize) {
			int idx = temp.lastIndexOf(' ', temp.length() - desiredMessageSize);
			desiredMessageSize = ((idx != 0) && (idx != -1) && ((sb.length() - idx) <= maxMessageSize))
					? (sb.length() - idx)
					: desiredMessageSize;
		} else
			desiredMessageSize = sb.length(); // just snapshot the buffer

		// Don't trim it if the string is too small....
		if (sb.length() > 10)
			sb.delete(0, sb.length() - desiredMessageSize);
		return sb;
	}

	// Process the collected markers, which could come in 1 or more runs,
	// possibly with fonts in between
	private boolean processMark(Run run) {
		// Wait until the end of the marker is received
		if (markerBuffer.length() > 0) {
			// Matches the whole collected marker text against each pattern in turn; combined
			// close-and-open markers store the current segment and start the next one at once, and
			// the inner marker switches buffering to the target side. Text matching nothing is
			// reported, the state drops to IDLE and true tells the caller to stop traversal; the
			// buffer is cleared only after a recognised marker. With an empty buffer nothing
			// happens and false is returned.
			if (BilingualUtils.CLOSING_OPENING_Tw4WinMARK_Tag.matcher(markerBuffer.toString()).matches()) {
				closeSegment();
				openSegment();
			} else if (BilingualUtils.EMPTYTARGET_CLOSING_OPENING_Tw4WinMARK_Tag.matcher(markerBuffer.toString())
					.matches()) {
				closeSegment();
				openSegment();
			} else if (BilingualUtils.CLOSING_Tw4WinMARK_Tag.matcher(markerBuffer.toString()).matches()) {
				closeSegment();
			} else if (BilingualUtils.EMPTYTARGET_CLOSING_Tw4WinMARK_Tag.matcher(markerBuffer.toString()).matches()) {
				closeSegment();
			} else if (BilingualUtils.OPENING_Tw4WinMARK_Tag.matcher(markerBuffer.toString()).matches()) {
				openSegment();
			} else if (BilingualUtils.INNER_Tw4WinMARK_Tag.matcher(markerBuffer.toString()).matches()) {
				enterTarget();
			} else {
				logSyntaxErrorMessage(run);
				state = BilingualUtils.State.IDLE;
				log.debug("State: " + state);

				isSkipText = true;
				return true;
			}

			markerBuffer.setLength(0);
		}
		return false;
	}

	private void openSegment() {
		// Open segment...
		activeBuffer = sourceRunsBuffer = new ArrayList<Run>();
		targetRunsBuffer = null;
		state = BilingualUtils.State.SOURCE_TEXT;
		log.debug("State: " + state + " : segment " + sequentialCnt);

		isSkipText = false;
	}

	private void enterTarget() {
		// Enter target segment
		activeBuffer = targetRunsBuffer = new ArrayList<Run>();
		state = BilingualUtils.State.TARGET_TEXT;
		log.debug("State: " + state);

		isSkipText = false;
	}

	private void closeSegment() {
		// Process it...
		processTu();
		targetRunsBuffer = null;
		sourceRunsBuffer = null;
		activeBuffer = null;
		state = BilingualUtils.State.IDLE;
		log.debug("State: " + state);

		isSkipText = true;
	}

	// Flush buffered up internal tags...
	private String processInternal(Run nextRun) {
		// Emits buffered internal-style text unchanged; open formatting spans are closed first so
		// internal markup never lands inside a placeholder span. Returns an empty string when
		// nothing is buffered.
		StringBuilder sb = new StringBuilder();
		if (tw4WinInternalBuffer.length() > 0) {
			if (isProcessFont && !allowInternalTextInNativeSpan)
				sb.append(processFontCloseAll());
			sb.append(tw4WinInternalBuffer);
			tw4WinInternalBuffer.setLength(0);
			log.debug("Append internal markup: " + sb.toString());
		}
		return sb.toString();
	}

	/**
	 * Compares the run's font with each tracker, emitting an end placeholder for attributes that
	 * turned off and a start placeholder numbered from nextI for ones that turned on; bidi fonts
	 * are checked for the bidi bold and italic flags instead of the plain ones. For underline the
	 * end check also fires when the type differs from the one stored on the open span, and it runs
	 * before the start check so a change of underline type can end the old span before a new one
	 * starts.
	 */
	public String processFont(Font font) {
		StringBuffer sb = new StringBuffer("");

		if (isProcessFont) {
			if (font.getBidi()) {
				if (!font.getBoldBi() && trackBoldBi.isActive())
					sb.append(trackBoldBi.makePlaceholderEnd());
				if (font.getBoldBi() && !trackBoldBi.isActive())
					sb.append(trackBoldBi.makePlaceholderStart(nextI++));
				if (!font.getItalicBi() && trackItalicBi.isActive())
					sb.append(trackItalicBi.makePlaceholderEnd());
				if (font.getItalicBi() && !trackItalicBi.isActive())
					sb.append(trackItalicBi.makePlaceholderStart(nextI++));
			} else {
				if (!font.getBold() && trackBold.isActive())
					sb.append(trackBold.makePlaceholderEnd());
				if (font.getBold() && !trackBold.isActive())
					sb.append(trackBold.makePlaceholderStart(nextI++));
				if (!font.getItalic() && trackItalic.isActive())
					sb.append(trackItalic.makePlaceholderEnd());
				if (font.getItalic() && !trackItalic.isActive())
					sb.append(trackItalic.makePlaceholderStart(nextI++));
			}

			if ((font.getUnderline() == 0)
					|| (((trackUnderline.getAttribute("type") != null)
							&& (font.getUnderline() != Integer.parseInt(trackUnderline.getAttribute("type"))))))
				if (trackUnderline.isActive())
					sb.append(trackUnderline.makePlaceholderEnd());
			if ((font.getUnderline() != 0) && !trackUnderline.isActive()) {
				// The underline type is stored on the span so a later run with a different type
				// can be detected.
				HashMap<String, String> att = new HashMap<String, String>();
				att.put("type", "" + font.getUnderline());

				sb.append(trackUnderline.makePlaceholderStart(nextI++, att));
			}

			if (!font.getSubscript() && trackSubscript.isActive())
				sb.append(trackSubscript.makePlaceholderEnd());
			if (font.getSubscript() && !trackSubscript.isActive())
				sb.append(trackSubscript.makePlaceholderStart(nextI++));

			if (!font.getSuperscript() && trackSuperscript.isActive())
				sb.append(trackSuperscript.makePlaceholderEnd());
			if (font.getSuperscript() && !trackSuperscript.isActive())
				sb.append(trackSuperscript.makePlaceholderStart(nextI++));

			if (!font.getStrikeThrough() && trackStrikethrough.isActive())
				sb.append(trackStrikethrough.makePlaceholderEnd());
			if (font.getStrikeThrough() && !trackStrikethrough.isActive())
				sb.append(trackStrikethrough.makePlaceholderStart(nextI++));
		} // if: processFonts

		return sb.toString();
	}

	/**
	 * Emits end placeholders for every span still open, in a fixed order; used before internal
	 * markup and at the end of each side.
	 */
	private String processFontCloseAll() {
		StringBuffer sb = new StringBuffer("");

		if (isProcessFont) {
			if (trackBoldBi.isActive())
				sb.append(trackBoldBi.makePlaceholderEnd());
			if (trackItalicBi.isActive())
				sb.append(trackItalicBi.makePlaceholderEnd());
			if (trackBold.isActive())
				sb.append(trackBold.makePlaceholderEnd());
			if (trackItalic.isActive())
				sb.append(trackItalic.makePlaceholderEnd());
			if (trackUnderline.isActive())
				sb.append(trackUnderline.makePlaceholderEnd());
			if (trackSubscript.isActive())
				sb.append(trackSubscript.makePlaceholderEnd());
			if (trackSuperscript.isActive())
				sb.append(trackSuperscript.makePlaceholderEnd());
			if (trackStrikethrough.isActive())
				sb.append(trackStrikethrough.makePlaceholderEnd());
		}

		return sb.toString();
	}

	/**
	 * Builds one TU from the open buffers under the current FID. Nothing is stored while no FID
	 * has been seen (reported once) or while the FID is a duplicate. The map is checked under the
	 * counter as a string; on a free slot the converted texts are stored with the counter as both
	 * ids, the FID is marked as having segments and the counter advances. A missing side becomes
	 * empty text. OfflineTuException is logged and flags an error without stopping traversal.
	 */
	private void processTu() {
		OfflineTu oTu;
		List<OfflineComment> trgComments = new ArrayList<OfflineComment>();

		try {
			// Handle missing FID, warn about this just once...
			if (StringUtils.isBlank(activeFileId)) {
				if (!hasMissingFileId) {
					hasMissingFileId = true;
					hasError = true;
					String msg = "Missing <FID>. Skipping rows until next <FID>.";
					appConfig.log(Level.ERROR, msg, null);
					log.debug(msg);
				}
			} else {
				// Handle duplicate FID
				if (!isDuplicateFid) {
					// Record the TU data...
					if (offlineFidMap.get(activeFileId).getOfflineTuMap().get("" + sequentialCnt) == null) {
						String sourceText = (sourceRunsBuffer != null) ? cvtSourceRuns() : "";
						String targetText = (targetRunsBuffer != null) ? cvtTargetRuns() : "";

						oTu = new OfflineTu(("" + sequentialCnt), ("" + sequentialCnt), sourceText, targetText, "",
								trgComments, lastSavedBy, lastSavedDate, true, false);

						offlineFidMap.get(activeFileId).getOfflineTuMap().put(oTu.getCompositeId(), oTu);
						offlineFidMap.get(activeFileId).setNoSegmentsFound(false);
						sequentialCnt++;

						if (log.isDebugEnabled()) {
							log.debug("Record segment (fid=" + activeFileId + ", segment=" + oTu.getSegmentId() + ")\n\tSource="
									+ sourceText + "\n\ttarget=" + targetText, null);
						}
					} // if: null
					else {
						// Segment ids come from the sequential counter, so a duplicate is an internal error.
						log.fatal("Internal error: duplicate ssegment id: since there are no segment ids in the file, "
								+ "there should never be a duplicate segment id, check the internal sequential counter...");
						hasError = true;
					}
				} // !duplicateFid
				else {
					if (log.isDebugEnabled()) {
						log.debug("Encountered duplicate FID " + activeFileId + ", segment collection suspended "
								+ " for segment " + sequentialCnt, null);
					}
				}
			}
		} catch (OfflineTuException e) {
			log.error("Cannot create OfflineTu (<FID>=" + activeFileId + ", segment=" + sequentialCnt + ")");
			hasError = true;
		}
	}

	private String cvtSourceRuns() {
		String result = cvtRuns(sourceRunsBuffer);
		log.debug("SourceRunsConverted: " + result);
		return result;
	}

	private String cvtTargetRuns() {
		String result = cvtRuns(targetRunsBuffer);
		log.debug("TargetRunsConverted: " + result);
		return result;
	}

	/**
	 * Turns one side's runs into encoded text: internal-style runs accumulate and are flushed
	 * before the next ordinary run, each ordinary run adds its formatting changes and then its
	 * cleaned text, and at the end all spans are closed and any trailing internal text flushed.
	 * nextI restarts at 1 so placeholder numbers begin at 1 on each side.
	 */
	private String cvtRuns(List<Run> buffer) {
		Run run;
		nextI = 1;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buffer.size(); i++) {
			run = buffer.get(i);

			if (run.getFont().getStyleName().equals("tw4winInternal"))
				tw4WinInternalBuffer.append(run.getText());
			else {
				sb.append(processInternal((buffer.size() >= i + 1) ? buffer.get(i) : null));
				sb.append(processFont(run.getFont()));
				sb.append(cleanAndEncodeText(run.getText()));
			}
		}

		sb.append(processFontCloseAll());
		sb.append(processInternal(null));

		return sb.toString();
	}

	/**
	 * Unconverted text of the source runs, used only for error snippets.
	 */
	private StringBuilder getRawSource() {
		StringBuilder sb = new StringBuilder();
		for (Run run : sourceRunsBuffer)
			sb.append(run.getText());
		return sb;
	}

	/**
	 * Unconverted text of the target runs, used only for error snippets.
	 */
	private StringBuilder getRawTarget() {
		StringBuilder sb = new StringBuilder();

		for (Run run : targetRunsBuffer)
			sb.append(run.getText());

		return sb;
	}

	// Report errors and skip the line...
	private void logSyntaxErrorMessage(Run run) {
		// if there is no marker in the buffer, don't report a syntax error
		if (markerBuffer.length() != 0)
			// Start marker exception
			if (state == BilingualUtils.State.IDLE) {
				// In IDLE no segment text exists yet, so the bad marker is quoted together with
				// the run that followed it.
				String message = cvtNewlineToSpace(
						"Found invalid marker \"" + markerBuffer.toString() + "..." + run.getText() + "\"; "
								+ "Expected start marker {0>");

				appConfig.log(Level.ERROR, message, null);
				log.error(message);
				hasError = true;
			} else
			// Closing marker exception in the source text
			if (state == BilingualUtils.State.SOURCE_TEXT) {
				// Inside a segment the tail of the text collected so far shows where the bad
				// marker sits.
				String message = cvtNewlineToSpace(
						"Found {0> at \"" + trimBuffer(getRawSource())
								+ "..." + "\"; Expected end marker <0}");
				appConfig.log(Level.ERROR, message, null);
				log.error(message);
				hasError = true;
			} else
			// Marker exception in the target text
			if (state == BilingualUtils.State.TARGET_TEXT) {
				String message = cvtNewlineToSpace(
						"Found {0> at \"" + trimBuffer(getRawTarget())
								+ "..." + "\"; Expected end marker <0}");
				appConfig.log(Level.ERROR, message, null);
				log.error(message);
				hasError = true;
			} else {
				// Unknown state
				String message = cvtNewlineToSpace("Unknown state : Unexpected marker : " + markerBuffer.toString());
				appConfig.log(Level.ERROR, message, null);
				log.error(message);
				hasError = true;
			}
	}

	private String cleanAndEncodeText(String text) {
		// Order matters: whitespace handling runs on plain text and xmlEncode runs last, so any &,
		// < or > left after ptagEncode is escaped; placeholders from processFont are appended
		// outside this method and stay unescaped.
		text = cleanMacroButtonField(text);

		// Trim leading and trailing whitespace.
		if (appConfig.isFromReviewTrim())
			text = trimLeadTail(text);

		// Replace newlines with spaces.
		text = cvtNewlineToSpace(text);

		if (appConfig.isFromReviewCompressDblSp())
			text = removeDoubleSpace(text);

		text = AbstractTagConverter.ptagEncode(text);
		return xmlEncode(text);
	}

	private String trimLeadTail(String text) {
		String result = text.trim();

		if (!text.equals(result)) {
			appConfig.log(Level.INFO, sequentialCnt + "\n" + "Trimed leading/trailing spaces:" + "\n" + "Before: '"
					+ text + "'" + "\n" + "After: '" + result + "'", null);
		}

		return result;
	}

	private String cvtNewlineToSpace(String text) {
		String result;

		// Each CR and each LF becomes a space only when the config asks for it, so CRLF turns into
		// two spaces unless double-space compression collapses them later.
		if (appConfig.isFromReviewCvtNewlineToSpace()) {
			result = text.replaceAll("\n|\r", " ");

			if (!text.equals(result)) {
				appConfig.log(Level.INFO,
						sequentialCnt + "\n" + "newline(s) converted to space:" + "\n" + "Before: " + text + "\n"
								+ "After: " + result,
						null);
			}
		} else {
			result = text;
		}

		// Runs in both branches and after the replacement, so vertical tabs turned into LF here
		// survive.
		return cvtSpecialChars(result);
	}

	private String cvtSpecialChars(String text) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			switch (c) {
			// Logged once for each vertical tab found.
			case 0x0B: // vertical tab
				sb.append("\n");
				appConfig.log(Level.INFO, sequentialCnt + "' verticalTab(s) converted to newline (\\n)", null);
				break;
			default:
				sb.append(c);
				break;
			}
		}

		return sb.toString();
	}

	private String removeDoubleSpace(String text) {
		// Only plain spaces are collapsed: "a   b" becomes "a b", while tabs are untouched.
		String result = text.replaceAll("[ ]+", " ");

		if (!text.equals(result)) {
			appConfig.log(Level.INFO, sequentialCnt + "\n" + "double spaces removed:" + "\n" + "Before: '" + text + "'"
					+ "\n" + "After: '" + result + "'", null);
		}

		return result;
	}

	private String xmlEncode(String s) {
		// & is replaced first so the ampersands added for < and > are not escaped again; quotes
		// are left as they are.
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	// Strips the MACROBUTTON field markup found in legacy Trados RTF files.
	private String cleanMacroButtonField(String text) {
		// Deletes every 0x13, 0x14 and 0x15 character and each literal "MACROBUTTON tag " wherever
		// they occur in the run text.
		text = text.replaceAll("\u0013", "");
		text = text.replaceAll("\u0014", "");
		text = text.replaceAll("MACROBUTTON tag ", "");
		text = text.replaceAll("\u0015", "");
		return text;
	}

	@Override
	public boolean hasError() {
		return hasError;
	}

	@Override
	public boolean hasDuplicateFID() {
		// True once at least one duplicate FID has been seen.
		return duplicateFIDs != null && duplicateFIDs.size() > 0;
	}

	@Override
	public Set<String> getDuplicateFIDs() {
		return duplicateFIDs;
	}

	/**
	 * Warns when the current FID still has its no-segments flag, which processTu clears on the
	 * first stored TU; called before switching FID and at body end. For a duplicate id the lookup
	 * returns the earlier entry, so the warning reflects that entry.
	 */
	private void reportOnCurActiveFid() {
		boolean hasMsg = false;

		// nothing to process just exit...
		if (StringUtils.isNotBlank(activeFileId)) {
			OfflineFID oFid = offlineFidMap.get(activeFileId);
			if (oFid != null) {
				StringBuilder sb = new StringBuilder();

				sb.append("Following FID " + activeFileId + " :\n");

				if (oFid.isNoSegmentsFound()) {
					sb.append("- No offline-segments found. \n- Check for missing segment markers : {0>source<}0{>target<0}");
					hasMsg = true;
				}

				// logging only if there is msg to report
				if (hasMsg)
					appConfig.log(Level.WARN, sb.toString(), null);
			}
		} // if: activeFileId
	}
}
