/*
 * Builds an offline bilingual review document as an RTF table in which each segment is a row of
 * ID, source, target, score and notes. It can then reopen that table with Aspose.Words, splice in
 * an instructions document and save it in the final format. Callers go in order: startDocument
 * opens the writer and emits the header tables and the instruction, legend and info blocks;
 * writeParagraphSeparator, writeSkeleton and writeSegment append rows; endDocument closes the root
 * group; insertUserInstructionsAndSaveAs converts. Style strings built by setTxmlRtfDefaults, the
 * color-index constants and shared counters link the steps. Glossary hits are anchored with
 * private-use characters before RTF conversion and swapped for highlight groups afterwards.
 */
package org.brarimex.bilingualreview.rtf;

import com.aspose.words.Bookmark;
import com.aspose.words.CompositeNode;
import com.aspose.words.Document;
import com.aspose.words.Node;
import com.aspose.words.NodeImporter;
import com.aspose.words.Paragraph;
import com.aspose.words.Section;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.OfrtUtils;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.XliffUtils;
import org.brarimex.bilingualreview.generic.GlossaryUtils;
import org.brarimex.bilingualreview.glossary.SegmentTermHitWrapper;
import org.brarimex.bilingualreview.ptag2.AbstractTagConverter;
import org.brarimex.bilingualreview.ptag2.PtagString;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codec.RtfCodec;
import org.brarimex.foundation3.codeset.LCID;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.transcheck.SegmentTermHighlightResults;
import org.brarimex.tm3.api.transcheck.TermHighlightData;

/**
 * Writes an offline review document as an RTF table of source and target segments.
 */
public class OfflineDocumentTableView implements OfflineDocument {

	/**
	 * Class-level logger used for the import-configuration dump; other diagnostics go through
	 * config.log and config.speak.
	 */
	static Log log = LogFactory.getLog(OfflineDocumentTableView.class);
	/**
	 * Path reported by getOutputName. It starts as the initial RTF path and is replaced by the
	 * converted document's path only after a successful save in insertUserInstructionsAndSaveAs.
	 */
	protected String outputFilename = null;

	/**
	 * Lower-cased terms that already received a glossary suggestion comment. With the suggest-once
	 * option insertSuggestions skips any term found here. Nothing in this class clears it, so it
	 * spans every segment written by one instance.
	 */
	protected List<String> termsMarked = new ArrayList<String>();

	/**
	 * Supplies every option read here; the full constructor dereferences it at once, so it must
	 * not be null there.
	 */
	protected StdRevAppConfig config = null;
	/**
	 * Converts ptag strings to RTF runs and builds the custom property group; its open-brace
	 * decoding is set from config in the full constructor.
	 */
	protected RtfUtil rtfUtil = new RtfUtil();

	// Offline document output.
	protected String inputFileName = null; // The input filename
	/**
	 * Where the RTF stream is written: the input name plus ".rtf", redirected by OfrtUtils. It is
	 * also the file deleted on error and the base for the converted output name.
	 */
	protected String initialRTFOutputFilename = null; // The initial rtf output file
	/**
	 * Custom document properties written by writeRtfCustomDocProps when non-null;
	 * writeUserThisDocumentInfo also reads its "WF-OfrtParentPath" entry when merging to an
	 * absolute path.
	 */
	protected Hashtable<String, String> docPropData = null;

	/**
	 * Opened by startDocument with US-ASCII encoding, so everything written must already be
	 * escaped to 7-bit RTF; closed by endDocument.
	 */
	protected Writer rtfWriter = null;
	/**
	 * Sticky failure flag: set by startDocument, endDocument and SaveAs and reset only by
	 * startDocument. When it is true, endDocument deletes the initial RTF.
	 */
	protected boolean hasError = false;
	/**
	 * Counters reset by startDocument; numSegments and numModified grow in writeSegment, and
	 * numErrors grows with each recorded failure.
	 */
	protected int numErrors = 0;
	protected int numWarnings = 0;
	protected int numSegments = 0;
	protected int numModified = 0;

	/**
	 * Running number for annotation anchors. Each atrfstart/atrfend pair and its atnref share the
	 * value after a pre-increment, so the first term comment is 1 and the index keeps rising for
	 * the life of the instance.
	 */
	protected int annotationIndex = 0;

	/**
	 * Labels for the header row written by writeParagraphSeparator; the sub-ID label replaces the
	 * ID label for sub-flow paragraphs.
	 */
	public static final String ROW_HEADER_ID = "ID";
	public static final String ROW_HEADER_SUBID = "Sub ID";
	public static final String ROW_HEADER_SRC = "Source";
	public static final String ROW_HEADER_TRG = "Target";
	public static final String ROW_HEADER_NOTES = "Notes";
	/**
	 * Line break that only makes the RTF text readable; readers ignore bare newlines between
	 * control words.
	 */
	public static final String EOL = "\n";
	// config keys for font defaults
	public static final String CONFIG_DEFAULT_FONT = "RTF.DefaultFont";
	/**
	 * Prefix for locale-specific font keys; getFont appends a normalized locale such as "en-us",
	 * then the two-letter language.
	 */
	public static final String CONFIG_DEFAULT_FONT_DOT = CONFIG_DEFAULT_FONT + ".";
	// config keys for font size defaults
	public static final String CONFIG_DEFAULT_FONT_SIZE = "RTF.DefaultFontSize";
	/**
	 * Same lookup scheme as the font keys, used by getFontSize; the value is a raw RTF size
	 * control word such as "\fs24".
	 */
	public static final String CONFIG_DEFAULT_FONT_SIZE_DOT = CONFIG_DEFAULT_FONT_SIZE + ".";
	// config keys for document defaults
	public static final String CONFIG_DOCUMENT_DEFAULTS = "RTF.DocumentViewKind";// viewKind
	/**
	 * Written verbatim into the info group's passwordhash destination by writeRtfInfoSection.
	 */
	public static final String PASSWORD_Shiva = "0200000e14b43fea6a04039866b285d5a7633b155a433348eea13bf7137dadfe3cae4d966645aac3a09a3f547cab0642fad899f4ecc43381e282888b0599499e4d46478c07d6eb11b9bf3b37";
	/**
	 * Control words appended to documentDefaults when document protection is on; the same option
	 * also decides in setTxmlRtfDefaults whether revisions get their own protection.
	 */
	public static final String RTF_READPROT = "\\annotprot\\readprot";

	/**
	 * Written into the author and company entries of the info group.
	 */
	protected String appName = "";
	protected String companyName = "";

	// Import configuration written into the document comment.
	OfflineDocumentImportConfiguration thisDocImportConfig;

	/**
	 * Every RTF must start with this.
	 */
	protected static final String RTF_HEADER_START = "\\rtf1\\ansi\\ansicpg1252\\uc0\\deff0"
			+ "\\stshfdbch0\\stshfloch0\\stshfhich0\\stshfbi0";

	/**
	 * Opens the font table. writeRtfHeader adds f0 to f2 from the locale lookups, and
	 * RTF_FONTTABLE_END adds f3 to f6 and the closing brace, so the FONT_* constants depend on
	 * this order.
	 */
	private static final String RTF_FONTTABLE_START = "{\\fonttbl" + EOL;

	/**
	 * This could be optimized by having a getRTFFontDef for each locale, i.e., ENxxx,
	 * ESxxx, etc.
	 */
	protected static final String RTF_FONTTABLE_END = "{\\f3\\fmodern\\fcharset0\\fprq1{\\*\\panose 02070309020205020404}Courier New;}"
			+ EOL
			+ "{\\f4\\fswiss\\fcharset0\\fprq2 Arial;}"
			+ EOL
			+ "{\\f5\\froman\\fcharset0\\fprq2{\\*\\panose 02020603050405020304} Times New Roman;}"
			+ EOL
			+ "{\\f6\\fswiss\\fcharset128\\fprq2{\\*\\panose 020b0604020202020204} Arial Unicode MS;}"
			+ EOL + "}" + EOL;

	/**
	 * Opens the stylesheet and the Normal paragraph style. writeRtfHeader appends the
	 * target-language control words before RTF_STYLESHEET_END finishes Normal and defines the
	 * character styles.
	 */
	private static final String RTF_STYLESHEET_START = "{\\stylesheet" + EOL
			+ "{\\ql \\li0\\ri0\\widctlpar\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\\itap0 ";

	/**
	 * Defines character styles cs1 to cs10 by name. The CSTYLE_* constants refer to these numbers,
	 * and the \cfN values inside them point into the table built by makeColortable.
	 */
	private static final String RTF_STYLESHEET_END = " \\cgrid\\loch\\f0\\hich\\af0\\dbch\\af16\\fs24 "
			+ "\\snext0 Normal;}" + EOL + "{\\*\\cs10 \\additive \\ssemihidden Default Paragraph Font;}" + EOL
			+ "{\\*\\cs1 \\additive \\v\\f4\\fs24\\sub\\cf11\\noproof tw4winMark;}" + EOL
			+ "{\\*\\cs2 \\additive \\f4\\cf3\\fs40 tw4winError;}" + EOL
			+ "{\\*\\cs3 \\additive \\f4\\cf10\\lang1024 tw4winPopup;}" + EOL
			+ "{\\*\\cs4 \\additive \\f4\\cf9\\lang1024 tw4winJump;}" + EOL
			+ "{\\*\\cs5 \\additive \\f4\\fs24\\cf15\\lang1024\\noproof tw4winExternal;}" + EOL
			+ "{\\*\\cs6 \\additive \\f4\\fs24\\cf6\\lang1024\\noproof tw4winInternal;}" + EOL
			+ "{\\*\\cs7 \\additive \\cf2 tw4winTerm;}" + EOL
			+ "{\\*\\cs8 \\additive \\f4\\cf12\\lang1024\\noproof DO_NOT_TRANSLATE;}" + EOL
			+ "{\\*\\cs9 \\additive \\f2\\fs20\\cf15\\lang1024\\noproof Header;}" + EOL + "}" + EOL;

	/**
	 * Character style numbers from the stylesheet; the header, locked and annotation-reference
	 * aliases reuse cs5 and cs6 rather than defining styles of their own.
	 */
	public static final String CSTYLE_TW4WIN_MARK = "\\cs1";
	public static final String CSTYLE_TW4WIN_EXTERNAL = "\\cs5";
	public static final String CSTYLE_TW4WIN_INTERNAL = "\\cs6";
	public static final String CSTYLE_TW4WIN_TERM = "\\cs7";
	public static final String CSTYLE_TW4WIN_DO_NOT_TRANSLATE = "\\cs8";
	public static final String CSTYLE_HEADER = CSTYLE_TW4WIN_EXTERNAL;
	public static final String CSTYLE_LOCKED = CSTYLE_TW4WIN_EXTERNAL;
	public static final String CSTYLE_ANNOTATION_REF = CSTYLE_TW4WIN_INTERNAL;
	protected static final String CSTYLE_GS_PTAG = "\\cs12";

	/**
	 * Four single borders with spacing, plus background pattern color 18 from the color table.
	 */
	private static final String CSSTYLE_HEADER_BORDER = "\\brdrt\\brdrs\\brdrw10\\brsp20 \\brdrl\\brdrs\\brdrw10\\brsp80 "
			+ "\\brdrb\\brdrs\\brdrw10\\brsp20 \\brdrr\\brdrs\\brdrw10\\brsp80 "
			+ "\\faauto\\rin0\\lin0\\itap0 \\cbpat18";

	/**
	 * Paragraph style number that opens defaultStyleStr.
	 */
	public static final String PSTYLE_PLAIN = "\\s15";
	/**
	 * Paragraph style applied to annotation text in makeSegmentIssueAnnotation.
	 */
	private static final String PSTYLE_ANNOTATION_TXT = "\\s10";

	/**
	 * Font table numbers: f0, f1 and f2 come from the target, source and header locale lookups in
	 * writeRtfHeader; f3 to f6 are the fixed fonts in RTF_FONTTABLE_END.
	 */
	public static final String FONT_TARGET = "\\f0";
	public static final String FONT_SOURCE = "\\f1";
	public static final String FONT_HEADER = "\\f2";
	public static final String FONT_COURIER = "\\f3";
	public static final String FONT_ARIAL = "\\f4";
	public static final String FONT_TIMES = "\\f5";
	public static final String FONT_ARIAL_UNICODE = "\\f6";

	/**
	 * Color table indexes. Each must equal the entry's position in makeColortable, counting the
	 * empty auto entry as 0, so black is 1, blue 2 and green 4. Adding or removing a line there
	 * shifts every later index.
	 */
	public static final String COLORIDX_BLACK = "1";
	public static final String COLORIDX_BLUE = "2";
	public static final String COLORIDX_GREEN = "4";
	public static final String COLORIDX_PURPLE = "5";
	public static final String COLORIDX_RED = "6";
	public static final String COLORIDX_ORT_CELL_NOMATCH = "7";
	public static final String COLORIDX_ORT_CELL_NORMAL = "8";
	public static final String COLORIDX_DARKGREEN = "11";
	public static final String COLORIDX_TRADOSMARK = "12";
	public static final String COLORIDX_GREY = "15";
	public static final String COLORIDX_GREY_10PCT = "18";
	public static final String COLORIDX_ORANGE = "19";
	public static final String COLORIDX_LIGHT_GREEN = "20";
	public static final String COLORIDX_ORT_HEADER_CELL_DARK_GREEN = "21";
	public static final String COLORIDX_ORT_CELL_SEG_MODIFIED = "22";
	public static final String COLORIDX_ORT_CELL_FUZZY = "23";
	public static final String COLORIDX_ORT_CELL_IN_CONTEXT_EXACT = "24";
	public static final String COLORIDX_ORT_TABLE_HEADER_FGN = "25";
	public static final String COLORIDX_ORT_TABLE_HEADER_BG = "26";
	public static final String COLORIDX_ORT_TABLE_SUB_HEADER_BG = "27";
	public static final String COLORIDX_TERM_EXACT = "28";
	public static final String COLORIDX_TERM_FUZZY = "29";
	public static final String COLORIDX_TERM_MISSING_IN_TRG = "30";
	public static final String COLORIDX_ORT_CELL_OPTIONS_KEY = "31";
	public static final String COLORIDX_ORT_CELL_OPTIONS_VAL = "32";
	public static final String COLORIDX_ORT_CELL_LOCKED = "33";
	public static final String COLORIDX_ORT_CELL_NOTES = "34";
	public static final String COLORIDX_ORT_CELL_MACHINE_TRANS = "35";
	public static final String COLORIDX_ORT_CELL_EXACT_MATCH = "36";
	public static final String COLORIDX_TERM_EXACT_NOMATCH = "37";
	public static final String COLORIDX_TERM_FUZZY_NOMATCH = "38";
	public static final String COLORIDX_CELL_ALIGNED = "39";
	/**
	 * Client-provided score bands: writeTableRow uses 40 for scores of 0 or less, 41 for scores up
	 * to 75 and 42 for scores up to 100.
	 */
	public static final String COLORIDX_CELL_CLIENT_PROVIDED_SCORE0 = "40";
	public static final String COLORIDX_CELL_CLIENT_PROVIDED_SCORE75 = "41";
	public static final String COLORIDX_CELL_CLIENT_PROVIDED_SCORE100 = "42";

