/*
 * RTF helpers of the review documents. The writers turn ptag segments into RTF through
 * ptagSegmentToRtf, which lets IcuBidiUtil split a segment into directional runs and calls back
 * convertIcuRunToRtf for each run. The static helpers work on the document tree of a reviewed
 * document for the import visitors and recognizers.
 */
package org.brarimex.bilingualreview.rtf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.brarimex.bilingualreview.IcuBidiUtil;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.ptag2.AbstractTagConverter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xml.XmlUtils;

import com.aspose.words.Cell;
import com.aspose.words.CompositeNode;
import com.aspose.words.Document;
import com.aspose.words.FieldStart;
import com.aspose.words.Font;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.Run;

public class RtfUtil {

	private static final String PROTECT_START = "{\\*\\protstart ffff010000000000}";
	private static final String PROTECT_END = "{\\*\\protend ffff010000000000}";

	/** When set, the ptag escape "[[" is shown as a single "[". */
	private boolean decodeOpenBrace = false;

	public RtfUtil() {
	}

	public void setDecodeOpenBrace(boolean decodeOpenBrace) {
		this.decodeOpenBrace = decodeOpenBrace;
	}

	/**
	 * Converts one ptag segment (XML-escaped text with [n], [gN], [/gN] tags and [[ escapes) into
	 * an RTF fragment. direction is 1 for a right-to-left language; runs in the other direction
	 * get unknownLangStyle. Term anchors U+FFF9/U+FFFB are kept as they are.
	 */
	public String ptagSegmentToRtf(String ptagText, String textStyle, byte direction, String unknownLangStyle,
			boolean ptagAsMacroButton, String ptagStyle, int protectionLevel, Locale locale) {
		IcuBidiUtil icu = new IcuBidiUtil(this);
		icu.setPtagStyle(ptagStyle, ptagAsMacroButton);
		icu.setProtectionLevel(protectionLevel);
		icu.renderPtagSegment(ptagText == null ? "" : ptagText, textStyle, direction, unknownLangStyle, locale);
		return icu.getRtfResult();
	}

