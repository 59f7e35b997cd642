package org.brarimex.bilingualreview;

import com.aspose.words.Cell;
import com.aspose.words.CustomDocumentProperties;
import com.aspose.words.DocumentProperty;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.txml.ElementNames;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;

public class AbstractConverter {

	static Log log = LogFactory.getLog(AbstractConverter.class);
	public final static String VERSION = Version.getVersion();
	public final static String APP_TITLE = "Bilingual Review";						// The most generic name for the app.
	public final static String TOOL_NAME = "GLBR";									// The most generic short name for the app.
	public final static String APP_INITIALS = "OFRT";								// The initials.
	public final static String ANNOTATION_ID_GENERAL_MSG = APP_INITIALS + ":Msg";
	public final static String ANNOTATION_ID_GLOSSARY = APP_INITIALS + ":Glo";
	public final static String APP_TEMP_DIR = "~" + APP_INITIALS;
	public final static String CUST_DOC_PROP_OFRT_VER = "TDC-OfRT-Version";
	public final static String CUST_DOC_PROP_SEGID_TYPE = "TDC-SegIdType";
	public static final String CUST_DOC_PROP_ORG_FILENAME = "TDC-OrigTxmlFilename";
	public static final String CUST_DOC_PROP_ORG_PATH = "TDC-OrigTxmlPath";
	public static final String WF_CUST_DOC_PROP_IS_ORG_PATH_VISIBLE = "WF-OfrtIsVisibleParentPath";
	public static final String CUST_DOC_PROP_REVIEW_STYLE = "TDC-ReviewStyle";
	public static final String CUST_DOC_PROP_EXCLUDE_NOTES = "TDC-ExcludeNotesCol";
	public static final String CUST_DOC_PROP_TEST_MODE = "TDC-TestMode";
	public static final String CUST_DOC_PROP_IS_TDC_MASTERDOC = "TDC-Ofrt-isMasterDoc";

	public static final String WF_CUST_DOC_PROP_OFRT_VER = "WF-OfrtVer";
	public static final String WF_CUST_DOC_PROP_SEGID_TYPE = "WF-OfrtSegIdType";
	public static final String WF_CUST_DOC_PROP_ORG_FILENAME = "WF-OfrtParentFilename";
	public static final String WF_CUST_DOC_PROP_ORG_PATH = "WF-OfrtParentPath";
	public static final String WF_CUST_DOC_PROP_REVIEW_STYLE = "WF-OfrtReviewStyle";
	public static final String WF_CUST_DOC_PROP_EXCLUDE_NOTES = "WF-OfrtExcludeNotesCol";
	public static final String WF_CUST_DOC_PROP_TEST_MODE = "WF-OfrtTestMode";
	public static final String WF_CUST_DOC_PROP_IS_TDC_MASTERDOC = "WF-OfrtIsMasterDoc";

	public final static String MASTER_DOC_NAME = "1-ReviewMe-MasterFile.doc";
	public final static String MASTER_RTF_NAME = "1-ReviewMe-MasterFile.rtf";
	public static final String DEFAULT_OUTPUT_EXTENSION = "doc";
	public final static String[] SOURCE_FILE_FILTER = {"txlf"};
	public final static String[] OFFLINE_FILE_FILTER = {"rtf", "doc", "docx", "docm", "odt"};

	private CustomDocumentProperties custDocProp = null;	// CustomDocumentProperties is an Aspose thing.
	protected Date sessionDate = null;

	/**
	 * Set the date which represents when the session began.
	 *
	 * @param sessionDate
	 */
	public void setSessionDate(Date sessionDate) {
		this.sessionDate = sessionDate;
	}

	/**
	 * Exclude certain files from the list of files to be processed.
	 *
	 * @param files 			list of files to consider
	 * @param parentNames 		the folder names which should be excluded
	 * @param basenameContains 	the basenames which indicate that the file should be excluded
	 * @param basenameStartsWith
	 * @param basenameEndsWith
	 * @return
	 */
	public static List<String> excludeFiles(List<String> files, String[] parentNames, String[] basenameContains, String[] basenameStartsWith, String[] basenameEndsWith) {
		String thisParentName;

		for (int i = files.size()-1; i >= 0; i--) {
			if (parentNames != null) {
				for (String aParentName : parentNames) {
					thisParentName = new File(files.get(i)).getParentFile().getName() ;
					if (thisParentName.equalsIgnoreCase(aParentName)) {
						files.remove(i);
						break;
					}
				}
			}
		}

		for (int i = files.size()-1; i >= 0; i--) {
			if (basenameContains != null) {
				for (String s : basenameContains) {
					if (new File(files.get(i)).getName().toLowerCase().contains(s.toLowerCase())) {
						files.remove(i);
						break;
					}
				}
			}
		}

		for (int i = files.size()-1; i >= 0; i--) {
			if (basenameStartsWith != null) {
				for (String s : basenameStartsWith) {
					if (new File(files.get(i)).getName().startsWith(s)) {
						files.remove(i);
						break;
					}
				}
			}
		}

		for (int i = files.size()-1; i >= 0; i--) {
			if (basenameEndsWith != null) {
				for (String s : basenameEndsWith) {
					if (new File(files.get(i)).getName().endsWith(s)) {
						files.remove(i);
						break;
					}
				}
			}
		}

		return files;
	}