	// Text colors referring to the color table:
	public static final String COLOR_BLACK = "\\cf" + COLORIDX_BLACK;
	/**
	 * "\cfN" sets the text foreground to color table entry N, as COLOR_BLACK above does.
	 */
	public static final String COLOR_BLUE = "\\cf" + COLORIDX_BLUE;
	public static final String COLOR_GREEN = "\\cf" + COLORIDX_GREEN;
	public static final String COLOR_PURPLE = "\\cf" + COLORIDX_PURPLE;
	public static final String COLOR_RED = "\\cf" + COLORIDX_RED;
	public static final String COLOR_DARK_GREEN = "\\cf" + COLORIDX_DARKGREEN;
	public static final String COLOR_TRADOSMARK = "\\cf" + COLORIDX_TRADOSMARK;
	public static final String COLOR_GREY = "\\cf" + COLORIDX_GREY;
	public static final String COLOR_GREY_10PCT = "\\cf" + COLORIDX_GREY_10PCT;
	public static final String COLOR_ORANGE = "\\cf" + COLORIDX_ORANGE;
	public static final String COLOR_LIGHT_GREEN = "\\cf" + COLORIDX_LIGHT_GREEN;

	// Text colors matching the table cell colors:
	public static final String COLOR_ORT_DARK_GREEN2 = "\\cf" + COLORIDX_ORT_HEADER_CELL_DARK_GREEN;
	public static final String COLOR_ORT_SEG_MODIFIED = "\\cf" + COLORIDX_ORT_CELL_SEG_MODIFIED;
	public static final String COLOR_ORT_FUZZY = "\\cf" + COLORIDX_ORT_CELL_FUZZY;
	public static final String COLOR_ORT_EXACT_MATCH = "\\cf" + COLORIDX_ORT_CELL_EXACT_MATCH;
	public static final String COLOR_ORT_NOMATCH = "\\cf" + COLORIDX_ORT_CELL_NOMATCH;
	public static final String COLOR_ORT_TABLE_HEADER_FGN = "\\cf" + COLORIDX_ORT_TABLE_HEADER_FGN;
	public static final String COLOR_ORT_TABLE_HEADER_BGN = "\\cf" + COLORIDX_ORT_TABLE_HEADER_BG;

	public static final String COLOR_TERM_EXACT = "\\cf" + COLORIDX_TERM_EXACT;
	public static final String COLOR_TERM_EXACT_NOMATCH = "\\cf" + COLORIDX_TERM_EXACT_NOMATCH;
	public static final String COLOR_TERM_FUZZY = "\\cf" + COLORIDX_TERM_FUZZY;
	public static final String COLOR_TERM_FUZZY_NOMATCH = "\\cf" + COLORIDX_TERM_FUZZY_NOMATCH;
	public static final String COLOR_TERM_MISSING_IN_TRG = "\\cf" + COLORIDX_TERM_MISSING_IN_TRG;
	/**
	 * The generic term color reuses the blue entry rather than a glossary-specific one.
	 */
	public static final String COLOR_TERM_TRADOS = "\\cf" + COLORIDX_BLUE;

	/**
	 * RTF font sizes are in half-points, so \fs24 is 12 pt and \fs6 is 3 pt.
	 */
	public static final String SIZE_3PT = "\\fs6";
	public static final String SIZE_6PT = "\\fs12";
	public static final String SIZE_8PT = "\\fs16";
	public static final String SIZE_9PT = "\\fs18";
	public static final String SIZE_10PT = "\\fs20";
	public static final String SIZE_11PT = "\\fs22";
	public static final String SIZE_12PT = "\\fs24";
	public static final String SIZE_14PT = "\\fs28";
	/**
	 * NO_PROOF keeps a run out of spelling and grammar checks; HIDDEN makes it hidden text.
	 */
	public static final String NO_PROOF = "\\noproof";
	public static final String HIDDEN = "\\v";

	// text followed by its trailing whitespace
	private static final Pattern RE_TRAILINGWHITE = Pattern.compile("^(.*?)(\\s*)$", Pattern.DOTALL);

	/**
	 * Encodes plain text into RTF-safe text for table cells and annotation authors.
	 */
	protected RtfCodec codec = new RtfCodec();

	/**
	 * Normalized through Locale.makeLocale by setTxmlRtfDefaults when valid; also shown
	 * lower-cased in header rows and in the document-info table.
	 */
	protected String sourceLocale; // e.g. en-US
	protected String targetLocale; // e.g. en-US
	/**
	 * Overwritten in setTxmlRtfDefaults with uiLocale's language, an underscore and its country,
	 * so the constructor argument does not survive.
	 */
	protected String headerLocale; // e.g. en_US
	/**
	 * Placeholders until setTxmlRtfDefaults looks up each locale's LCID.
	 */
	private int sourceLcid = 1033;
	protected int targetLcid = 1033;
	private int headerLcid = 1033;
	/**
	 * The RTL flags decide between \rtlpar and \ltrpar for each cell and set the direction flag
	 * passed to ptagSegmentToRtf.
	 */
	protected boolean sourceIsRtlLang = false;
	protected boolean targetIsRtlLang = false;
	private boolean headerIsRtlLang = false;
	
	/**
	 * Language control set used until setTxmlRtfDefaults builds per-locale sets of the same shape.
	 */
	private final String defaultLcidStr = "\\lang1033\\langfe1033\\cgrid\\langnp1033\\langfenp1033";
	
	private String sourceLcidStr = defaultLcidStr;
	private String targetLcidStr = defaultLcidStr;
	private String headerLcidStr = defaultLcidStr;
	
	/**
	 * Style strings built by setTxmlRtfDefaults: plain RTF control words, each ending in a space
	 * so the text that follows is not read as part of the last control word.
	 */
	protected String defaultStyleStr; // default document style
	protected String sourceTextStyleStr; // source text content style
	protected String targetTextStyleStr; // target text content style
	
	/**
	 * Passed to ptagSegmentToRtf for text of unknown language; \lang0 replaces the locale's LCID.
	 */
	protected String sourceUnknownTextStyleStr; // style to use source text of unknown lang
	protected String targetUnknownTextStyleStr; // style to use target text of unknown lang
	
	private String headerTextStyleStr; // segid content style
	/**
	 * Equal to internalStyleStr after setTxmlRtfDefaults; chosen for tags when they are converted
	 * to macro buttons.
	 */
	protected String defaultPtagStyle; // Style when placeholders are rendered as macrobuttons
	
	/**
	 * Term style strings. replaceTermAnchorsWithRtfTermHighlights builds its own color controls
	 * from the index constants, while injectGlossaryHighlights uses the exact and fuzzy source
	 * styles.
	 */
	protected String styleExactTermInSource; // style for an exactly matching term, "\cs7\cf28"
	protected String styleFuzzyTermInSource; // style for a fuzzy matching term, "\cs7\cf29"
	protected String styleExactTermNoMatchInTarget; // style for an exactly matching term missing in translation, "\cs7\cf37"
	protected String styleFuzzyTermNoMatchInTarget; // style for a fuzzy matching term missing in translation, "\cs7\cf38"
	protected String styleTradosGenericTerm;  // generic term style, "\cs7\cf2"
	protected String internalStyleStr;
	protected String externalStyleStr;
	protected String markerStyleStr;
	protected String markerStyleForSub;
	/**
	 * Holds the "\viewkind" value, optional read protection and "\plain"; startRtf writes it once.
	 */
	protected String documentDefaults;
	/**
	 * Empty unless track changes is on; see setTxmlRtfDefaults.
	 */
	protected String revisionDefaults = "";  // can be set to \revisions\revprot

	/**
	 * Source of headerLocale in setTxmlRtfDefaults.
	 */
	private final Locale uiLocale = Locale.US;
	/**
	 * Cleared at each startDocument.
	 */
	protected Map<String, String> compIdMap = new HashMap<String, String>();

	String prevTranslatableId = "";
	private boolean debug = false;
	private final int fieldCnt = 0;
	/**
	 * Properties loaded from the classpath in either constructor and queried through
	 * getDefaultFont for font and size defaults.
	 */
	protected PropertiesConfiguration rtfConfig;
	/**
	 * Computed once in the full constructor by asking the glossary callback about this locale
	 * pair. It gates term highlighting in writeSegment and the glossary notes in the document-info
	 * table.
	 */
	protected boolean glossaryIsAvailable = false;

	/**
	 * Constructor for this class.
	 *
	 */
	public OfflineDocumentTableView() {
		// Initialize the properties.
		try {
			// Loads the font and size defaults from the classpath. A ConfigurationException, or an
			// IOException on closing the stream, is rethrown unchecked, so construction fails
			// instead of running without defaults. This constructor sets nothing else and leaves
			// config and the locales unset.
			rtfConfig = new PropertiesConfiguration();
			try (InputStream stream = getClass().getClassLoader().getResourceAsStream(
					"properties/offlinereview/rtf.properties")) {
				rtfConfig.load(stream);
			}
		} catch (ConfigurationException | IOException ex) {
			throw new RuntimeException(ex);
		}

	}

	public OfflineDocumentTableView(String inputFileName, String sourceLocale,
									String targetLocale, String headerLocale,
									String AppName, String CompanyName,
									OfflineDocumentImportConfiguration thisDocImportConfig,
									Hashtable<String, String> docPropData,
									StdRevAppConfig config) {
		// Initialize the properties.
		try {
			// Same properties load as the no-argument constructor. It must come before
			// setTxmlRtfDefaults, whose font-size lookups read rtfConfig.
			rtfConfig = new PropertiesConfiguration();
			try (InputStream stream = getClass().getClassLoader().getResourceAsStream(
					"properties/offlinereview/rtf.properties")) {
				rtfConfig.load(stream);
			}
		} catch (ConfigurationException | IOException ex) {
			throw new RuntimeException(ex);
		}
		// config is assigned first because getInitialRTFOutputName and setTxmlRtfDefaults both
		// read it.
		this.config = config;
		this.rtfUtil.setDecodeOpenBrace(config.isToReviewDecodeOpenBrace());
		this.inputFileName = inputFileName;
		// The initial RTF name doubles as the output name until a converted document has been
		// saved.
		this.initialRTFOutputFilename = getInitialRTFOutputName();
		this.outputFilename = this.initialRTFOutputFilename;

		this.sourceLocale = sourceLocale;
		this.targetLocale = targetLocale;
		this.headerLocale = headerLocale;
		this.appName = AppName;
		this.companyName = CompanyName;
		this.thisDocImportConfig = thisDocImportConfig;
		this.docPropData = docPropData;
		// The locales must be assigned before this call, which normalizes them, derives LCIDs and
		// RTL flags, and builds every style string.
		setTxmlRtfDefaults();
		
		// Glossary availability is asked only when a callback exists and term highlighting is on;
		// otherwise it stays false.
		if (config.getGlossaryCallback() != null && config.isToReviewTermHighlight()) {
			glossaryIsAvailable = config.getGlossaryCallback().isAvailable(
					Locale.makeLocale(sourceLocale), Locale.makeLocale(targetLocale));
		}
		
	}
	
	/**
	 * Example: input "job/file.xlf" gives "job/file.xlf.rtf" before OfrtUtils redirects it
	 * according to the unique-filename setting.
	 */
	protected String getInitialRTFOutputName() {
		String outputFile = this.inputFileName + ".rtf";
		return OfrtUtils.redirectOutputFilename(outputFile, config.getOutputDirectoryUniqueFilenames());
	}

	@Override
	public String getOutputName() {
		return outputFilename;
	}

	@Override
	public boolean hasError() {
		return hasError;
	}

	@Override
	public int getNumWarnings() {
		return numWarnings;
	}

	@Override
	public int getNumSegments() {
		return numSegments;
	}

	@Override
	public int getNumModified() {
		return numModified;
	}

	//
	// OfflineDocument interface methods
	//

