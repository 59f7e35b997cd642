/*
 * Declares the contract shared by the review document writers and the constants they and their
 * readers use. The constants cover interlinear annotation markers with a matching regex, the style
 * choices offered in the UI, legend texts, and start and end markers for document and file ids
 * with regexes that pull out the text between them. The methods let a caller open a document,
 * write skeleton text, paragraph separators, segments and table rows, close it, and read back
 * error, warning, segment and modification counts.
 */
package org.brarimex.bilingualreview.rtf;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.ptag2.PtagString;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.glossary.SegmentTermHit;

public interface OfflineDocument {

	public final static String INTERLINEAR_ANNOTATION_ANCHOR = "\uFFF9";
	public final static String INTERLINEAR_ANNOTATION_TERMINATOR = "\uFFFB";
	/**
	 * Matches an anchor, the shortest run of any characters, and the next terminator. DOTALL lets
	 * the run cross line breaks, and the lazy quantifier keeps two annotations on one line as two
	 * separate matches.
	 */
	public final static Pattern re_interlinear_annotation = Pattern.compile(
	    INTERLINEAR_ANNOTATION_ANCHOR + ".*?" + INTERLINEAR_ANNOTATION_TERMINATOR, Pattern.DOTALL);
	
   /**
    * static definitions for UI constituent drop downs
    *   The text = description of the style, the value is the code of the matching StdRevAppConfig.DocType
    */
   public final static String DocumentStylesForUi[][] = {
	   		{"Table view (default)",						"" + StdRevAppConfig.DocType.TABLE_DEFAULT.getCode()}, 
            {"Table view w/labels ':N', ':F', ':E'",		"" + StdRevAppConfig.DocType.TABLE_N_F_E.getCode()},
            {"Table view w/labels ':R'(Review), ':E'(exact) ", "" +StdRevAppConfig.DocType.TABLE_R_E.getCode()},
            {"Table view exclude exact matches",			"" + StdRevAppConfig.DocType.TABLE_EXCLUDE_EXACT.getCode()}, 
			{"Paragraph view (UNDER CONSTRUCTION)", 		"" + StdRevAppConfig.DocType.TRADOS_PARAGRAPHS.getCode()},
            {"Export-Only: Trados bilingual-plain-text [1][2]", "" + StdRevAppConfig.DocType.EXPORT_ONLY_TRADOS_NORMALTAGS.getCode()},
            {"Export-Only: Trados bilingual-plain-text [tag content]", "" + StdRevAppConfig.DocType.EXPORT_ONLY_TRADOS_RAWTAGS.getCode()},
            {"Export-Only: Trados bilingual-plain-text [no tags]", "" + StdRevAppConfig.DocType.EXPORT_ONLY_TRADOS_NOTAGS.getCode()},
            {"Export-Only: Table view [no tags]", 			"" + StdRevAppConfig.DocType.EXPORT_ONLY_TABLE_NOTAGS.getCode()}
   };

   public static final String LEGEND_LOCKED_DESC = "Locked segment - modifications will be ignored if the parent segment remains locked.";
   public final static String LEGEND_TRG_MODIFIED_DESC = "Target modified";
   public final static String LEGEND_TM_FUZZY_DESC      = "Fuzzy match";
   public final static String LEGEND_TM_IN_CONTEXT_DESC = "Context match";
   public final static String LEGEND_TM_EXACT_DESC      = "Exact match";
   public final static String LEGEND_TM_NOMATCH_DESC    = "No match";
   public final static String LEGEND_ALIGN_DESC         = "Auto-Aligned";
   public final static String LEGEND_TM_MACHINE_TRANS_DESC = "Machine Translation";
   public final static String LEGEND_TM_ATTRIBUTES            = "(-) Primary TM (*) Secondary TM";
      
   public static final String WFDID_START = "<WFDID>";
   public static final String WFDID_END   = "</WFDID>";
   /**
    * The greedy group captures from the first start marker to the last end marker on a line, so
    * <WFDID>a</WFDID><WFDID>b</WFDID> yields a</WFDID><WFDID>b; without DOTALL a match cannot span
    * a line break.
    */
   public static final Pattern re_wfdid = Pattern.compile(WFDID_START+"(.*)"+WFDID_END);

   public static final String FILE_ID_START = "<FID>";
   public static final String FILE_ID_END   = "</FID>";
   /**
    * Same shape as re_wfdid: greedy and line-bound, capturing everything between the first start
    * marker and the last end marker.
    */
   public static final Pattern re_fid  = Pattern.compile(FILE_ID_START+"(.*)"+FILE_ID_END);

	/**
	 * In MasterRtfDocument the result is true when an error occurred, not when the document
	 * started.
	 */
	public boolean startDocument() throws IOException;

	public void writeSkeleton(String data) throws IOException;

	public void  writeParagraphSeparator(String paraId, Boolean isFirst, boolean isSub, String contextUrl) throws IOException;

	/**
	 * Takes source and target as PtagString along with the term hits for the segment; unlike
	 * writeTableRow it may throw any Exception.
	 */
	public void writeSegment(XliffSegment segment, boolean isSub, String segId, String score, PtagString srcAsPtagString, String srcContextUrl, PtagString trgAsPtagString,
            String noteContent, boolean modified, boolean locked, boolean secondaryTm,
            List<SegmentTermHit> segmentTermHits) throws Exception;

	/**
	 * Takes source, target and note as plain strings, plus a header flag.
	 */
	public void writeTableRow(XliffSegment segment, boolean isSub, String segId, String srcContent, String srcContextUrl, String trgContent, String noteContent,
            String noteCreationID, boolean header, boolean modified,
            boolean locked, boolean secondaryTm) throws IOException;

	public boolean endDocument() throws IOException;

	/**
	 * Interface members are implicitly public, so this method is public like the others despite
	 * having no modifier.
	 */
	boolean insertUserInstructionsAndSaveAs() throws Exception;

	public boolean hasError();

	public int getNumWarnings();

	public int getNumSegments();

	public int getNumModified();
	public String getOutputName();

}