	/**
	 * Renders one directional slice: a group in runStyle, its text RTF-escaped, its ptags in
	 * ptagStyle or as MACROBUTTON fields. Protection level 2 also protects each tag. An empty
	 * slice gives "", so an empty note stays blank for the writers.
	 */
	public String convertIcuRunToRtf(String runText, boolean isRtl, String runStyle, String ptagStyle,
			Boolean ptagWrapInField, int protectionLevel, Locale locale) {
		String text = IcuBidiUtil.removeDirectionalOverrides(runText);
		if (text.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder("{" + StringUtils.defaultString(runStyle) + (isRtl ? "\\rtlch " : "\\ltrch "));
		String tagStyle = StringUtils.isBlank(ptagStyle) ? "" : StringUtils.stripEnd(ptagStyle, " ") + " ";
		Matcher m = AbstractTagConverter.re_ptag.matcher(text);
		int last = 0;
		while (m.find()) {
			sb.append(encodeText(text.substring(last, m.start())));
			String tag;
			if (Boolean.TRUE.equals(ptagWrapInField)) {
				tag = "{\\field{\\*\\fldinst {" + tagStyle + "MACROBUTTON tag " + m.group() + "}}{\\fldrslt }}";
			}
			else {
				tag = "{" + tagStyle + m.group() + "}";
			}
			sb.append(protectionLevel == StdRevAppConfig.ProtectionType.STRUCTURE_AND_TAGS.getCode() ? PROTECT_START + tag + PROTECT_END : tag);
			last = m.end();
		}
		sb.append(encodeText(text.substring(last)));
		return sb.append("}").toString();
	}

	/** RTF-escapes a plain note; null gives an empty string. */
	public String encodeComment(String text, Locale locale) {
		return text == null ? "" : escape(text, true);
	}

	/** The user-properties group of the document, string properties in key order. */
	public String makeCustomDocProps(Hashtable<String, String> props) {
		StringBuilder sb = new StringBuilder("{\\*\\userprops ");
		for (String key : new TreeSet<String>(props.keySet())) {
			// Values are written without further backslash escaping: callers double them.
			sb.append("{\\propname " + escape(key, false) + "}\\proptype30{\\staticval " + escape(props.get(key), false) + "}\n");
		}
		return sb.append("}\n").toString();
	}

	/** A Word HYPERLINK field; displayText is RTF. */
	public String makeRTF_msWordHyperLink(String url, String anchorName, String screenTip, String displayText,
			String charStyle, String colorCtl) {
		String inst = "HYPERLINK \"" + escape(url, true) + "\""
				+ (StringUtils.isBlank(anchorName) ? "" : " \\\\l \"" + escape(anchorName, true) + "\"")
				+ (StringUtils.isBlank(screenTip) ? "" : " \\\\o \"" + escape(screenTip, true) + "\"");
		return "{\\field{\\*\\fldinst {" + inst + "}}{\\fldrslt {" + charStyle + colorCtl + "\\ul " + displayText + "}}}";
	}

	/** Segment text: XML entities decoded, "[[" shown as "[" when decodeOpenBrace is set, RTF-escaped. */
	private String encodeText(String xmlText) {
		String text = XmlUtils.decodeXmlEntities(xmlText);
		return escape(decodeOpenBrace ? AbstractTagConverter.ptagDecode(text) : text, true);
	}

	private static String escape(String s, boolean escapeBackslash) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\\') {
				sb.append(escapeBackslash ? "\\\\" : "\\");
			}
			else if (ch == '{' || ch == '}') {
				sb.append('\\').append(ch);
			}
			else if (ch == '\t') {
				sb.append("\\tab ");
			}
			else if (ch == '\n' || ch == '\u000b') {
				sb.append("\\line ");
			}
			else if (ch < 0x20) {
				sb.append(String.format("\\'%02x", (int) ch));
			}
			else if (ch < 0x80 || (ch >= 0xFFF9 && ch <= 0xFFFB)) {
				sb.append(ch);
			}
			else {
				sb.append("\\u").append((int) (short) ch).append(' ');
			}
		}
		return sb.toString();
	}

	/** Replaces every field of fieldType under node with its result. */
	public static void convertFieldsToStaticText(CompositeNode node, int fieldType) throws Exception {
		for (Object o : node.getChildNodes(NodeType.FIELD_START, true).toArray()) {
			FieldStart start = (FieldStart) o;
			if (start.getFieldType() != fieldType || start.getParentNode() == null) {
				continue;
			}
			// Remove the field start, its code up to the separator and the field end; keep the result.
			int depth = 0;
			boolean inCode = true;
			Node cur = start;
			while (cur != null) {
				Node next = cur.getNextSibling();
				int type = cur.getNodeType();
				if (type == NodeType.FIELD_START) {
					depth++;
				}
				if (depth == 1 && type == NodeType.FIELD_SEPARATOR) {
					inCode = false;
					cur.remove();
				}
				else if (type == NodeType.FIELD_END && --depth == 0) {
					cur.remove();
					break;
				}
				else if (inCode) {
					cur.remove();
				}
				cur = next;
			}
		}
	}

	/** Removes every comment from the cell. */
	public static void clearCmts(Cell cell) throws Exception {
		cell.getChildNodes(NodeType.COMMENT, true).clear();
	}

	/** All runs of the document whose character style has that name. */
	public static ArrayList<Run> runsByStyleName(Document doc, String styleName) throws Exception {
		ArrayList<Run> result = new ArrayList<Run>();
		for (Object o : doc.getChildNodes(NodeType.RUN, true)) {
			Run run = (Run) o;
			if (styleName.equals(run.getFont().getStyleName())) {
				result.add(run);
			}
		}
		return result;
	}

	/** The font's attributes, for debugging. */
	public static String getFontAttAsString(Font font) {
		return "style=" + font.getStyleName() + " bold=" + font.getBold() + " italic=" + font.getItalic()
				+ " underline=" + font.getUnderline() + " sub=" + font.getSubscript() + " super=" + font.getSuperscript()
				+ " strike=" + font.getStrikeThrough() + " hidden=" + font.getHidden() + " bidi=" + font.getBidi();
	}

	/** True for the code of a StdRevAppConfig.SegIdType ("0" or "1"). */
	public static boolean isValidSegIdType(String segIdType) {
		for (StdRevAppConfig.SegIdType type : StdRevAppConfig.SegIdType.values()) {
			if (type.getCodeAsString().equals(segIdType)) {
				return true;
			}
		}
		return false;
	}
}