	/**
	 * Does the segment represent an XLIFF exact match?
	 *
	 * @param segment
	 * @return true iff the XLIFF score of the segment's target is 100.
	 */
	protected boolean isXliffExactMatch(XliffSegment segment) {
		XliffTarget target = segment.getTarget();
		return (XliffUtils.getXliffScore(target) == 100);
	}

	/**
	 * Get the message to be written to stderr for all commands.
	 *
	 * @return
	 */
	public static String getCopyrightForCmdline() {
		return ("TDC Bilingual Review (" + VERSION + ")\n" +
				"Copyright Example Corp 2008 - " + Calendar.getInstance().get(Calendar.YEAR) + ". All rights reserved.");
	}


	/**
	 * Checks whether the cell names an ofrt document variable.
	 *
	 * @param cell  A cell of the Ofrt Master Document.
	 * @return  If non-null, the cell specifies an ofrt document variable.
	 */
	public String isOfrtDocumentVariableName(Cell cell) {
		String text = cell.getText();
		text = trimCellText(text);

		if (text.equalsIgnoreCase(AbstractConverter.WF_CUST_DOC_PROP_EXCLUDE_NOTES)) {
			return AbstractConverter.WF_CUST_DOC_PROP_EXCLUDE_NOTES;
		}
		else if (text.equalsIgnoreCase(AbstractConverter.WF_CUST_DOC_PROP_IS_TDC_MASTERDOC)) {
			return AbstractConverter.WF_CUST_DOC_PROP_IS_TDC_MASTERDOC;
		}
		else if (text.equalsIgnoreCase(AbstractConverter.WF_CUST_DOC_PROP_OFRT_VER)) {
			return AbstractConverter.WF_CUST_DOC_PROP_OFRT_VER;
		}
		else if (text.equalsIgnoreCase(AbstractConverter.WF_CUST_DOC_PROP_ORG_FILENAME)) {
			return AbstractConverter.WF_CUST_DOC_PROP_ORG_FILENAME;
		}
		else if (text.equalsIgnoreCase(AbstractConverter.WF_CUST_DOC_PROP_ORG_PATH)) {
			return AbstractConverter.WF_CUST_DOC_PROP_ORG_PATH;
		}
		else if (text.equalsIgnoreCase(AbstractConverter.WF_CUST_DOC_PROP_REVIEW_STYLE)) {
			return AbstractConverter.WF_CUST_DOC_PROP_REVIEW_STYLE;
		}
		else if (text.equalsIgnoreCase(AbstractConverter.WF_CUST_DOC_PROP_SEGID_TYPE)) {
			return AbstractConverter.WF_CUST_DOC_PROP_SEGID_TYPE;
		}
		else if (text.equalsIgnoreCase(AbstractConverter.WF_CUST_DOC_PROP_TEST_MODE)) {
			return AbstractConverter.WF_CUST_DOC_PROP_TEST_MODE;
		}
		return null;
	}

	/**
	 * Is the SegmentIdType valid?
	 *
	 * @param id
	 * @return
	 */
	public boolean isValidSegIdType(String id) {

		if (id.equalsIgnoreCase(StdRevAppConfig.SegIdType.COMPOSITE.getCodeAsString()) ||
			id.equalsIgnoreCase(StdRevAppConfig.SegIdType.SEQUENTIAL.getCodeAsString()) ) {

				return true;
		}

		return false;
	}

	/**
	 * Trims the text.
	 * Removes the ending cell marker (codePoint 7).
	 * Returns the trimmed text.
	 *
	 * @param text
	 * @return
	 */
	public String trimCellText(String text) {
		if (text.codePointAt(text.length()-1) == 7) {
			text = text.substring(0, text.length()-1);
		}
		return text.trim();
	}

	/**
	 * Get a custom document property.
	 *
	 * @param propName
	 * @return
	 */
	public DocumentProperty getCustDocProp(String propName) {
		return ((custDocProp == null) ? null : custDocProp.get(propName));
	}

	protected String makeSegIdPhysicalDescForTxlf(String segId) {
		return ("<trans-unit " + "id=\"" + (StringUtils.isNotBlank(segId) ? segId : "??") + "\">");
	}

	protected static String extractMetaData(Element element, Pattern regx) {
		if ((element == null) || (regx == null)) { return null; }

		Matcher m = regx.matcher(element.asXML());

		// Return the first match
		if (m.find()) {
			return (m.group(0));
		}
		return null;
	}

	protected static String extractTxmlCustomAttributes(Element element) {
	    if (element == null) { return ("");	}
	    StringBuffer sb = new StringBuffer();

	    List<String> predefinedAtt = Arrays.asList(ElementNames.predefinedTranslatableAttributes);

        List<Node> atts = element.attributes();
        for (int cnt = 0; cnt < atts.size(); cnt++) {
            Node att = atts.get(cnt);
            if (!predefinedAtt.contains(att.getName())) {
                sb.append(att.getName() + "=" + element.attributeValue(att.getName()) + ", ");
            }
        }

        // Drop the trailing ", "
        return (sb.substring(0, sb.length()==0 ? 0 : sb.length()-2));
	}


}