	@Override
	public boolean startDocument() throws IOException {
		// Resets per-document state so one instance can write several documents in turn.
		this.compIdMap.clear();

		hasError = false;
		numWarnings = 0;
		numModified = 0;
		numSegments = 0;
		numErrors = 0;

		// Guarantee that the destination isnt there when about to export.
		String destExtension = config.getToReviewOutputExtension();
		// The file checked is the final output: the initial RTF path with its extension swapped
		// for the configured one, so "file.xlf.rtf" with "docx" gives "file.xlf.docx". It is
		// removed up front so a stale file is not taken for this run's result; if removal fails,
		// nothing is written.
		File dest = new File(FilenameUtils.removeExtension(initialRTFOutputFilename).concat("." + destExtension));
		if (dest.exists() && !dest.delete()) {
			// cannot delete pre-existing file.
			hasError = true;// just return;
			numErrors++;
			config.log(Level.ERROR, "Unable to remove pre-existing output file: " + dest, null);
		} else {
			try {
				// Parent folders are created first because FileOutputStream does not create them.
				new File(FilenameUtils.getFullPath(initialRTFOutputFilename)).mkdirs();
				this.rtfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(initialRTFOutputFilename), "US-ASCII"));
				// Order matters. startRtf opens the root group and the tables, and the
				// instructions block comes before the legend and the info section. The bookmark
				// that writeInstructions writes is later used to splice in the user instructions.
				startRtf();
				writeInstructions();
				rtfWriter.write("\\par");
				writeUserTmLegend();
				writeUserThisDocumentInfo();
			} catch (UserAbortException ex) {
				hasError = true;// just return;
				numErrors++;
				throw ex;
			} catch (Throwable ex) {
				// cannot create the output.
				config.speak("Could not create " + initialRTFOutputFilename + ": " + ex.getMessage());
				// shortPath trims the logged path to the configured maximum length.
				config.log(Level.FATAL, "Could not create " + OfrtUtils.shortPath(initialRTFOutputFilename, config.getMaxPath()), ex);
				hasError = true;// just return;
				numErrors++;
			}
		}
		// Returns true on failure, mirroring hasError.
		return hasError;
	}

	@Override
	public boolean endDocument() {
		if (rtfWriter != null) {
			try {
				// Closes the root group opened by the first brace in startRtf.
				rtfWriter.write("}");
				rtfWriter.close();
			} catch (IOException ex) {
				// A close failure marks the document as failed, which triggers the deletion below.
				config.log(Level.FATAL, "Unable to close rtf writer.", ex);
				hasError = true;
			}
		}
		// if there was any error whatsoever clean up the initial rtf file.
		if (hasError) {
			try {
				// Any error, including one recorded earlier, removes the partly written RTF;
				// deleteQuietly does not throw, so the catch is only a guard.
				FileUtils.deleteQuietly(new File(initialRTFOutputFilename));
			} catch (Exception ex) {
				config.log(Level.FATAL, "Unable to remove the malformed initial rtf file.", ex);
			}
		}
		return hasError;
	}

	protected void writeRtfHeader() throws IOException {

		// assemble all elements of the header
		StringBuffer result = new StringBuffer();

		// Each locale is resolved to a font definition from rtfConfig or a fallback, so the
		// locales must already be set.
		String sourceFont = getFont(sourceLocale);
		String targetFont = getFont(targetLocale);
		String headerFont = getFont(headerLocale);

		// now assemble the font table
		result.append(RTF_FONTTABLE_START);

		// This order fixes the font indexes (f0 target, f1 source, f2 header) that FONT_TARGET,
		// FONT_SOURCE and FONT_HEADER refer to.
		result.append("{\\f0").append(targetFont).append("}").append(EOL);
		result.append("{\\f1").append(sourceFont).append("}").append(EOL);
		result.append("{\\f2").append(headerFont).append("}").append(EOL);

		result.append(RTF_FONTTABLE_END);

		result.append(makeColortable());

		// now assemble the stylesheet for the document
		result.append(RTF_STYLESHEET_START);

		// The Normal style takes the target language, so unstyled text is proofed as target text.
		result.append("\\lang").append(targetLcid);
		result.append("\\langnp").append(targetLcid);
		result.append("\\langfe").append(targetLcid);
		result.append("\\langfenp").append(targetLcid);

		result.append(RTF_STYLESHEET_END);

		rtfWriter.write(result.toString());
	}

	/**
	 * Builds the RTF color table.
	 * @return the color table group
	 */
	protected String makeColortable() {

		// The leading ";" creates entry 0, the auto color, so the black entry that follows is
		// index 1. Every COLORIDX_* constant is a position in this list; for example, the third
		// configured color below lands at index 24 for exact TM matches.
		StringBuilder sb = new StringBuilder("{\\colortbl;\n");
		sb.append("\\red0\\green0\\blue0;\n"); // Black
		sb.append("\\red0\\green0\\blue255;\n"); // Blue
		sb.append("\\red0\\green255\\blue255;\n"); // Cyan
		sb.append("\\red0\\green255\\blue0;\n"); // Green
		sb.append("\\red255\\green0\\blue255;\n"); // Magenta
		sb.append("\\red255\\green0\\blue0;\n"); // Red
		sb.append("\\red235\\green235\\blue235;\n"); // light gray
		sb.append("\\red255\\green255\\blue255;\n"); // White
		sb.append("\\red0\\green0\\blue128;\n"); // Dark blue
		sb.append("\\red0\\green128\\blue128;\n"); // Dark cyan
		sb.append("\\red0\\green128\\blue0;\n"); // Dark green
		sb.append("\\red128\\green0\\blue128;\n"); // Dark magenta
		sb.append("\\red128\\green0\\blue0;\n"); // Dark red
		sb.append("\\red128\\green128\\blue0;\n"); // Dark yellow (ugh a shade of olive)
		sb.append("\\red128\\green128\\blue128;\n"); // Dark grey
		sb.append("\\red192\\green192\\blue192;\n"); // light gray
		sb.append("\\red204\\green255\\blue255;\n"); // alice blue
		sb.append("\\red230\\green230\\blue230;\n"); // light gray 1% lighter
		sb.append("\\red255\\green102\\blue0;\n"); // Bright Orange
		sb.append("\\red102\\green255\\blue0;\n"); // Bright Lime
		sb.append("\\red51\\green153\\blue102;\n"); // Sea Green

		// index 22 color
		sb.append(String.format("\\red%s\\green%s\\blue%s;\n", this.config.getRGBForTargetEdited().red, this.config.getRGBForTargetEdited().green, this.config.getRGBForTargetEdited().blue));
		// index 23 color
		sb.append(String.format("\\red%s\\green%s\\blue%s;\n", this.config.getRGBForTmFuzzy().red, this.config.getRGBForTmFuzzy().green, this.config.getRGBForTmFuzzy().blue));
		// index 24 color
		sb.append(String.format("\\red%s\\green%s\\blue%s;\n", this.config.getRGBForTmExact().red, this.config.getRGBForTmExact().green, this.config.getRGBForTmExact().blue));

		// Index 25. It is followed by the header (26) and sub-header (27) backgrounds, glossary
		// exact (28) and fuzzy (29), then 30 to 36 for missing-term text, options key, options
		// value, locked, notes, machine translation and exact-match cells.
		sb.append("\\red0\\green0\\blue102;\n");  // dark blue

		sb.append("\\red180\\green213\\blue250;\n"); // table header background, light blue
		sb.append("\\red250\\green250\\blue210;\n"); // table sub-header background, light yellow
		sb.append(String.format("\\red%s\\green%s\\blue%s;\n", this.config.getRGBForGlossaryExact().red, this.config.getRGBForGlossaryExact().green, this.config.getRGBForGlossaryExact().blue)); // exact term
		sb.append(String.format("\\red%s\\green%s\\blue%s;\n", this.config.getRGBForGlossaryFuzzy().red, this.config.getRGBForGlossaryFuzzy().green, this.config.getRGBForGlossaryFuzzy().blue)); // fuzzy term
		sb.append("\\red210\\green14\\blue14;\n");  // darkish red
		sb.append("\\red244\\green238\\blue224;\n");  // brighter than Gray75%
		sb.append("\\red244\\green238\\blue224;\n");  // brighter than Gray75%
		sb.append("\\red191\\green191\\blue191;\n"); // light gray
		sb.append("\\red255\\green255\\blue204;\n"); // light yellow

		sb.append("\\red255\\green229\\blue204;\n");  // Apricot

		sb.append("\\red204\\green255\\blue204;\n"); // light green

		// index 37 color
		sb.append(String.format("\\red%s\\green%s\\blue%s;\n", this.config.getRGBForGlossaryExactNoMatch().red, this.config.getRGBForGlossaryExactNoMatch().green, this.config.getRGBForGlossaryExactNoMatch().blue));
		// index 38 color
		sb.append(String.format("\\red%s\\green%s\\blue%s;\n", this.config.getRGBForGlossaryFuzzyNoMatch().red, this.config.getRGBForGlossaryFuzzyNoMatch().green, this.config.getRGBForGlossaryFuzzyNoMatch().blue));

		// Index 39 for aligned cells, then 40 to 42 for the client-provided score bands.
		sb.append("\\red191\\green200\\blue207;\n"); // light blue
		sb.append("\\red235\\green235\\blue235;\n");  // light gray 1% lighter

		sb.append("\\red255\\green255\\blue180;\n");  // vivid yellow

		sb.append("\\red209\\green255\\blue209;\n");  // light green

		sb.append("}\n");

		return sb.toString();
	}

	protected void writeRtfInfoSection() throws IOException {
		// assemble all elements of the header
		StringBuffer result = new StringBuffer();

		// the info group
		result.append("{\\info").append('\n');

		// Info entries are written as separate braced destinations, each followed by EOL for
		// readability.
		result.append("{\\title ");
		result.append("Offline Review file");
		result.append("}");
		result.append(EOL);

		result.append("{\\author ");
		result.append(appName);
		result.append("}");
		result.append(EOL);

		// The import configuration is embedded only when one was supplied; the text from encode()
		// becomes the document comment.
		if (thisDocImportConfig != null) {
			String importConfig = thisDocImportConfig.encode();
			log.info("Writing document import config: \n" + importConfig);
			result.append("{\\doccomm ");
			result.append(importConfig);// The original source file and import options encoded.
			result.append("}");
			result.append(EOL);
		}

		result.append("{\\*\\company ");
		result.append(companyName);
		result.append("}");
		result.append(EOL);

		// The creation time is the local current time when the header is written.
		Calendar dt_creationDate = GregorianCalendar.getInstance();
		result.append("{\\creatim ");
		result.append("\\yr").append(dt_creationDate.get(Calendar.YEAR));
		// RTF months are 1-based, Calendar months 0-based
		result.append("\\mo").append(dt_creationDate.get(Calendar.MONTH) + 1);
		result.append("\\dy").append(dt_creationDate.get(Calendar.DATE));
		result.append("\\hr").append(dt_creationDate.get(Calendar.HOUR_OF_DAY));
		result.append("\\min").append(dt_creationDate.get(Calendar.MINUTE));
		result.append("}");
		result.append(EOL);

		// Document protection password hash.
		result.append("{\\*\\passwordhash " + PASSWORD_Shiva + "}");
		result.append(EOL);

		// Closes the info group opened above.
		result.append("}"); // the footer
		result.append(EOL);

		// now write the assembled info to the RTF output stream
		rtfWriter.write(result.toString());
	}

	/**
	 * Custom properties follow the info group; nothing is written when docPropData is null.
	 */
	protected void writeRtfCustomDocProps() throws IOException {
		if (docPropData != null) {
			rtfWriter.write(rtfUtil.makeCustomDocProps(docPropData));
		}
	}

	/**
	 * Determine defaults for tags that may not be explicitly exported.
	 *
	 */
	protected void setTxmlRtfDefaults() {
		// headerLocale becomes uiLocale's language, an underscore and its country, whatever the
		// constructor received.
		String uiLocaleLanguage = uiLocale.getLanguage();
		String uiLocaleCountry = uiLocale.getCountry();
		this.headerLocale = uiLocaleLanguage
				+ "_"
				+ uiLocaleCountry;

		// A missing source locale is fatal, while a missing target falls back to "EN-US".
		if (StringUtils.isEmpty(this.sourceLocale)) {
			throw new RuntimeException("The input file is missing the source locale.");
		}
		if (StringUtils.isEmpty(this.targetLocale)) {
			this.targetLocale = "EN-US";
		}

		// Only locales accepted by Locale.checkLocale are rewritten to makeLocale's canonical
		// form; others stay as given and go to the LCID lookup unchanged.
		if (Locale.checkLocale(this.sourceLocale)) {
			this.sourceLocale = Locale.makeLocale(this.sourceLocale).toString();

		}
		if (Locale.checkLocale(this.targetLocale)) {
			this.targetLocale = Locale.makeLocale(this.targetLocale).toString();
		}
		// LCIDs are looked up after normalization, so the canonical name is the one used.
		this.sourceLcid = LCID.getLocaleId(this.sourceLocale);
		this.sourceLcidStr = "\\lang" + this.sourceLcid;
		this.targetLcid = LCID.getLocaleId(this.targetLocale);
		this.targetLcidStr = "\\lang" + this.targetLcid;
		this.headerLcid = LCID.getLocaleId(this.headerLocale);
		this.headerLcidStr = "\\lang" + this.headerLcid;

		sourceIsRtlLang = Locale.makeLocale(sourceLocale).isRTL();
		targetIsRtlLang = Locale.makeLocale(targetLocale).isRTL();
		headerIsRtlLang = Locale.makeLocale(headerLocale).isRTL();
		
		// Replaces the short forms just built with full language sets; for an LCID of 1033 the
		// result is "\lang1033\langfe1033\cgrid\langnp1033\langfenp1033".
		this.sourceLcidStr = "\\lang"+ this.sourceLcid + "\\langfe"+ this.sourceLcid + "\\cgrid"
			+ "\\langnp"+ this.sourceLcid + "\\langfenp"+ this.sourceLcid;
		this.targetLcidStr = "\\lang"+ this.targetLcid + "\\langfe"+ this.targetLcid + "\\cgrid"
			+ "\\langnp"+ this.targetLcid + "\\langfenp"+ this.targetLcid;
		this.headerLcidStr = "\\lang"+ this.headerLcid + "\\langfe"+ this.headerLcid + "\\cgrid"
			+ "\\langnp"+ this.headerLcid + "\\langfenp"+ this.headerLcid;
		// Default text uses the target font, size and language plus 720-twip left and right margin
		// controls. The target style omits NO_PROOF, so reviewers get proofing on the target,
		// while source and unknown-language runs are excluded from it.
		defaultStyleStr = PSTYLE_PLAIN + FONT_TARGET + getFontSize(targetLocale) + NO_PROOF + targetLcidStr + "\\margl720" + "\\margr720" + " ";
		sourceTextStyleStr = FONT_SOURCE + getFontSize(sourceLocale) + NO_PROOF + sourceLcidStr + " ";
		sourceUnknownTextStyleStr = FONT_SOURCE + getFontSize(sourceLocale) + NO_PROOF + "\\lang0" + " ";
		targetTextStyleStr = FONT_TARGET + getFontSize(targetLocale) + targetLcidStr +" ";
		targetUnknownTextStyleStr = FONT_TARGET + getFontSize(targetLocale) + NO_PROOF + "\\lang0" + " ";
		// Header text uses the cs5 style, font f2, 10 pt and grey, and gets a \rtlch prefix when
		// the header locale is right-to-left.
		headerTextStyleStr	= CSTYLE_HEADER + FONT_HEADER + SIZE_10PT + COLOR_GREY + NO_PROOF + headerLcidStr + " ";

		if (headerIsRtlLang) {
			headerTextStyleStr = "\\rtlch" + headerTextStyleStr;
		}
		
		// Tag runs are red Arial 12 pt forced left-to-right; external runs are grey Courier 11 pt;
		// marker runs are hidden subscript.
		internalStyleStr = CSTYLE_TW4WIN_INTERNAL + COLOR_RED + FONT_ARIAL + SIZE_12PT + NO_PROOF + "\\ltrch" + " ";
		externalStyleStr = CSTYLE_TW4WIN_EXTERNAL + COLOR_GREY + FONT_COURIER + SIZE_11PT + NO_PROOF + " ";
		markerStyleStr	= CSTYLE_TW4WIN_MARK + COLOR_TRADOSMARK + FONT_ARIAL + NO_PROOF + "\\sub" + HIDDEN + " ";
		// Same as markerStyleStr plus character shading with pattern color 27, the sub-header
		// background.
		markerStyleForSub= CSTYLE_TW4WIN_MARK + "\\chshdng0\\chcfpat0\\chcbpat27" + COLOR_TRADOSMARK + FONT_ARIAL + NO_PROOF + "\\sub" + HIDDEN + " ";
		styleExactTermInSource 	= CSTYLE_TW4WIN_TERM + this.COLOR_TERM_EXACT + " ";
		styleFuzzyTermInSource = CSTYLE_TW4WIN_TERM + this.COLOR_TERM_FUZZY + " ";
		styleExactTermNoMatchInTarget	= CSTYLE_TW4WIN_TERM + this.COLOR_TERM_EXACT_NOMATCH + " ";
		styleFuzzyTermNoMatchInTarget	= CSTYLE_TW4WIN_TERM + this.COLOR_TERM_FUZZY_NOMATCH + " ";
		styleTradosGenericTerm = CSTYLE_TW4WIN_TERM + this.COLOR_TERM_TRADOS + " ";
		// defaultPtagStyle starts equal to internalStyleStr, so the macro-button choice in
		// writeSegment picks the same text unless this field is changed.
		defaultPtagStyle = this.internalStyleStr;

		// Example: a view value of "4" with protection on gives
		// "\viewkind4\annotprot\readprot\plain".
		String viewKindVal = config.getToReviewDocumentDefaultViewAsStr();
		String protect = config.isToReviewProtectDoc() ? RTF_READPROT : "";
		documentDefaults = "\\viewkind" + viewKindVal + protect + "\\plain";
		
		// Revision protection is added only when the document itself is not protected. Tracking
		// on, tracking protected and document unprotected gives "\revisions\revprot"; any other
		// combination with tracking on gives "\revisions"; tracking off leaves the string empty.
		if (config.isToReviewTrackChanges()) {
			boolean trackChangesProtected = config.isToReviewTrackChangesProtected();
			revisionDefaults = (trackChangesProtected && !config.isToReviewProtectDoc()) ? "\\revisions\\revprot"
					: "\\revisions";
		}

	}

	private String getFont(String locale) {
		// Example: "EN_US" becomes "en_us", then "en-us". The keys tried are
		// RTF.DefaultFont.en-us, RTF.DefaultFont.en and RTF.DefaultFont, then a built-in Arial
		// definition. The value is the body of a font table entry that follows the \fN number.
		locale = locale.toLowerCase(java.util.Locale.ROOT);
		// put a hyphen in place of the third character when it is another separator
		if (locale.length() > 2 && locale.charAt(2) != '-') {
			locale = locale.substring(0, 2) + "-" + locale.substring(3);
		}

		String result = getDefaultFont(CONFIG_DEFAULT_FONT_DOT + locale);
		if (StringUtils.isEmpty(result)) {
			// get default font for the language only
			result = getDefaultFont(CONFIG_DEFAULT_FONT_DOT + locale.substring(0, 2));
			if (StringUtils.isEmpty(result)) {
				// No default set for this locale, use standard default
				config.speak("No font defined for locale `" + locale + "', using default.");
				config.log(Level.WARN, "No font defined for locale `" + locale + "', using default.", null);
				result = getDefaultFont(CONFIG_DEFAULT_FONT);
				if (StringUtils.isEmpty(result)) {
					config.speak("Default font not defined, please fix configuration (using hardcoded Arial).");
					config.log(Level.WARN, "Default font not defined, please fix configuration (using hardcoded Arial).", null);
					result = "\\fswiss\\fcharset0\\fprq2 Arial;";
				}
			}
		}
		return result;
	}

	/**
	 * Same normalization and fallback chain as getFont over the size keys, ending at "\fs24" (12
	 * pt); only an info message is logged on that last fallback.
	 */
	private String getFontSize(String locale) {
		locale = locale.toLowerCase(java.util.Locale.ROOT);
		if (locale.length() > 2 && locale.charAt(2) != '-') {
			locale = locale.substring(0, 2) + "-" + locale.substring(3);
		}

		String result = getDefaultFont(CONFIG_DEFAULT_FONT_SIZE_DOT + locale);
		if (StringUtils.isEmpty(result)) {
			result = getDefaultFont(CONFIG_DEFAULT_FONT_SIZE_DOT + locale.substring(0, 2));
			if (StringUtils.isEmpty(result)) {
				result = getDefaultFont(CONFIG_DEFAULT_FONT_SIZE);
				if (StringUtils.isEmpty(result)) {
					config.log(Level.INFO, "Default font-SIZE not defined, please fix configuration (using 12pt).", null);
					result = SIZE_12PT;
				}
			}
		}
		return result;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebug() {
		return this.debug;
	}

	protected void startRtf() throws IOException {
		// a RTF-document start with a {
		rtfWriter.write("{");
		// start first line
		rtfWriter.write(RTF_HEADER_START);
		// The document's default language controls use the target LCID.
		rtfWriter.write("\\lang" + targetLcid + "\\langfe" + targetLcid);
		// start new line for readability
		rtfWriter.write(EOL);
		// The font, color and style tables come first, then the info group, then the custom
		// properties, which is the order the RTF header expects.
		writeRtfHeader();
		writeRtfInfoSection();
		writeRtfCustomDocProps();
		
		// The default paragraph style and the document defaults are written before the section
		// properties so that every later row inherits them.
		rtfWriter.write(defaultStyleStr);

		// default document access style: read only, paper and margins
		rtfWriter.write(documentDefaults);

		rtfWriter.write(EOL);
		// Landscape letter page: 15840 × 12240 twips is 11 × 8.5 inches at 1440 twips per inch,
		// with 1-inch side margins and 1.25-inch (1800-twip) top and bottom margins.
		rtfWriter.write("\\paperw15840\\paperh12240\\margl1440\\margr1440\\margt1800\\margb1800\\gutter0");
		rtfWriter.write("\\ltrsect");
		rtfWriter.write(EOL);
		// Empty unless track changes was requested.
		rtfWriter.write(revisionDefaults);
		rtfWriter.write(EOL);

	}

	protected void writeInstructions() throws IOException {
		// Optional host line; a blank description is left out rather than printed after " : ".
		if ( config.isToReviewIncludeHostName() ) {
			String hostName = config.getHostName();
			String desc = config.getHostDesc();
			desc = (StringUtils.isBlank(desc)) ? "" :  " : " + desc;
			rtfWriter.write("{" + CSTYLE_TW4WIN_EXTERNAL + FONT_ARIAL + SIZE_12PT + " " + hostName + desc + "}\\par");
			// write an empty line to the output
			rtfWriter.write(EOL);
		}
		
		// The "instructions" bookmark brackets this block. insertUserDefinedInstructionsDoc later
		// finds it and inserts the user's instructions after the paragraph holding its start, so
		// the bookmark is written even when no instruction text is.
		rtfWriter.write("{" + "\\*\\bkmkstart "+"instructions" + "}");
		if(config.isToReviewIncludeInstructions()){
			// When all tags are dropped, only an export-only warning is shown. Otherwise the
			// hard-coded list is written when the offline header is on and either no user
			// instructions path is set, or a path is set but the target is right-to-left or the
			// document is protected.
			if(this.config.isDropAllPtags()){
				writeExportOnlyInstructions();
			}
			else if ((config.isWriteOfflineHeader() && StringUtils.isBlank(config.getToReviewUserInstructionsPath()))
					|| (config.isWriteOfflineHeader() && StringUtils.isNotBlank(config.getToReviewUserInstructionsPath())
							&& (this.targetIsRtlLang || this.config.isToReviewProtectDoc()) )
					) 
			{
				writeHardcodedInstructions();
			}
		}
		rtfWriter.write("{" + "\\*\\bkmkend "+"instructions" + "}");
		// write an empty line to the output
		rtfWriter.write(EOL);
	}

	public void writeHardcodedInstructions() throws IOException {
		// Writes six numbered items inside one external-style Arial group, which the final "}"
		// closes before the last \par.
		StringBuffer result = new StringBuffer();
		result.append("{" + CSTYLE_TW4WIN_EXTERNAL + FONT_ARIAL);
		result.append("{" + SIZE_14PT + "\\par" + "\\b" + " INSTRUCTIONS:" + "\\b0" + "}" + "\\par" + "\\par");
		result.append(EOL);
		result.append("{"+SIZE_11PT +"\\b" + " 1) "+ "\\b0 Please edit the translation in the TARGET column directly."+"}"+"\\par");
		result.append(EOL);
		result.append("{"+SIZE_11PT + "\\b" + " 2) " + "\\b0 To comment on a segment, simply create a new MS-Word comment." + "}"+"\\par");
		result.append(EOL);
		// The braces inside this literal open a group that colors the sample tag text with color
		// 6, so they must stay balanced.
		result.append("{" + SIZE_11PT+"\\b"+" 3) "+"\\b0 " + "Codes such as {\\cf6 [1], [2],"+" } " + "etc are tags that handle formatting and functions."+" \\line\\tab DO NOT remove any codes like this.\\line\\tab ADD these codes to the translation at the corresponding points in the text."+"}"+"\\par");
		result.append(EOL);
		result.append("{" + SIZE_11PT+"\\b"+" 4) "+"\\b0 " + "It is best to edit this file in Normal or Draft view rather than page layout." +"}"+"\\par ");
		result.append(EOL);
		result.append("{" + SIZE_11PT+"\\b"+" 5) "+"\\b0 " + "DO NOT alter the source column text or any other part of this file." +"}"+"\\par ");
		result.append("{" + SIZE_11PT+"\\b"+" 6) "+"\\b0 " + "This file is meant to be used OFFLINE. DO NOT upload in Wordfast Anywhere or Wordfast Pro for translation. " +"-}");
		result.append("}"+"\\par");
		result.append(EOL);

		// now write the assembled info to the RTF output stream
		rtfWriter.write(result.toString());
	}

	public void writeExportOnlyInstructions() throws IOException {
		// Writes a single warning paragraph in the external style that names config's host.
		StringBuffer result = new StringBuffer();
		result.append("{" + externalStyleStr+"\\par" + "\\b" + " \\i" + "\\cf\\cf6 EXPORT ONLY" + "\\b0" + " : This file " + "\\b\\ul cannot" + "\\b0\\ul0" + "  be imported using " + config.getHostName() + "}" +"\\par");
		result.append(EOL);

		// now write the assembled info to the RTF output stream
		rtfWriter.write(result.toString());

	}

	public void writeUserTmLegend() throws IOException {
		// Written only when both the offline header and the legend option are on. Each row is a
		// two-cell table, a color swatch ending at 1300 twips and a description ending at 10059,
		// and \trgaph144 leaves 144 twips of padding on each side of a cell.
		if ( config.isWriteOfflineHeader() && config.isToReviewIncludeLegend() ) {
			StringBuffer result = new StringBuffer();
			String BORDER_COLOR = "\\brdrs\\brdrcf15";
			String BORDER_COLOR_NONE = "";
			String ORT_LEGEND_ROW_START = "{\\trowd\\trgaph144" + EOL;
			String CELL_BORDERS_TOP_ROW = "\\clbrdrt"+BORDER_COLOR+ 
			    "\\clbrdrl"+BORDER_COLOR+ 
			    "\\clbrdrb"+BORDER_COLOR+ 
				"\\clbrdrr"+BORDER_COLOR + EOL;
			String CELL_BORDERS_MIDDLE_ROW = "\\clbrdrt"+BORDER_COLOR+
			  "\\clbrdrl"+BORDER_COLOR+ 
			    "\\clbrdrb"+BORDER_COLOR+ 
				"\\clbrdrr"+BORDER_COLOR + EOL;
			String CELL_BORDERS_BOTTOM_ROW = "\\clbrdrt"+BORDER_COLOR+ 
			  "\\clbrdrl"+BORDER_COLOR+ 
			  "\\clbrdrb"+BORDER_COLOR+
			  "\\clbrdrr"+BORDER_COLOR + EOL;
			String CELL_BORDERS_NONE = "";
			String CELL1_RIGHT = "\\cellx1300"+ EOL;
			String CELL2_RIGHT = "\\cellx10059"+ EOL;
			String CELL_COLOR_SEG_LOCKED = "\\clcbpat" + COLORIDX_ORT_CELL_LOCKED + SIZE_11PT + EOL;
			String CELL_COLOR_SEG_MODIFIED = "\\clcbpat" + COLORIDX_ORT_CELL_SEG_MODIFIED + SIZE_11PT + EOL;
			String CELL_COLOR_GT50PCT = "\\clcbpat" + COLORIDX_ORT_CELL_FUZZY + SIZE_11PT + EOL;
			String CELL_COLOR_IN_CONTEXT_EXACT = "\\clcbpat" + COLORIDX_ORT_CELL_IN_CONTEXT_EXACT + SIZE_11PT + EOL;
			String CELL_COLOR_EXACT = "\\clcbpat" + COLORIDX_ORT_CELL_EXACT_MATCH + SIZE_11PT + EOL;
			String CELL_COLOR_MACHINE_TRANS = "\\clcbpat" + COLORIDX_ORT_CELL_MACHINE_TRANS + SIZE_11PT + EOL;
			String CELL_COLOR_NOMATCH = "\\clcbpat" + COLORIDX_ORT_CELL_NOMATCH + SIZE_11PT + EOL;
			String CELL_COLOR_ALIGN = "\\clcbpat" + COLORIDX_CELL_ALIGNED + SIZE_11PT + EOL;
			String CELL_COLOR_NORMAL = "\\clcbpat" + COLORIDX_ORT_CELL_NORMAL + SIZE_11PT + EOL;

			String trowd_ROW_SEG_LOCKED = ORT_LEGEND_ROW_START + 
			    CELL_BORDERS_TOP_ROW + CELL_COLOR_SEG_LOCKED + CELL1_RIGHT +
			    CELL_BORDERS_NONE + BORDER_COLOR_NONE + CELL2_RIGHT;
			String trowd_ROW_SEG_MODIFIED = ORT_LEGEND_ROW_START + 
				CELL_BORDERS_TOP_ROW + CELL_COLOR_SEG_MODIFIED + CELL1_RIGHT +
				CELL_BORDERS_NONE + BORDER_COLOR_NONE + CELL2_RIGHT ;
			String trowd_ROW_SCORE_FUZZY = ORT_LEGEND_ROW_START + 
				CELL_BORDERS_MIDDLE_ROW + CELL_COLOR_GT50PCT + CELL1_RIGHT +
				CELL_BORDERS_NONE + BORDER_COLOR_NONE + CELL2_RIGHT;
			String trowd_ROW_SCORE_IN_CONTEXT_EXACT = ORT_LEGEND_ROW_START + 
				CELL_BORDERS_MIDDLE_ROW + CELL_COLOR_IN_CONTEXT_EXACT + CELL1_RIGHT +
				CELL_BORDERS_NONE + BORDER_COLOR_NONE + CELL2_RIGHT;
			String trowd_ROW_SCORE_EXACT = ORT_LEGEND_ROW_START + 
				CELL_BORDERS_MIDDLE_ROW + CELL_COLOR_EXACT + CELL1_RIGHT +
				CELL_BORDERS_NONE + BORDER_COLOR_NONE + CELL2_RIGHT;
			String trowd_ROW_SCORE_NOMATCH = ORT_LEGEND_ROW_START + 
				CELL_BORDERS_BOTTOM_ROW + CELL_COLOR_NOMATCH + CELL1_RIGHT +
				CELL_BORDERS_NONE + BORDER_COLOR_NONE + CELL2_RIGHT;
			String trowd_ROW_ALIGN = ORT_LEGEND_ROW_START + 
				CELL_BORDERS_BOTTOM_ROW + CELL_COLOR_ALIGN + CELL1_RIGHT +
				CELL_BORDERS_NONE + BORDER_COLOR_NONE + CELL2_RIGHT;
			String trowd_ROW_SCORE_MACHINE_TRANS = ORT_LEGEND_ROW_START + 
				CELL_BORDERS_MIDDLE_ROW + CELL_COLOR_MACHINE_TRANS + CELL1_RIGHT +
				CELL_BORDERS_NONE + BORDER_COLOR_NONE + CELL2_RIGHT;
			String trowd_ROW_TM_ATTRIBUTES = ORT_LEGEND_ROW_START + 
				BORDER_COLOR_NONE + CELL_COLOR_NORMAL + CELL1_RIGHT +
				CELL_BORDERS_NONE + BORDER_COLOR_NONE + CELL2_RIGHT;

			result.append("{"+CSTYLE_TW4WIN_EXTERNAL+FONT_ARIAL+SIZE_12PT);
			result.append("{"+ "\\b" +" Colors:" + "\\b0}"+"\\par");
			result.append(EOL);
			// Each row is its own braced group; the empty first cell shows only its background
			// color.
			result.append(trowd_ROW_SEG_LOCKED);
			result.append("");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("Locked segment - modifications will be ignored if the parent segment remains locked.");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("\\row}");
			result.append(EOL);
			result.append(trowd_ROW_SEG_MODIFIED);
			result.append("");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("Target modified");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("\\row}");
			result.append(EOL);
			result.append(trowd_ROW_SCORE_FUZZY);
			result.append("");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("Fuzzy match");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("\\row}");
			result.append(EOL);
			result.append(trowd_ROW_SCORE_IN_CONTEXT_EXACT);
			result.append("");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("Context match");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("\\row}");
			result.append(EOL);
			result.append(trowd_ROW_SCORE_EXACT);
			result.append("");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("Exact match");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("\\row}");
			result.append(EOL);
			result.append(trowd_ROW_SCORE_NOMATCH);
			result.append("");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("No match");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("\\row}");
			result.append(EOL);
			// The aligned and attributes rows put a word in the swatch cell instead of leaving it
			// empty; the aligned one is centered with \qc.
			result.append(trowd_ROW_ALIGN);
			result.append("Align");
			result.append("{\\qc\\intbl\\cell}");
			result.append(EOL);
			result.append("Auto-Aligned");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("\\row}");
			result.append(EOL);
			result.append(trowd_ROW_SCORE_MACHINE_TRANS);
			result.append("");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("Machine Translation");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("\\row}");
			result.append(EOL);
			result.append(trowd_ROW_TM_ATTRIBUTES);
			result.append("Attributes");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("(-) Primary TM (*) Secondary TM");
			result.append("\\intbl\\cell");
			result.append(EOL);
			result.append("\\row}");
			result.append(EOL);
			// Closes the outer style group opened before the rows.
			result.append("}"+"\\par");
			result.append(EOL);

			// now write the assembled info to the RTF output stream
			rtfWriter.write(result.toString());

		}
	}
	public void writeUserThisDocumentInfo() throws IOException {
		// Skipped entirely unless configured. Otherwise it builds a key/value table (key cell to
		// 2500 twips, value cell to 13000) listing locales, options and notes, then writes a
		// "Begin Translation / Review" heading and a page break.
		if ( !config.isToReviewIncludeThisDocumentSection() ) {
			return;
		}
		StringBuffer result = new StringBuffer();
		String textStyle = CSTYLE_TW4WIN_EXTERNAL + FONT_ARIAL + SIZE_10PT + COLOR_GREY + " ";
		String ROW_START = "{\\trowd\\trgaph144" + EOL;
		String BORDER_COLOR = "\\brdrs\\brdrcf15";
		String CELL_COLOR_OTHER = "";
		String CELL_COLOR_KEY = "\\clcbpat" + COLORIDX_ORT_CELL_OPTIONS_KEY + EOL;
		String CELL_BORDERS_HEADER = "\\clbrdrt"+BORDER_COLOR 
			+ "\\clbrdrl"+BORDER_COLOR 
			+ "\\clbrdrb"+BORDER_COLOR 
			+ "\\clbrdrr"+BORDER_COLOR + EOL;
		String CELL_BORDERS_KEY =  CELL_BORDERS_HEADER;
		String CELL_BORDERS_VAL =  CELL_BORDERS_HEADER;
		String CELL_KEY_RIGHT = "\\cellx2500" + EOL;
		String CELL_VAL_RIGHT = "\\cellx13000" + EOL;

		String ROW_HEADER = ROW_START + CELL_BORDERS_HEADER+CELL_COLOR_OTHER + CELL_KEY_RIGHT +
		CELL_BORDERS_HEADER + CELL_COLOR_OTHER + CELL_VAL_RIGHT;

		String ROW_KEY_VAL = ROW_START + CELL_BORDERS_KEY + CELL_COLOR_OTHER + CELL_KEY_RIGHT +
		CELL_BORDERS_VAL + CELL_COLOR_OTHER + CELL_VAL_RIGHT;
		
		// Option rows shade the key cell with color 31; the other rows leave their cells unshaded.
		String ROW_OPTION_KEY_VAL = ROW_START + CELL_BORDERS_KEY + CELL_COLOR_KEY + CELL_KEY_RIGHT +
		CELL_BORDERS_VAL + CELL_COLOR_OTHER + CELL_VAL_RIGHT;

		String ROW_NOTES = ROW_START + CELL_BORDERS_HEADER + CELL_COLOR_OTHER + CELL_KEY_RIGHT +
			CELL_BORDERS_HEADER + CELL_COLOR_OTHER + CELL_VAL_RIGHT;

		// Document details
		result.append("{" + CSTYLE_TW4WIN_EXTERNAL + FONT_ARIAL + SIZE_12PT + "\\b This Document:" + "\\b0}" + "\\par");
		result.append(ROW_HEADER);
		result.append("{" + textStyle + "\\b Key" + "\\b0}");
		result.append("\\intbl\\cell" + EOL);
	
		result.append("{" + textStyle + "\\b Value" + "\\b0}");
		result.append("\\intbl\\cell" + EOL);
		result.append("\\row}" + EOL);

		result.append(ROW_KEY_VAL);
		result.append("{" + textStyle + "Source locale}");
		result.append("\\intbl\\cell" + EOL);
		// Locales are shown lower-cased, so "EN-US" appears as "en-us".
		result.append("{" + textStyle + sourceLocale.toLowerCase(java.util.Locale.ROOT) + "}");
		result.append("\\intbl\\cell" + EOL);
		result.append("\\row}" + EOL);

		result.append(ROW_KEY_VAL);
		result.append("{" + textStyle + "Target locale}");
		result.append("\\intbl\\cell" + EOL);
		result.append("{" + textStyle +targetLocale.toLowerCase(java.util.Locale.ROOT) + "}");
		result.append("\\intbl\\cell" + EOL);
		result.append("\\row}" + EOL);
		
		// The review-style row appears only for the exclude-exact table format.
		if (this.config.getReviewFormat() == StdRevAppConfig.DocType.TABLE_EXCLUDE_EXACT) {
			result.append(ROW_OPTION_KEY_VAL);
			result.append("{" + textStyle + "WF-OfrtReviewStyle}");
			result.append("\\intbl\\cell" + EOL);
			result.append("{" + textStyle + this.config.getReviewFormat().getCode() + "}");
			result.append("\\intbl\\cell" + EOL);
			result.append("\\row}" + EOL);
		}
		
		// Absolute-path mode reads the parent path from docPropData, so that map must be set and
		// hold the key; otherwise only the input file's base name is shown. Both values are
		// RTF-encoded by codec.
		if (this.config.isDocumentMergeToAbsolutePath()) {
			result.append(ROW_OPTION_KEY_VAL);
			result.append("{" + textStyle + "WF-OfrtParentPath}");
			result.append("\\intbl\\cell" + EOL);
			result.append("{" + textStyle + codec.encode(this.docPropData.get("WF-OfrtParentPath")) + "}");
			result.append("\\intbl\\cell" + EOL);
			result.append("\\row}" + EOL);
		}
		else {
			result.append(ROW_OPTION_KEY_VAL);
			result.append("{" + textStyle + "WF-OfrtParentFilename}");
			result.append("\\intbl\\cell" + EOL);
			result.append("{" + textStyle + codec.encode(FilenameUtils.getName(inputFileName)) + "}");
			result.append("\\intbl\\cell" + EOL);
			result.append("\\row}" + EOL);
		}
		
		// The notes cell collects one braced group per enabled option; each line ends with \par so
		// the lines stack inside the one cell.
		result.append(ROW_NOTES);
		result.append("{" + textStyle + "Notes}");
		result.append("\\intbl\\cell" + EOL);
		if (config.isDropAllPtags()) {
			result
					.append("{" + textStyle);
			result.append("- All placeholders have been dropped from the file." + "\\par ");
			result.append("}");
		}
		
		if (config.isToReviewProtectDoc()) {
			result.append("{" + textStyle);
			result.append("- Protected document (word 2003 and above)." + "\\par ");
			result.append("    " + "\\i Windows users: Type here to invoke navigation buttons on the right side of your screen. " + "\\i0" + "\\par ");
			result.append("    " + "\\i Mac users: Manually place the cursor in the target text. " + "\\i0" + "\\par ");
			result.append("}");
		}

		if (config.isToReviewTrackChanges()) {
			result.append("{" + textStyle);
			result.append("- Track changes has been turned ON." + "\\par ");
			if(config.isToReviewTrackChangesProtected()){
				result.append("- Tracked changes are PROTECTED." + "\\par");
			}
			result.append("}");
		}
		if (this.config.isToReviewBreakTableOnParaBoundary()) {
			result.append("{" + textStyle);
			result.append("- Table breaks represent paragraph boundaries." + "\\par ");
			result.append("}");
		}
		if (this.config.isExcludeExacts()) {
			result.append("{" + textStyle);
			result.append("- Exact matched segments have been excluded. " + "\\par ");
			result.append("}");
		}
		if (this.config.isUseLeverageLabels()) {
			result.append("{" + textStyle);
			if (this.config.isUseReviewLabel()) {
				result.append("- To find segments that are to be reviewed, search for \":R\" (without quotes) " + "\\par ");
			}
			else if(this.config.getReviewFormat()==StdRevAppConfig.DocType.TABLE_EXCLUDE_EXACT){
				result.append("- To find noMatch or fuzzy segments, search for \":N\", \":F\" (without quotes) " + "\\par ");
			}
			else {
				result.append("- To find noMatch, fuzzy or exact segments, search for \":N\", \":F\" or \":E\" (without quotes) " + "\\par ");
			}
			result.append("}");
		}
		if (config.getGlossaryCallback() != null && config.isToReviewTermHighlight()) {
			// The group opened here is closed in both branches below. Either it explains the
			// highlight conventions and records that the glossary was searched, or it reports that
			// no glossary existed for the locale pair.
			result.append("{" + textStyle);
			if (glossaryIsAvailable) {
				if (config.isToReviewTermOutlinedWithBox()) {
					result.append("- Words outlined in the source text refer to terminology "
							+ " " + "\\par ");
				}
				if (config.isToReviewTermSuggestOnce()) {
					result.append("- Terminology suggestions are included upon the first occurrence only " + "\\par ");
				}
				if (config.isToReviewTermSuggestionAsComment()) {
					result.append("- Terminology colors: " +
							"{\\chshdng0\\chcfpat0\\chcbpat28 Exact}, " +
							" {\\chshdng0\\chcfpat0\\chcbpat37 Exact with NoMatch in target}, " +
							"{\\chshdng0\\chcfpat0\\chcbpat29 Fuzzy}, " +
							" {\\chshdng0\\chcfpat0\\chcbpat38 Fuzzy with NoMatch in target}\\par ");
				}
				if (config.getMessageCollector() != null) {
					config.getMessageCollector().addInfoMessageToActiveMsgGrp("The " + sourceLocale + " / " + targetLocale + " glossary was searched.", null);
				}
				config.log(Level.INFO, "The " + sourceLocale + " / " + targetLocale + " glossary was searched.", null);
				result.append("}");
			}
			else {				
				result.append("- There were no glossaries available for locale pair " + sourceLocale + " / " + targetLocale + " at the time of export. " + "\\par");
				config.log(Level.WARN, "There were no glossaries available for locale pair: " + sourceLocale + " / " + targetLocale + " at the time of export.", null);
				result.append("}");
			}
		}

		result.append("\\intbl\\cell" + EOL);
		result.append("\\row}" + EOL);
		result.append("\\par");
		result.append("{" + CSTYLE_TW4WIN_EXTERNAL + FONT_ARIAL + SIZE_12PT + "\\b Begin Translation / Review:" + "\\b0}");
		// The \par after the page break is left out when tables break on paragraph boundaries,
		// because writeParagraphSeparator then writes its own \par before each paragraph.
		result.append("\\page" +  (!this.config.isToReviewBreakTableOnParaBoundary()? "\\par" : "") + EOL);

		// now write it out.
		rtfWriter.write(result.toString());
	}

	@Override
	public void writeSkeleton(String p_content) throws IOException {
		// Blank skeleton text writes nothing; otherwise it becomes one external-style paragraph.
		// In paragraph-boundary mode a paragraph mark comes first so it sits outside the previous
		// table. p_content is written as is, so the caller must supply RTF-safe text.
		if (StringUtils.isNotBlank(p_content)) {
			rtfWriter.write("{" + (this.config.isToReviewBreakTableOnParaBoundary()? "\\par" : "") + externalStyleStr + p_content + "\\par}");
		}
	}

	@Override
	public void writeParagraphSeparator(String p_paraId, Boolean isFirst, boolean isSub, String p_contextURL) throws IOException {
		// The \par ends the previous table, so each paragraph gets a table of its own.
		if (this.config.isToReviewBreakTableOnParaBoundary()) {
			// write an empty line to the output
			rtfWriter.write("\\par");
		}
		// A header row is written for every paragraph when the one-header option is off and
		// per-paragraph headers are on, or only for the first paragraph when the one-header option
		// is on. For example, with one-header on and isFirst false, no header is written.
		if (this.config.isToReviewInsertOneHeader() == false && this.config.isToReviewInsertParaHeader()
				|| this.config.isToReviewInsertOneHeader() && isFirst) {
			// Example: source locale "EN-US" gives the header text "Source (en-us)".
			String srcHdr = new StringBuffer(ROW_HEADER_SRC).append(" ").append("(").append(sourceLocale.toLowerCase(java.util.Locale.ROOT)).append(")").toString();
			String trgHdr = new StringBuffer(ROW_HEADER_TRG).append(" ").append("(").append(targetLocale.toLowerCase(java.util.Locale.ROOT)).append(")").toString();
			// Passing header true makes writeTableRow use the header layout whatever the null
			// segment's state; the score cell then reads "Score".
			writeTableRow(null, isSub, isSub ? ROW_HEADER_SUBID : ROW_HEADER_ID, srcHdr, p_contextURL, trgHdr, ROW_HEADER_NOTES, "", true, false, false, false);
		}
	}

	@Override
	public void writeSegment(XliffSegment segment, boolean isSub, String segId, String score, PtagString srcAsPtagString, String srcContextUrl, PtagString trgAsPtagString, String existingNotes, boolean modified, boolean locked, boolean secondaryTm, List<SegmentTermHit> segmentTermHits) throws Exception {
		// The protection level applies to the target and notes conversion only; the source is
		// converted with level 0.
		int protectionLevel = this.config.getProtectionLevel().getCode();
		boolean ptagToMacroButton = this.config.isToReviewCvtPtagToMacroButton();
		// tagStyle follows the macro-button option; both fields hold the same string after
		// setTxmlRtfDefaults.
		String tagStyle = ptagToMacroButton ? this.defaultPtagStyle : this.internalStyleStr;

		SegmentTermHighlightResults segmentTermHighlightResults = null;
		
		// Highlighting needs a callback, the option, a glossary for the locale pair and a non-null
		// hit list; otherwise the results stay null and the replacement step returns the content
		// unchanged.
		if(this.config.getGlossaryCallback() != null && this.config.isToReviewTermHighlight() 
				&& glossaryIsAvailable && segmentTermHits != null) {
			
			// validateGlossary turns the hits into source and target highlight lists with
			// positions in the ptag strings. The anchors must go in before ptagSegmentToRtf,
			// because RTF conversion changes those offsets.
			segmentTermHighlightResults = GlossaryUtils.validateGlossary(srcAsPtagString.getPtagString(), trgAsPtagString.getPtagString(), 
					segmentTermHits, this.config.isToReviewTermHighlightFuzzy(),
					this.config.isToReviewTermHighlightIgnoreCase(), this.config.isToReviewTermHighlightSubstringEnable(), this.config.isToReviewTermHighlight());
			
			// Inject interlinear markers into each term source hit, before the ptag to RTF conversion.
			insertInterlinearAnnotationAnchors(srcAsPtagString, segmentTermHighlightResults.getSourceData());
			
			// Target terms get anchors only when target highlighting is on. The replacement step
			// still runs on the target, but without anchors it finds nothing to replace.
			if(this.config.isToReviewTermHighlightTarget()) {
				
				// Inject interlinear markers in target
				insertInterlinearAnnotationAnchors(trgAsPtagString, segmentTermHighlightResults.getTargetData());
				
			}
		}

		// The direction flag is 1 for a right-to-left locale and 0 otherwise; the same pattern is
		// used for target and notes.
		String srcRtfContent = this.rtfUtil.ptagSegmentToRtf(srcAsPtagString.getPtagString(), sourceTextStyleStr, sourceIsRtlLang ? (byte)1 : 0, sourceUnknownTextStyleStr, ptagToMacroButton, tagStyle, 0, segment.getTargetLocale());

		String trgRtfContent = this.rtfUtil.ptagSegmentToRtf(trgAsPtagString.getPtagString(), targetTextStyleStr, targetIsRtlLang ? (byte)1 : 0, targetUnknownTextStyleStr, ptagToMacroButton, tagStyle, protectionLevel, segment.getTargetLocale());

		// author of the notes annotation
		String noteCreationID = ROW_HEADER_NOTES;
		// A blank note becomes the empty string before ptag encoding, so the notes conversion
		// never receives null.
		existingNotes = AbstractTagConverter.ptagEncode(StringUtils.isBlank(existingNotes) ? "" : existingNotes);
		String noteRtfContent = this.rtfUtil.ptagSegmentToRtf(existingNotes, externalStyleStr, targetIsRtlLang ? (byte)1 : 0, externalStyleStr, ptagToMacroButton, tagStyle, protectionLevel, segment.getTargetLocale());
		
		// When the notes column is excluded the note becomes an annotation on the target cell;
		// with protection on, the note text is wrapped in a protstart/protend marker pair.
		if ( protectionLevel > 0 && StringUtils.isNotBlank(existingNotes) && this.config.isToReviewExcludeNotesCol() ) {
			noteRtfContent = "{\\*\\protstart ffff010000000000}" + noteRtfContent + "{\\*\\protend ffff010000000000}";
		}
		
		// Now that the content has been gathered and converted, finish the job of highlighting if the glossary is enabled
		if(this.config.getGlossaryCallback() != null && this.config.isToReviewTermHighlight()) {
			srcRtfContent = replaceTermAnchorsWithRtfTermHighlights(segmentTermHighlightResults, srcRtfContent, true);
			trgRtfContent = replaceTermAnchorsWithRtfTermHighlights(segmentTermHighlightResults, trgRtfContent, false);
		}
		
		// The counters change only after the row is written, so a failed write leaves them
		// unchanged.
		writeTableRow(segment, isSub, segId, srcRtfContent, srcContextUrl, trgRtfContent, noteRtfContent, noteCreationID, false, modified, locked, secondaryTm);

		numSegments++;
		if (modified) {
			numModified++;
		}
	}

	/**
	 * Wraps each term range in U+FFF9 ... U+FFFB, copies the text between ranges unchanged and
	 * stores the result back into the PtagString. Example: "the red car" with one hit at offset 4,
	 * length 3 becomes "the " + U+FFF9 + "red" + U+FFFB + " car". Hits must be sorted by offset
	 * and must not overlap, because gap text is copied only when the next offset lies past the
	 * previous end.
	 */
	protected void insertInterlinearAnnotationAnchors(PtagString ptagStrObj, List<TermHighlightData> termHighlightData) {

		// Nothing to do for an empty hit list or a missing string.
		if ( termHighlightData == null || termHighlightData.size()<=0 || ptagStrObj == null)
			return;
		StringBuffer sb = new StringBuffer(500);
		String ptagString = ptagStrObj.getPtagString();
		// Copies the prefix before the first hit.
		int nextStart = termHighlightData.get(0).getPosition().getOffset();
		if (nextStart > 0) {
			sb.append(StringUtils.mid(ptagString, 0, nextStart));
		}
		// -1 marks that no hit has been handled yet, so no gap is copied before the first one.
		nextStart = -1;
		for (TermHighlightData hit : termHighlightData) {
			String hitText = StringUtils.mid(ptagString, hit.getPosition().getOffset(), hit.getPosition().getLength());

			// fill in any gaps between the splits.
			if (nextStart > -1 && nextStart < hit.getPosition().getOffset()) {
				sb.append(StringUtils.mid(ptagString, nextStart, hit.getPosition().getOffset() - nextStart));
			}
			nextStart = hit.getPosition().getOffset() + hit.getPosition().getLength();

			// For each term range make the interlinear marks that the rtf styles can use to highlight.
			sb.append(INTERLINEAR_ANNOTATION_ANCHOR);
			sb.append(hitText);
			sb.append(INTERLINEAR_ANNOTATION_TERMINATOR);
			
		}
		// Copies what follows the last hit; StringUtils.mid clamps lengths that run past the end.
		TermHighlightData lastHit = termHighlightData.get(termHighlightData.size() - 1);
		int endOfLastRange = lastHit.getPosition().getOffset() + lastHit.getPosition().getLength();
		if (endOfLastRange < ptagString.length()) {
			sb.append(StringUtils.mid(ptagString, endOfLastRange, ptagString.length() - endOfLastRange));
		}

		ptagStrObj.setPtagString(sb.toString());
	}
	
	/**
	 * Each anchored phrase found in the converted RTF is replaced, in order, by a braced group;
	 * the n-th match consumes the n-th highlight entry. The anchor count and order must therefore
	 * equal the list built by insertInterlinearAnnotationAnchors. The box option adds a shadowed
	 * border and a background in the term's color index, and the suggestion option adds an
	 * annotation.
	 */
	protected String replaceTermAnchorsWithRtfTermHighlights(SegmentTermHighlightResults segmentTermHighlightResults, 
			String rtfContent, boolean isSource) {
		
		// Null results or null content return the content unchanged; the size test reads the
		// source list for both sides.
		if ( segmentTermHighlightResults == null ||
				segmentTermHighlightResults.getSourceData().size()<=0 || 
				rtfContent == null)
			return rtfContent;
		
		// The list is picked per side, so source and target anchors are counted against their own
		// lists.
		List<TermHighlightData> termHighlightData = isSource ? 
				segmentTermHighlightResults.getSourceData() : segmentTermHighlightResults.getTargetData(); 
		
		int termCnt = 0;
		StringBuffer sb = new StringBuffer(500);
		Matcher m = re_interlinear_annotation.matcher(rtfContent);
		while (m.find()) {
			// Remove the interlinear marks
			String termPhrase = m.group(0).substring(INTERLINEAR_ANNOTATION_ANCHOR.length(), m.group(0).length() - INTERLINEAR_ANNOTATION_TERMINATOR.length());
			
			
			if (termPhrase != null) {
				TermHighlightData hit = termHighlightData.get(termCnt++);
   				String colorIndex = "0";
   				String style = "";
				// The highlight type picks the color index: 28 exact, 37 exact with no match in
				// target, 29 fuzzy, 38 fuzzy with no match, and 0 for no highlight.
				switch(hit.getType()) {
					case EXACT:
						colorIndex = this.COLORIDX_TERM_EXACT;
						style = this.styleExactTermInSource;
						style="";
						break;
					case EXACT_NO_MATCH:
						colorIndex = this.COLORIDX_TERM_EXACT_NOMATCH;
						style="";
						break;
					case FUZZY:
						colorIndex = this.COLORIDX_TERM_FUZZY;
						style="";
						break;
					case FUZZY_NO_MATCH:
						colorIndex = this.COLORIDX_TERM_FUZZY_NOMATCH;
						style="";
						break;
					case NO_HIGHLIGHT:
						colorIndex = "0";
						style="";
						break;
					default:
						break;
				}
				// quoteReplacement stops appendReplacement from reading RTF backslashes as group
				// references; the brace opened here is closed after the phrase.
				m.appendReplacement(sb, Matcher.quoteReplacement("{"+style + 
						(this.config.isToReviewTermOutlinedWithBox() ? "\\chbrdr\\brdrsh\\brdrw25\\brdrcf"+colorIndex 
								               +"\\chshdng0\\chcfpat0\\chcbpat"+colorIndex+" " : "")));
				if(this.config.isToReviewTermSuggestionAsComment()) {
					if ( !this.config.isToReviewTermOutlinedWithBox()) {
						// Without the box option the phrase is bracketed by atrfstart/atrfend with
						// a fresh annotation index, which insertSuggestions then references.
						sb.append("{\\*\\atrfstart " + (++this.annotationIndex) + "}" + termPhrase + "{\\*\\atrfend " + this.annotationIndex + "}");
					}
					else {
						sb.append(termPhrase);
					}
					// Receives the field's current index, the one just used for the
					// atrfstart/atrfend pair when that pair was written.
					insertSuggestions(sb, hit.getTerms(), termPhrase, this.annotationIndex);
				}
				else {
					sb.append(termPhrase);
				}

				sb.append("}");
			}
		}
		// Appends whatever follows the last anchor.
		m.appendTail(sb);
		return sb.toString();
	}


	/**
	 * Splices highlight groups into RTF text at the wrapper ranges with the same gap-copy logic as
	 * insertInterlinearAnnotationAnchors: ranges must be ascending, must not overlap and are
	 * offsets into srcRtfContent itself. A hit with any exact suggestion gets the exact style and
	 * border color 28; otherwise it gets the fuzzy style and 29.
	 */
	protected String injectGlossaryHighlights(List<SegmentTermHitWrapper> nonOverlappingHits, String srcRtfContent) {
		if (nonOverlappingHits == null || nonOverlappingHits.size() <= 0 || srcRtfContent == null)
			return srcRtfContent;

		StringBuffer sb = new StringBuffer(500);

		// insert the initial portion
		if (nonOverlappingHits.get(0).getStart() > 0) {
			sb.append(StringUtils.mid(srcRtfContent, 0, nonOverlappingHits.get(0).getStart()));
		}
		int nextStart = -1;
		for (SegmentTermHitWrapper hit : nonOverlappingHits) {
			String hitText = StringUtils.mid(srcRtfContent, hit.getStart(), hit.getLength());

			// fill in any gaps between the splits.
			if (nextStart > -1 && nextStart < hit.getStart()) {
				sb.append(StringUtils.mid(srcRtfContent, nextStart, hit.getStart() - nextStart));
			}
			nextStart = hit.getStart() + hit.getLength();

			sb.append("{" + (hit.hasAtLeastOneExactSuggestion() ? this.styleExactTermInSource : this.styleFuzzyTermInSource) +
					(this.config.isToReviewTermOutlinedWithBox() ? "\\chbrdr\\brdrsh\\brdrw25\\brdrcf"+(hit.hasAtLeastOneExactSuggestion() ? COLORIDX_TERM_EXACT + " " : COLORIDX_TERM_FUZZY + " ") : ""));
			if (this.config.isToReviewTermSuggestionAsComment()) {
				if ( !this.config.isToReviewTermOutlinedWithBox()) {
					// As in replaceTermAnchorsWithRtfTermHighlights, only the unboxed form
					// brackets the text with a numbered annotation range.
					sb.append("{\\*\\atrfstart " + (++this.annotationIndex) + "}" + hitText + "{\\*\\atrfend " + this.annotationIndex + "}");
					
				}
				else {
					sb.append(hitText);
				}
				insertSuggestions(sb, hit.getSuggestions(), hitText, this.annotationIndex);
			}
			else {
				sb.append(hitText);
			}

			sb.append("}");

		}
		SegmentTermHitWrapper lastHit = nonOverlappingHits.get(nonOverlappingHits.size() - 1);
		int endOfLastRange = lastHit.getStart() + lastHit.getLength();
		if (endOfLastRange < srcRtfContent.length()) {
			sb.append(StringUtils.mid(srcRtfContent, endOfLastRange, srcRtfContent.length() - endOfLastRange));
		}
		return sb.toString();
	}

	protected void insertSuggestions(StringBuffer sbResult,
			Term[] termSuggestions, String term, int annotationIndex) {
		// With the suggest-once option, a term already in termsMarked (compared lower-cased) gets
		// no second comment.
		if ( this.config.isToReviewTermSuggestOnce() && this.termsMarked.contains(term.toLowerCase()) ) {
			return;
		}

		// Each glossary term becomes three bold-labelled lines (source, target, glossary name),
		// with a dashed separator line between suggestions but not before the first. The block is
		// appended as an "OFRT:Glo" annotation tied to annotationIndex.
		StringBuffer sbSuggestions = new StringBuffer();
		String separator = null;
		for (Term termSuggestion : termSuggestions) {
			String style = "";
			// Terms are converted with empty styles and protection level 0, so the comment text
			// takes the annotation's own formatting.
			String sourceRtf = this.rtfUtil.ptagSegmentToRtf(termSuggestion.getSource(), style, targetIsRtlLang ? (byte)1 : 0, style, false, this.defaultPtagStyle, 0, termSuggestion.getTargetLocale());
			String targetRtf = this.rtfUtil.ptagSegmentToRtf(termSuggestion.getTarget(), style, targetIsRtlLang ? (byte)1 : 0, style, false, this.defaultPtagStyle, 0, termSuggestion.getTargetLocale());
			// Only the base name of the glossary path is shown, so "dir/legal.tbx" gives "legal".
			String glossaryName = this.rtfUtil.ptagSegmentToRtf(FilenameUtils.getBaseName(termSuggestion.getGlossaryName()), style, targetIsRtlLang ? (byte)1 : 0, style, false, this.defaultPtagStyle, 0, termSuggestion.getTargetLocale());
			if ( separator == null ) {
				separator = "-----------------------------------";
			}
			else {
				sbSuggestions.append(separator+"\\line ");
			}
			sbSuggestions.append( "{\\b Source: \\b0}" + sourceRtf + "\\line ");
			sbSuggestions.append( "{\\b Target: \\b0}" + targetRtf  + "\\line ");
			sbSuggestions.append( "{\\b Glossary: \\b0}" + glossaryName  + "\\line ");
		}		
		sbResult.append(makeSegmentIssueAnnotation("OFRT:Glo", sbSuggestions.toString(), "Glossary", annotationIndex));
		// Recorded after every insertion, whether or not suggest-once is active.
		this.termsMarked.add(term.toLowerCase());
	}

	@Override
	public void writeTableRow(XliffSegment segment, boolean isSub, String segId, String srcContent, String srcContextUrl, String trgContent, String noteContent, String noteCreationID, boolean header, boolean modified, boolean locked, boolean secondaryTm) throws IOException {
		// Builds one five-cell row (ID, source, target, score, notes) as a self-contained group,
		// with the layout chosen from the segment's target state qualifier. The leveraged flag
		// matters only for no-match rows: a leveraged segment with no match gets color 7, any
		// other gets white.
		boolean leveraged = segment == null ? false : segment.getEditStatus() == XliffSegmentEditStatus.LEVERAGED;
		StringBuffer result = new StringBuffer();

		// Cell boundaries in twips with the notes column are 720 (1050 for sub rows), 5060, 9678,
		// 10790 and 13530; without it, source, target and score widen to 5600, 12000 and 13300.
		// Only the score cell's background changes with the match type.
		String ROW_START = "{\\trowd\\trgaph144" + EOL;
		String CELL_BORDERS_HEADER = "\\clbrdrt\\brdrnone\\clbrdrl\\brdrnone\\clbrdrb\\brdrnone\\clbrdrr\\brdrnone" + EOL;
		String CELL_BORDERS_ID = "\\clbrdrt\\brdrnone\\clbrdrl\\brdrnone\\clbrdrb\\brdrnone\\clbrdrr\\brdrnone" + EOL;
		String CELL_BORDERS_SRC = "\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs" + EOL;
		String CELL_BORDERS_TRG = "\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs" + EOL;
		String CELL_BORDERS_SCORE = "\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs" + EOL;
		String CELL_BORDERS_NOTES = "\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs" + EOL;

		String CELL_COLOR_HEADER_NORMAL = "\\clcbpat" + COLORIDX_ORT_TABLE_HEADER_BG + EOL;
		String CELL_COLOR_HEADER_SUB = "\\clcbpat" + COLORIDX_ORT_TABLE_SUB_HEADER_BG + EOL;
		String CELL_COLOR_LOCKED = "\\clcbpat" + COLORIDX_ORT_CELL_LOCKED + EOL;
		String CELL_COLOR_MODIFIED = "\\clcbpat" + COLORIDX_ORT_CELL_SEG_MODIFIED + EOL;
		String CELL_COLOR_FUZZY = "\\clcbpat" + COLORIDX_ORT_CELL_FUZZY + EOL;
		String CELL_COLOR_IN_CONTEXT_EXACT = "\\clcbpat" + COLORIDX_ORT_CELL_IN_CONTEXT_EXACT + EOL;
		String CELL_COLOR_EXACT = "\\clcbpat" + COLORIDX_ORT_CELL_EXACT_MATCH + EOL;
		String CELL_COLOR_NOMATCH = "\\clcbpat" + COLORIDX_ORT_CELL_NOMATCH + EOL;
		String CELL_COLOR_MACHINE_TRANS = "\\clcbpat" + COLORIDX_ORT_CELL_MACHINE_TRANS + EOL;
		String CELL_COLOR_ALIGNED = "\\clcbpat" + COLORIDX_CELL_ALIGNED + EOL;
		String CELL_COLOR_CLIENT_PROVIDED_SCORE0 = "\\clcbpat" + COLORIDX_CELL_CLIENT_PROVIDED_SCORE0 + EOL;
		String CELL_COLOR_CLIENT_PROVIDED_SCORE75 = "\\clcbpat" + COLORIDX_CELL_CLIENT_PROVIDED_SCORE75 + EOL;
		String CELL_COLOR_CLIENT_PROVIDED_SCORE100 = "\\clcbpat" + COLORIDX_CELL_CLIENT_PROVIDED_SCORE100 + EOL;
		String CELL_COLOR_NORMAL = "\\clcbpat" + COLORIDX_ORT_CELL_NORMAL + EOL;
		// The notes cell takes the locked color for locked rows, so every cell except the ID cell
		// shows the lock.
		String CELL_COLOR_NOTES = locked ? CELL_COLOR_LOCKED : "\\clcbpat" + COLORIDX_ORT_CELL_NOTES + EOL;

		String CELL_ID_RIGHT = isSub ? "\\cellx1050" : "\\cellx720" + EOL;
		String CELL_SRC_RIGHT = (this.config.isToReviewExcludeNotesCol() ? "\\cellx5600" : "\\cellx5060") + EOL;
		String CELL_TRG_RIGHT = (this.config.isToReviewExcludeNotesCol() ? "\\cellx12000" : "\\cellx9678") + EOL;
		String CELL_SCORE_RIGHT = (this.config.isToReviewExcludeNotesCol() ? "\\cellx13300" : "\\cellx10790") + EOL;
		String CELL_NOTE_RIGHT = (this.config.isToReviewExcludeNotesCol() ? "" : "\\cellx13530") + EOL;

		String CELL_COLOR = (locked ? CELL_COLOR_LOCKED : CELL_COLOR_NORMAL);
		// The ID cell and header rows use the sub-header yellow for sub-flows and the header blue
		// otherwise.
		String CELL_COLOR_HEADER = isSub ? CELL_COLOR_HEADER_SUB : CELL_COLOR_HEADER_NORMAL;

		String ROW_HEADER = ROW_START + CELL_BORDERS_HEADER + CELL_COLOR_HEADER + CELL_ID_RIGHT + 
			  CELL_BORDERS_HEADER + CELL_COLOR_HEADER + CELL_SRC_RIGHT + 
			  CELL_BORDERS_HEADER + CELL_COLOR_HEADER + CELL_TRG_RIGHT + 
			  CELL_BORDERS_HEADER + CELL_COLOR_HEADER + CELL_SCORE_RIGHT + 
			  CELL_BORDERS_HEADER + CELL_COLOR_HEADER + CELL_NOTE_RIGHT;

		// Score-cell priority in every layout is locked first, then modified, then the match
		// color; a modified fuzzy segment gets color 22 and a locked one gets 33.
		String ROW_FUZZY = ROW_START + 
			CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + 
            CELL_BORDERS_SRC + CELL_COLOR + CELL_SRC_RIGHT + 
            CELL_BORDERS_TRG + CELL_COLOR  + CELL_TRG_RIGHT + 
            CELL_BORDERS_SCORE + (locked  ? CELL_COLOR : (modified ? CELL_COLOR_MODIFIED : CELL_COLOR_FUZZY )) + CELL_SCORE_RIGHT + 
            CELL_BORDERS_NOTES + CELL_COLOR_NOTES  + CELL_NOTE_RIGHT;

		String ROW_IN_CONTEXT_EXACT = ROW_START + 
			CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + 
            CELL_BORDERS_SRC + CELL_COLOR   + CELL_SRC_RIGHT + 
            CELL_BORDERS_TRG + CELL_COLOR  + CELL_TRG_RIGHT + 
            CELL_BORDERS_SCORE + (locked  ? CELL_COLOR : (modified ? CELL_COLOR_MODIFIED : CELL_COLOR_IN_CONTEXT_EXACT )) + CELL_SCORE_RIGHT + 
            CELL_BORDERS_NOTES + CELL_COLOR_NOTES  + CELL_NOTE_RIGHT;

		String ROW_EXACT = ROW_START + 
			CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + 
            CELL_BORDERS_SRC + CELL_COLOR   + CELL_SRC_RIGHT + 
            CELL_BORDERS_TRG + CELL_COLOR   + CELL_TRG_RIGHT + 
            CELL_BORDERS_SCORE + (locked  ? CELL_COLOR : (modified ? CELL_COLOR_MODIFIED : CELL_COLOR_EXACT )) + CELL_SCORE_RIGHT + 
            CELL_BORDERS_NOTES + CELL_COLOR_NOTES  + CELL_NOTE_RIGHT;

		String ROW_NOMATCH = ROW_START + 
				CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + 
	            CELL_BORDERS_SRC + CELL_COLOR   + CELL_SRC_RIGHT + 
	            CELL_BORDERS_TRG + CELL_COLOR   + CELL_TRG_RIGHT + 
	            CELL_BORDERS_SCORE + (locked  ? CELL_COLOR : (modified ? CELL_COLOR_MODIFIED : (leveraged ? CELL_COLOR_NOMATCH :  CELL_COLOR_NORMAL))) + CELL_SCORE_RIGHT + 
	            CELL_BORDERS_NOTES + CELL_COLOR_NOTES  + CELL_NOTE_RIGHT;

		boolean hideMtIndicators = config.isToReviewHideMtIndicators();
		
		// For machine translation the match color shows only when the segment is unmodified and MT
		// indicators are not hidden; hiding them makes the cell look modified (22).
		String ROW_MACHINE_TRANS = ROW_START + 
			CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + 
            CELL_BORDERS_SRC + CELL_COLOR   + CELL_SRC_RIGHT + 
            CELL_BORDERS_TRG + CELL_COLOR   + CELL_TRG_RIGHT + 
            CELL_BORDERS_SCORE + (locked  ? CELL_COLOR : (!modified && !hideMtIndicators) ? CELL_COLOR_MACHINE_TRANS : CELL_COLOR_MODIFIED) + CELL_SCORE_RIGHT + 
            CELL_BORDERS_NOTES + CELL_COLOR_NOTES  + CELL_NOTE_RIGHT;

		String ROW_ALIGNED = ROW_START + 
			CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + 
            CELL_BORDERS_SRC + CELL_COLOR   + CELL_SRC_RIGHT + 
            CELL_BORDERS_TRG + CELL_COLOR   + CELL_TRG_RIGHT + 
            CELL_BORDERS_SCORE + (locked  ? CELL_COLOR : (modified ? CELL_COLOR_MODIFIED : CELL_COLOR_ALIGNED )) + CELL_SCORE_RIGHT + 
            CELL_BORDERS_NOTES + CELL_COLOR_NOTES  + CELL_NOTE_RIGHT;

		String ROW_CLIENT_PROVIDED_SCORE0 = ROW_START + 
			CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + 
            CELL_BORDERS_SRC + CELL_COLOR   + CELL_SRC_RIGHT + 
            CELL_BORDERS_TRG + CELL_COLOR   + CELL_TRG_RIGHT + 
            CELL_BORDERS_SCORE + (locked  ? CELL_COLOR : (modified ? CELL_COLOR_MODIFIED : CELL_COLOR_CLIENT_PROVIDED_SCORE0)) + CELL_SCORE_RIGHT + 
            CELL_BORDERS_NOTES + CELL_COLOR_NOTES  + CELL_NOTE_RIGHT;

		String ROW_CLIENT_PROVIDED_SCORE75 = ROW_START + 
			CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + 
            CELL_BORDERS_SRC + CELL_COLOR   + CELL_SRC_RIGHT + 
            CELL_BORDERS_TRG + CELL_COLOR   + CELL_TRG_RIGHT + 
            CELL_BORDERS_SCORE + (locked  ? CELL_COLOR : (modified ? CELL_COLOR_MODIFIED : CELL_COLOR_CLIENT_PROVIDED_SCORE75)) + CELL_SCORE_RIGHT + 
            CELL_BORDERS_NOTES + CELL_COLOR_NOTES  + CELL_NOTE_RIGHT;

		String ROW_CLIENT_PROVIDED_SCORE100 = ROW_START + 
			CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + 
            CELL_BORDERS_SRC + CELL_COLOR   + CELL_SRC_RIGHT + 
            CELL_BORDERS_TRG + CELL_COLOR   + CELL_TRG_RIGHT + 
            CELL_BORDERS_SCORE + (locked  ? CELL_COLOR : (modified ? CELL_COLOR_MODIFIED : CELL_COLOR_CLIENT_PROVIDED_SCORE100)) + CELL_SCORE_RIGHT + 
            CELL_BORDERS_NOTES + CELL_COLOR_NOTES  + CELL_NOTE_RIGHT;

		String ROW = null;
        // Segments without a target or a state qualifier, including header calls with a null
        // segment, fall back to the no-match layout.
        if (segment == null || segment.getTarget() == null || segment.getTarget().getStateQualifier() == null) {
            ROW = ROW_NOMATCH;
        }
        else {
			switch (segment.getTarget().getStateQualifier()) {
				case ALIGNED: {
					ROW = ROW_ALIGNED;
					break;
				}
				case CLIENT_PROVIDED: {
					// Client-provided scores choose a band: 0 or less uses 40, 1 to 75 uses 41,
					// and 76 to 100 uses 42; so 60 gives 41 and 90 gives 42.
					int scoreBackgroundSelector = segment.getTarget().getScore().getValue();
					if (scoreBackgroundSelector <= 0) {
						ROW = ROW_CLIENT_PROVIDED_SCORE0;
					}
					if (scoreBackgroundSelector > 0 && scoreBackgroundSelector <= 75) {
						ROW = ROW_CLIENT_PROVIDED_SCORE75;
					}
					if (scoreBackgroundSelector > 75 && scoreBackgroundSelector <= 100)  {
						ROW = ROW_CLIENT_PROVIDED_SCORE100;
					}
					break;
				}
				case EXACT_MATCH: {
					ROW = ROW_EXACT;
					break;
				}
				case FUZZY_MATCH: {
					ROW = ROW_FUZZY;
					break;
				}
				case GOLDEN_MATCH:
				case IN_CONTEXT_MATCH:{
					ROW = ROW_IN_CONTEXT_EXACT;
					break;
				}
				case MT_SUGGESTION: // purposely the same type of row as LEVERAGED_MT
				case LEVERAGED_MT: {
					ROW = ROW_MACHINE_TRANS;
					break;
				}
				case NO_MATCH: {
					ROW = ROW_NOMATCH;
					break;
				}
				default: {
					ROW = ROW_NOMATCH;
					break;
				}
			}
		}
		// Header rows use their own layout and bold header-colored text, whatever the segment.
		result.append(header ? ROW_HEADER : ROW);
		result.append(header ? "\\b " : "");
		result.append(header ? COLOR_ORT_TABLE_HEADER_FGN : ""); // header text color

		//segid cell
		result.append("{"+ CSTYLE_TW4WIN_EXTERNAL + " " + segId +"}");
		result.append("\\intbl\\cell"+EOL);

		//Src text cell
		result.append(sourceIsRtlLang ? "\\rtlpar " : "\\ltrpar ");

		// Fixed at 2, so a context link is added only to header rows, after the source header
		// text; case 1 would instead link each source cell.
		int contextUrlStyle = 2;// 1=link on the source text, 2=separate link in the header, else no source cell content
		switch (contextUrlStyle) {
			case 1: {
				if (StringUtils.isNotBlank(srcContextUrl)
						&& config.isToReviewInsertContextUrl()) {
					String rtfLink = rtfUtil.makeRTF_msWordHyperLink(srcContextUrl, "p_anchorName", "This is a context link to the source document.", srcContent, CSTYLE_TW4WIN_EXTERNAL, COLOR_TERM_TRADOS);
					result.append("{" + rtfLink + "}");
				} else {
					result.append("{" + (header ? CSTYLE_TW4WIN_EXTERNAL + " " : "") + srcContent + "}");
				}
				break;}
			case 2: {
				String rtfLink = "";
				if (header && StringUtils.isNotBlank(srcContextUrl) && config.isToReviewInsertContextUrl()) {
					rtfLink = rtfUtil.makeRTF_msWordHyperLink(srcContextUrl, "p_anchorName", "This is a context link to the source document.", "Context link", CSTYLE_TW4WIN_EXTERNAL, COLOR_TERM_TRADOS);
					srcContent = srcContent + "  "+rtfLink;
				}
				result.append("{" + (header ? CSTYLE_TW4WIN_EXTERNAL + " " : "") + srcContent);
				result.append("}");
				break;}
			default: {
				break;
			}
		}
		result.append("\\intbl\\cell"+EOL);

		//Trg text cell
		result.append(targetIsRtlLang ? "\\rtlpar " : "\\ltrpar ");
		// Only header text gets an extra style group; segment content already carries its styles
		// from ptagSegmentToRtf.
		result.append((header ? "{"+CSTYLE_TW4WIN_EXTERNAL + " " : "") + trgContent + (header ? "}" : ""));

		// With no notes column, a non-blank note becomes an "OFRT:Msg" annotation on the target
		// cell, with "Notes" in its From line.
		if (!header && this.config.isToReviewExcludeNotesCol() && StringUtils.isNotBlank(noteContent)) {
			result.append("{" + CSTYLE_TW4WIN_EXTERNAL + " "
					+ makeSegmentIssueAnnotation("OFRT:Msg", noteContent, noteCreationID)+"}");
		}

		// Score cell
		result.append("\\intbl\\cell"+EOL);
		// The score text comes from XliffUtils, which receives the hide-MT flag, and is centered
		// with \qc; the group opened here closes after \cell.
		String score = header ? "Score" :
			XliffUtils.getXliffScoreAsDecoratedString(segment,hideMtIndicators);
		result.append((header ? "{"+CSTYLE_TW4WIN_EXTERNAL + " " :"{\\qc ") + score);

		result.append("\\intbl\\cell}" + EOL);

		// notes column, if included.
		if (!this.config.isToReviewExcludeNotesCol()) {
			// Editable rows get a "<new>" ... "</new>" placeholder after any existing notes;
			// locked rows and header rows do not.
			if (!header && !locked) {
				noteContent = noteContent + "{ " + externalStyleStr + "<new> }  Add new note here.  { " + externalStyleStr + "</new> }";
			}
			// The notes cell's direction follows the source locale.
			result.append(sourceIsRtlLang ? "\\rtlpar " : "\\ltrpar ");
			result.append("{" + CSTYLE_TW4WIN_EXTERNAL + " " + noteContent + "}");
			result.append("\\intbl\\cell" + EOL);
		}
		result.append("\\row}" + EOL);

		// write the assembled info to the RTF output stream
		rtfWriter.write(result.toString());
	}

	private Document insertUserDefinedInstructionsDoc(String rtfFile) {

		// Reloads the finished RTF with Aspose.Words and, when instructions are enabled and a path
		// is configured, inserts that document after the paragraph holding the "instructions"
		// bookmark start. Returns null only when the RTF cannot be loaded; any later failure
		// returns the document without instructions.
		Document mainDoc = null;
		Document subDoc = null;

		String userInstructions = config.getToReviewUserInstructionsPath();
		try (FileInputStream fis = new FileInputStream(new File(rtfFile))) {
			mainDoc = new Document(fis);
		}
		catch (Exception ex) {
			config.log(Level.WARN, "Cannot load the initial offline file prior to instruction insertion:" + '\n' + rtfFile, ex);
			config.speak("Cannot load the initial offline file prior to instruction insertion: " + rtfFile + '\n' + ExceptionUtils.getStackTrace(ex));
			return null;
		}

		if (this.config.isWriteOfflineHeader() && this.config.isToReviewIncludeInstructions() && !StringUtils.isBlank(userInstructions)) {

			try (FileInputStream fis = new FileInputStream(new File(userInstructions))) {
				subDoc = new Document(fis);
			} catch (Exception ex) {
				config.log(Level.WARN, "Cannot load the instructions file: " + OfrtUtils.shortPath(userInstructions, config.getMaxPath()), ex);
				config.speak("Cannot load the instructions file: " + userInstructions + '\n' + ExceptionUtils.getStackTrace(ex));
				return mainDoc;
			}

			// The bookmark comes from writeInstructions; if it is missing, the document is
			// returned as loaded.
			Bookmark bookmark = mainDoc.getRange().getBookmarks().get("instructions");
			if (bookmark == null) {
				config.log(Level.WARN, "Cannot find the instructions bookmark in file:\n "+ OfrtUtils.shortPath(rtfFile, config.getMaxPath()), null);
				config.speak("Cannot find the instructions bookmark in " + rtfFile);
				return mainDoc;
			}
			try {
				 // The bookmark start's parent is the paragraph that contains it; insertDocument
				 // rejects anything that is not a paragraph or a table.
				 insertDocument(bookmark.getBookmarkStart().getParentNode(), subDoc);
			}
			catch (Exception ex){
				config.log(Level.WARN, "Instruction insertion failed during the merge step.",ex);
				config.speak("Instruction insertion failed during the merge step. " +'\n'+ ExceptionUtils.getStackTrace(ex));
				// Reload the original document without the instructions.
				try (FileInputStream fis = new FileInputStream(new File(rtfFile))) {
					// The merge may have changed mainDoc partway through, so the file is reloaded;
					// if that reload fails, the earlier object is returned as is.
					mainDoc = new Document(fis);
				}
				catch (Exception ex2) {
					config.log(Level.WARN, "Cannot load the initial offline file prior to instruction insertion:" + '\n' + rtfFile, ex2);
					config.speak("Cannot load the initial offline file prior to instruction insertion: " + rtfFile + '\n' + ExceptionUtils.getStackTrace(ex2));
				}
			}
		}
		return mainDoc;
	}

	private boolean SaveAs(Document document, String singleFileSaveAsDestination) {
		// Without an extension save as DOC, else let aspose choose the format from the extension.

		if (StringUtils.isBlank(FilenameUtils.getExtension(singleFileSaveAsDestination))) {
			try {
				document.save(singleFileSaveAsDestination, com.aspose.words.SaveFormat.DOC);
			}
			catch (Throwable th) {
				config.log(Level.ERROR, "Cannot SaveAs the final document output.", th);
				hasError = true;
			}
		}
		else {
			try {
				document.save(singleFileSaveAsDestination);
			}
			catch (Exception ex) {
				// Fall back to the DOC format.
				try {
					document.save(singleFileSaveAsDestination, com.aspose.words.SaveFormat.DOC);
				}
				catch (Throwable th) {
					// Logs the first exception, the one from the extension-driven save.
					config.log(Level.ERROR, "Cannot SaveAs the final document output.", ex);
					hasError = true;
				}
			}
		}
		return hasError;
	}

	/**
	 * Inserts content of the external document after the specified node.
	 * Section breaks and section formatting of the inserted document are ignored.
	 *
	 * @param insertAfterNode Node in the destination document after which the content
	 * should be inserted. This node should be a block level node (paragraph or table).
	 * @param srcDoc The document to insert.
	 */
	public static void insertDocument(Node insertAfterNode, Document srcDoc) throws Exception {
		// Make sure that the node is either a paragraph or table.
		if ((insertAfterNode.getNodeType() != com.aspose.words.NodeType.PARAGRAPH) & (insertAfterNode.getNodeType() != com.aspose.words.NodeType.TABLE))
			throw new IllegalArgumentException("The destination node should be either a paragraph or table.");

		// We will be inserting into the parent of the destination paragraph.
		CompositeNode dstStory = insertAfterNode.getParentNode();

		// This object will be translating styles and lists during the import.
		NodeImporter importer = new NodeImporter(srcDoc, insertAfterNode.getDocument(), com.aspose.words.ImportFormatMode.KEEP_SOURCE_FORMATTING);

		// Loop through all sections in the source document.
		for (Section srcSection : srcDoc.getSections() ) {
			// Loop through all block level nodes (paragraphs and tables) in the body of the section.
			for (Node srcNode: srcSection.getBody()) {
				// Let's skip the node if it is a last empty paragraph in a section.
				if (srcNode.getNodeType() == com.aspose.words.NodeType.PARAGRAPH) {
					// The final empty paragraph of each section is skipped so the merge adds no
					// blank line per section.
					Paragraph para = (Paragraph)srcNode;
					if (para.isEndOfSection() && !para.hasChildNodes())
						continue;
				}
				// importNode translates styles and lists into the destination document, and each
				// imported node becomes the new anchor so the source order is kept.
				Node newNode = importer.importNode(srcNode, true);
				dstStory.insertAfter(newNode, insertAfterNode);
				insertAfterNode = newNode;
			}
		}
	}

	@Override
	public boolean insertUserInstructionsAndSaveAs() throws Exception
	{
		// Converts the initial RTF into the configured output format with the instructions merged
		// in; returns true on failure and counts it in numErrors. When config gives a reason the
		// conversion is not allowed for this target direction, it logs the reason and leaves the
		// RTF as the output without counting an error.
		boolean hasErr = false;
		String dest = null;
		Document document = null;
		// Must enable user info about the inconsistency
		String reason = config.isToReviewRtf2DocNotAllowed(this.targetIsRtlLang);
		if (reason == null) {

			try {
				document = this.insertUserDefinedInstructionsDoc(this.initialRTFOutputFilename);
				String destExtension = this.config.getToReviewOutputExtension();
				dest = FilenameUtils.removeExtension(this.initialRTFOutputFilename).concat("." + destExtension);
				// SaveAs returns false on success; only then does getOutputName switch to the new
				// path.
				if (document != null && !this.SaveAs(document, dest)) {
					this.outputFilename = dest;
				}
			    else {
			    	hasErr = true;
			    }
		    }
		    finally {
				// The initial RTF is deleted once a document was loaded and saved and the destination
				// name differs from it, ignoring case. So "a.xlf.rtf" to "a.xlf.doc" deletes it, while
				// an "rtf" extension gives the same name and keeps it.
				if (document != null && !hasErr && (!dest.equalsIgnoreCase(this.initialRTFOutputFilename))) {
					try {
						FileUtils.forceDelete(new File(this.initialRTFOutputFilename));
					} catch (Exception ex) {
						this.config.log(Level.WARN, "Cannot remove the initial rtf after conversion to Doc", ex);
					}
				}
		    }
        }
        else {
            config.log(Level.WARN, reason, null);
            config.speak(reason);
        }
		if (hasErr) {
			this.numErrors++;
		}
		return hasErr;
	}

	/**
	 * Gets the appropriate default font for the given language.
	 * @param fontLangProp The font preference for the given language
	 * @return the configured value, or an empty string
	 */
	public String getDefaultFont(String fontLangProp) {
		// Returns "" for a missing key, which getFont and getFontSize treat as a signal to try the
		// next fallback; font-size keys are looked up here too.
		return rtfConfig.getString(fontLangProp, "");
	}

	protected String makeSegmentIssueAnnotation(String ofrtMessageCategory, String comment, String noteCreationID) {
		// An index of -1 leaves out the atnref, so the annotation attaches at its own position
		// rather than to a bracketed range.
		return this.makeSegmentIssueAnnotation(ofrtMessageCategory, comment, noteCreationID, -1);
	}

	protected String makeSegmentIssueAnnotation(String ofrtMessageCategory, String comment, String commentFrom, int annotationIndex) {

		StringBuffer sb = new StringBuffer();

		// The category is used as both annotation ID and author, for example "OFRT:Glo";
		// commentFrom appears only in the bold "From:" line.
		sb.append(makeRTF_annotationIdandAuthor(ofrtMessageCategory, ofrtMessageCategory));
		sb.append("{");
		sb.append("\\*\\annotation");
		// A positive index links the annotation to the atrfstart/atrfend range with the same
		// number.
		if (annotationIndex > 0) {
			sb.append("{\\*\\atnref " + annotationIndex + "}");
		}

		// The annotation text is reset with \pard\plain and styled as style 10, Arial 10 pt,
		// followed by the annotation reference mark.
		sb.append("\\pard\\plain ");
		sb.append(PSTYLE_ANNOTATION_TXT);
		sb.append(FONT_ARIAL);
		sb.append(SIZE_10PT);
		sb.append(" {");
		sb.append(CSTYLE_ANNOTATION_REF);
		sb.append("\\chatn }");
		sb.append("\\par ");
		sb.append("\\b From: " + commentFrom + "\\b0" + "\\par " + comment);

		sb.append(" ");// must be since the "}" just after comment will kill off rtl characters.
		sb.append("}");

		return sb.toString();
	}

	protected String makeRTF_annotationIdandAuthor(String p_atnId, String p_atnAuthor) {
		StringBuffer sb = new StringBuffer();
		// Either argument being null yields an empty string. The author is RTF-encoded; the ID is
		// written raw.
		if ((p_atnId != null) && (p_atnAuthor != null)) {
			sb.append("{\\*\\atnid " + p_atnId + "}");
			sb.append("{\\*\\atnauthor " + codec.encode(p_atnAuthor) + "}");
			sb.append("\\chatn");
		}

		return sb.toString();
	}

	public String getPtagRtfStyleStr() {
        // Tag style matching the one writeSegment chooses, exposed to other writers; with the
        // fields set by setTxmlRtfDefaults both branches give the same text.
        return config.isToReviewCvtPtagToMacroButton() ? this.defaultPtagStyle : this.internalStyleStr;
    }
    
	public String getSourceRtfStyleStr() {
        return this.sourceTextStyleStr;
    }
    
	public String getTargetRtfStyleStr() {
        return this.targetTextStyleStr;
    }
    
	public String getSourceUnknownTextStyleStr() {
        return this.sourceUnknownTextStyleStr;
    }
    
	public String getTargetUnknownTextStyleStr() {
        return this.targetUnknownTextStyleStr;
    }
    
}
