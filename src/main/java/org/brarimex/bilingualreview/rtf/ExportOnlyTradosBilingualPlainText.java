/*
 * Writes a bilingual review document as RTF that can be read but not imported back. startDocument
 * opens the output file and writes the RTF start, a host heading with bookmarked instructions, and
 * a table describing the document. writeParagraphSeparator and writeSegment then append content.
 * Each segment's source and target tag strings are converted to RTF and wrapped by writeTradosTU
 * in opening, inner and closing marks, with the source hidden. Glossary highlighting is split
 * across the conversion: anchors go into the tag strings first and are swapped for RTF highlight
 * markup afterwards. All output goes through the inherited rtfWriter that startDocument creates,
 * so startDocument must run first.
 */
package org.brarimex.bilingualreview.rtf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.OfrtUtils;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.generic.GlossaryUtils;
import org.brarimex.bilingualreview.ptag2.AbstractTagConverter;
import org.brarimex.bilingualreview.ptag2.PtagString;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.transcheck.SegmentTermHighlightResults;

public class ExportOnlyTradosBilingualPlainText extends OfflineDocumentTableView {

	/**
	 * Stores the document settings and applies the inherited RTF style defaults.
	 * glossaryIsAvailable is looked up only when a glossary callback exists and term highlighting
	 * is on; the notes table and writeSegment read it later.
	 */
	public ExportOnlyTradosBilingualPlainText(String inputFileName, String sourceLocale, String targetLocale, String headerLocale,
			String AppName, String CompanyName, OfflineDocumentImportConfiguration thisDocImportConfig, Hashtable<String, String> docPropData,
			StdRevAppConfig config)
	{
		this.config = config;
		this.inputFileName = inputFileName;
		this.initialRTFOutputFilename = getInitialRTFOutputName();
		this.sourceLocale = sourceLocale;
		this.targetLocale = targetLocale;
		this.headerLocale = headerLocale;
		this.appName = AppName;
		this.companyName = CompanyName;
		this.docPropData = docPropData;

		setTxmlRtfDefaults();
		if (this.config.getGlossaryCallback() != null && this.config.isToReviewTermHighlight()) {
			this.glossaryIsAvailable = this.config.getGlossaryCallback().isAvailable(Locale.makeLocale(sourceLocale), Locale.makeLocale(targetLocale));
		}
	}

	/**
	 * Returns true when output could not be started. compIdMap and hasError are reset first so
	 * that state from an earlier document is not carried over.
	 */
	@Override
	public boolean startDocument() throws IOException {
		compIdMap.clear();
		hasError = false;
		try {
			if (config.getMessageCollector() != null)
				config.getMessageCollector().addInfoMessageToActiveMsgGrp("EXPORT ONLY: This document cannot be imported!", null);
			(new File(initialRTFOutputFilename)).getParentFile().mkdirs();
			// The writer encodes as US-ASCII, so any non-ASCII character that reaches it unescaped
			// is written as '?'.
			rtfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(initialRTFOutputFilename), "US-ASCII"));
			startRtf();
			writeInstructions();
			rtfWriter.write("\\par\\par");
			writeUserThisDocumentInfo();
		} catch (UserAbortException ex) {
			// A user abort is flagged and rethrown so the caller stops. Any other failure is
			// spoken to the user and logged, and the method returns true instead of throwing.
			hasError = true;
			throw ex;
		} catch (Throwable ex) {
			config.speak("Could not create " + initialRTFOutputFilename + ": " + ex.getMessage());
			config.log(Level.FATAL, "Could not create " + OfrtUtils.shortPath(initialRTFOutputFilename, config.getMaxPath()), ex);
			hasError = true;
		}
		return hasError;
	}

	/**
	 * The heading is the host name, followed by " : description" only when the description is not
	 * blank. The export-only instructions follow, wrapped in an RTF bookmark named instructions.
	 */
	@Override
	protected void writeInstructions() throws IOException {

		String desc =  config.getHostDesc();
		desc = StringUtils.isNotBlank(desc) ? " : " + desc : "";

		rtfWriter.write("{\\cs5\\f4\\fs24 " + config.getHostName() +  desc + "}\\par");
		rtfWriter.write("\n");
		rtfWriter.write("{\\*\\bkmkstart instructions}");
		writeExportOnlyInstructions();
		rtfWriter.write("{\\*\\bkmkend instructions}");
		rtfWriter.write("\n");
	}



	/**
	 * Builds the whole table in a buffer and writes it once at the end. Each row opens a group
	 * with \trowd, defines two bordered cells with right edges at 2500 and 13000 twips, and ends
	 * with \row}. The filename row differs from the others only by shading its key cell with
	 * colour table entry 31.
	 */
	@Override
	public void writeUserThisDocumentInfo() throws IOException {
		StringBuffer result = new StringBuffer();
		String textStyle = "\\cs5\\f4\\fs20\\cf15";
		String ROW_START = "{\\trowd\\trgaph144\n";
		String BORDER_COLOR = "\\brdrs\\brdrcf15";
		String CELL_COLOR_OTHER = "";
		String CELL_COLOR_KEY = "\\clcbpat31\n";
		String CELL_BORDERS_HEADER = "\\clbrdrt" + BORDER_COLOR +
									"\\clbrdrl" + BORDER_COLOR +
									"\\clbrdrb" + BORDER_COLOR +
									"\\clbrdrr" + BORDER_COLOR + "\n";
		String CELL_BORDERS_KEY = CELL_BORDERS_HEADER;
		String CELL_BORDERS_VAL = CELL_BORDERS_HEADER;
		String CELL_KEY_RIGHT = "\\cellx2500\n";
		String CELL_VAL_RIGHT = "\\cellx13000\n";
		String ROW_HEADER = ROW_START + CELL_BORDERS_HEADER + CELL_COLOR_OTHER + CELL_KEY_RIGHT + CELL_BORDERS_HEADER + CELL_COLOR_OTHER + CELL_VAL_RIGHT;
		String ROW_KEY_VAL = ROW_START + CELL_BORDERS_KEY + CELL_COLOR_OTHER + CELL_KEY_RIGHT + CELL_BORDERS_VAL + CELL_COLOR_OTHER + CELL_VAL_RIGHT;
		String ROW_OPTION_KEY_VAL = ROW_START + CELL_BORDERS_KEY + CELL_COLOR_KEY + CELL_KEY_RIGHT + CELL_BORDERS_VAL
				+ CELL_COLOR_OTHER + CELL_VAL_RIGHT;
		String ROW_NOTES = ROW_START + CELL_BORDERS_HEADER + CELL_COLOR_OTHER + CELL_KEY_RIGHT + CELL_BORDERS_HEADER + CELL_COLOR_OTHER + CELL_VAL_RIGHT;

		result.append("{\\cs5\\f4\\fs24\\b This Document:\\b0}\\par");
		result.append(ROW_HEADER);
		result.append("{" + textStyle + "\\b Key\\b0}");
		result.append("\\intbl\\cell\n");
		result.append("{" + textStyle + "\\b Value\\b0}");
		result.append("\\intbl\\cell\n");
		result.append("\\row}\n");
		result.append(ROW_KEY_VAL);
		result.append("{" + textStyle + "Source locale}");
		result.append("\\intbl\\cell\n");
		// Locale.ROOT keeps lowercasing independent of the default locale, e.g. "EN-US" becomes
		// "en-us".
		result.append("{" + textStyle + sourceLocale.toLowerCase(java.util.Locale.ROOT) + "}");
		result.append("\\intbl\\cell\n");
		result.append("\\row}\n");
		result.append(ROW_KEY_VAL);
		result.append("{" + textStyle + "Target locale}");
		result.append("\\intbl\\cell\n");
		result.append("{" + textStyle + targetLocale.toLowerCase(java.util.Locale.ROOT) + "}");
		result.append("\\intbl\\cell\n");
		result.append("\\row}\n");
		result.append(ROW_OPTION_KEY_VAL);
		result.append("{" + textStyle + "WF-OfrtParentFilename}");
		result.append("\\intbl\\cell\n");
		// Only the last path component is shown, with "%20" turned into spaces before encoding,
		// e.g. "C:/in/my%20file.xlf" gives "my file.xlf".
		result.append("{" + textStyle + " " + codec.encode(FilenameUtils.getName(inputFileName).replaceAll("%20", " ")) + "}");
		result.append("\\intbl\\cell\n");
		result.append("\\row}\n");
		result.append(ROW_NOTES);
		result.append("{" + textStyle + "Notes}");
		result.append("\\intbl\\cell\n");

			// Each enabled option adds its own styled group to the Notes cell; with none enabled
			// the cell stays empty.
			if (config.isDropAllPtags()) {
				result.append("{" + textStyle + " ");
				result.append("- All placeholders have been dropped from the file.\\par ");
				result.append("}");
			}

		if (config.isToReviewProtectDoc()) {
			result.append("{" + textStyle + " ");
			result.append("- Protected document (word 2003 and above).\\par ");
			result.append("    \\i Windows users: Type here to invoke navigation buttons on the right side of your screen. \\i0\\par ");
			result.append("    \\i Mac users: Manually place the cursor in the target text. \\i0\\par ");
			result.append("}");
		}
		if (config.isToReviewTrackChanges()) {
			result.append("{" + textStyle + " ");
			result.append("- Track changes has been turned ON.\\par");
			if (config.isToReviewTrackChangesProtected()) {
				result.append("- Tracked changes are PROTECTED.\\par");
			}
			result.append("}");
		}
		if (config.isExcludeExacts()) {
			result.append("{" + textStyle + " ");
			result.append("- Exact matched segments have been excluded. \\par ");
			result.append("}");
		}
		// The group opened here is closed in both branches below.
		if (config.getGlossaryCallback() != null && config.isToReviewTermHighlight()) {
			result.append("{" + textStyle + " ");
			if (glossaryIsAvailable) {
				if (config.isToReviewTermOutlinedWithBox()) {
					result.append("- Words outlined in the source text refer to terminology  \\par ");
				} else {
					result.append("- Glossary suggestions: {" + styleExactTermInSource + "Exact, }{" + styleFuzzyTermInSource + "Fuzzy}\\par ");
				}
				config.log(Level.INFO, "The " + sourceLocale + " / " + targetLocale + " glossary was searched.", null);
				result.append("}");
			} else {
				// Without a glossary for the locale pair, this note and a logged warning replace
				// the legend.
				result.append("- There were no glossaries available for locale pair " + sourceLocale + " / " + targetLocale + " at the time of export. \\par");
				config.log(Level.WARN, "There were no glossaries available for locale pair: " + sourceLocale + " / " + targetLocale + " at the time of export." , null);
				result.append("}");
			}
		}
		// Closes the Notes cell and row, then adds a heading and a page break so that segments
		// start on a new page.
		result.append("\\intbl\\cell\n");
		result.append("\\row}\n");
		result.append("\\par");
		result.append("{\\cs5\\f4\\fs24\\b Begin Document:\\b0}");
		result.append("\\page\n");
		rtfWriter.write(result.toString());
	}

	@Override
	public void writeParagraphSeparator(String paraId, Boolean isFirst, boolean isSub, String contextUrl) throws IOException {
		// Each paragraph boundary becomes two paragraph marks, written as right-to-left paragraphs
		// when the target language is right-to-left.
		rtfWriter.write(targetIsRtlLang ? "{\\rtlpar\\par\\par }" : "{\\par\\par }");
		rtfWriter.write("\n");
		rtfWriter.write("\n");
	}

	/**
	 * Converts both sides of one segment and its note to RTF and passes them to writeTradosTU,
	 * which writes them to rtfWriter with header set to false.
	 */
	@Override
	public void writeSegment(XliffSegment segment, boolean isSub, String segId, String score,
			PtagString srcAsPtagString, String srcContextUrl,
			PtagString trgAsPtagString, String noteContent, boolean modified, boolean locked, boolean secondaryTm,
			List<SegmentTermHit> segmentTermHits) throws Exception
	{
		int protectionLevel = config.getProtectionLevel().getCode();
		boolean ptagToMacroButton = config.isToReviewCvtPtagToMacroButton();
		String tagStyle = ptagToMacroButton ? defaultPtagStyle : internalStyleStr;
		SegmentTermHighlightResults segmentTermHighlightResults = null;
		// validateGlossary works on the tag strings, so the anchors are inserted there before
		// conversion. Source anchors are always added, and target anchors only when target
		// highlighting is set. When segmentTermHits is null, no anchors are added and the results
		// stay null.
		if (config.getGlossaryCallback() != null && config.isToReviewTermHighlight()) {
			if (glossaryIsAvailable) {
				if (segmentTermHits != null) {
					segmentTermHighlightResults = GlossaryUtils.validateGlossary(srcAsPtagString.getPtagString(), trgAsPtagString.getPtagString(), segmentTermHits,
							config.isToReviewTermHighlightFuzzy(),
							config.isToReviewTermHighlightIgnoreCase(),
							config.isToReviewTermHighlightSubstringEnable(),
							config.isToReviewTermHighlight());
					insertInterlinearAnnotationAnchors(srcAsPtagString, segmentTermHighlightResults.getSourceData());
					if (config.isToReviewTermHighlightTarget()) {
						insertInterlinearAnnotationAnchors(trgAsPtagString, segmentTermHighlightResults.getTargetData());
					}
				}
			}
		}

		// The source always gets protection level 0, while the target gets the configured
		// protectionLevel. Both sides use segment.getTargetLocale().
		String srcRtfContent = rtfUtil.ptagSegmentToRtf(srcAsPtagString.getPtagString(), sourceTextStyleStr, sourceIsRtlLang ? (byte) 1 : 0, sourceUnknownTextStyleStr, ptagToMacroButton, tagStyle, 0, segment.getTargetLocale());
		srcRtfContent = AbstractTagConverter.ptagDecode(srcRtfContent);
		srcRtfContent = AbstractTagConverter.decodeRawTagNamePostIcuAssistedConversionToRtf(srcRtfContent); //decode all other tags; ICU is not decoded

		String trgRtfContent = rtfUtil.ptagSegmentToRtf(trgAsPtagString.getPtagString(), targetTextStyleStr, targetIsRtlLang ? (byte) 1 : 0, targetUnknownTextStyleStr, ptagToMacroButton, tagStyle, protectionLevel, segment.getTargetLocale());
		trgRtfContent = AbstractTagConverter.ptagDecode(trgRtfContent);
		trgRtfContent = AbstractTagConverter.decodeRawTagNamePostIcuAssistedConversionToRtf(trgRtfContent); //decode all other tags; ICU is not decoded

		String noteRtfContent = rtfUtil.encodeComment(noteContent, Locale.ENGLISH);

		//Protect notes column
		if (protectionLevel > 0 && StringUtils.isNotBlank(noteContent) && config.isToReviewExcludeNotesCol()) {
			// The note is wrapped in RTF protection start and end groups only when the document is
			// protected, the note has text, and the exclude-notes option is set.
			noteRtfContent = "{\\*\\protstart ffff010000000000}" + noteRtfContent + "{\\*\\protend ffff010000000000}";
		}

		// term highlighting is done on the RTF content, not the PTag content
		if (config.getGlossaryCallback() != null && config.isToReviewTermHighlight()) {
			// Called once per side with the same results, passing true for the source text and
			// false for the target.
			srcRtfContent = replaceTermAnchorsWithRtfTermHighlights(segmentTermHighlightResults, srcRtfContent, true);
			trgRtfContent = replaceTermAnchorsWithRtfTermHighlights(segmentTermHighlightResults, trgRtfContent, false);
		}

		writeTradosTU(isSub, segId, score, srcRtfContent, srcContextUrl, trgRtfContent, noteRtfContent, false, modified, locked, secondaryTm, rtfWriter);
	}

	/**
	 * Writes one segment unit: an opening mark, the source as hidden text (\v) in its own group,
	 * an inner mark carrying score, the target, and a closing mark. Each mark uses the sub or the
	 * normal marker style. Braces in the marks are escaped as \{ and \} so they appear as text.
	 * For example, score "85" yields "{0>", the hidden source, "<}85{>", the target and "<0}", and
	 * BilingualUtils.INNER_Tw4WinMARK_Tag matches "<}85{>".
	 */
	public void writeTradosTU(boolean isSub, String segId, String score, String srcRtfContent, String srcContextUrl, String trgRtfContent, String noteRtfContent,
			boolean header, boolean modified, boolean locked, boolean secondaryTm, Writer writer) throws IOException
	{
		writer.write("{" + (isSub ? markerStyleForSub : markerStyleStr) + "\\{0>}");
		writer.write("{"); // surround source block in braces to restore cs/f styles after opening mark
			writer.write(sourceTextStyleStr + "\\v "); // source text is written as hidden text
			writer.write(srcRtfContent);
		writer.write("}");
		writer.write("{" + (isSub ? markerStyleForSub : markerStyleStr) + "<\\}" + score + "\\{>}");
		writer.write(trgRtfContent);
		writer.write("{" + (isSub ? markerStyleForSub : markerStyleStr) + "<0\\}}");
		// RTF readers ignore raw newlines, so these only make the file easier to read.
		writer.write("\n");
		writer.write("\n");
	}
}
