/*
 * Renders a list of text diffs as HTML. Deleted and inserted runs are wrapped in diffDelete or
 * diffInsert spans, equal runs are left bare, and protected tags in any run get a pTag span. Text
 * is XML-escaped before newlines become <br>, so that markup is not escaped.
 */
package org.brarimex.bilingualreview;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.brarimex.bilingualreview.ptag2.AbstractTagConverter;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2;
import org.brarimex.foundation3.xml.XmlUtils;

public class HtmlHelper {

	String ptagFGColor = null;

	public HtmlHelper(String ptagFGColor) {
		// A null color falls back to red.
		this.ptagFGColor = (ptagFGColor != null) ? ptagFGColor : "#FF0000";
	}

	public String diffsToHTML(LinkedList<DiffMatchPatch2.Diff> diffs, boolean boxed, boolean isRtl) {
		StringBuffer sb = new StringBuffer();
		if (boxed) {
		    // The box span sits outside the RTL paragraph, so it borders the whole block.
		    sb.append("<span " + "style=\"border:1px solid blue;\">");
		}
	    sb.append(diffsToHTML(diffs, isRtl));
	    if (boxed) {
		    sb.append("</span>");
		}
		return sb.toString();
	}

	public String diffsToHTML(List<DiffMatchPatch2.Diff> diffs, boolean isRtl) {
		StringBuffer sb = new StringBuffer();
		if (isRtl) {
			sb.append("<p dir=\"rtl\">");
		}

		for (DiffMatchPatch2.Diff diff : diffs) {
			switch (diff.getOperation()) {
				case DELETE:
					sb.append(formatAsDelete(null, diff.getText()));
					break;
				case INSERT:
					sb.append(formatAsInsert(null, diff.getText()));

					break;
				case EQUAL:
					sb.append(formatAsEqual(null, diff.getText()));
					break;
				default:
					break;
			}
		}
		if (isRtl) {
			sb.append("</p>");
		}
		return sb.toString();
	}

	private String formatAsInsert(String id, String text) {
		// Escaping runs first, newlines then become <br> through a marker, and tags are colored
		// last, so none of the added markup is escaped.
		return "<span class=\"diffInsert\" id=\"" + id + "\">" + colorTags(decodeNewlines(encodeNewlines(XmlUtils.encodeXmlEntitiesFull(text)))) + "</span>";
	}

	/**
	 * Construct the HTML for a deleted diff.
	 * If the text is only whitespace, each space is converted to a non-breaking space.
	 *
	 * @param id
	 * @param text
	 * @return
	 */
	private String formatAsDelete(String id, String text) {
		if (StringUtils.isWhitespace(text)) {
		    // Only plain spaces become non-breaking, so an all-space deletion still shows when
		    // rendered; tabs are left as they are.
		    text = text.replaceAll(" ", "\u00A0");
		}
		return "<span class=\"diffDelete\" id=\"" + id + "\">" + colorTags(decodeNewlines(encodeNewlines(XmlUtils.encodeXmlEntitiesFull(text)))) + "</span>";
	}

	private String formatAsEqual(String id, String text) {
		return colorTags(decodeNewlines(encodeNewlines(XmlUtils.encodeXmlEntitiesFull(text))));
	}

	/**
	 * Wrap each ptag in a span with the pTag style class.
	 *
	 * @param text
	 * @return
	 */
	public String colorTags(String text) {
		StringBuffer sb = new StringBuffer();

		Matcher m = AbstractTagConverter.re_ptag.matcher(text);

		// Find all matches
		while (m.find()) {
			final String ptagNode = m.group(1);
			if (ptagNode != null) {
				final String newPtagNode = "<span class=\"pTag\">" + ptagNode	+ "</span>";
				// The whole match is replaced by group 1 inside the span, so any matched text
				// outside that group is dropped. quoteReplacement keeps $ and backslashes literal,
				// and matches without group 1 are copied unchanged.
				m.appendReplacement(sb, Matcher.quoteReplacement(newPtagNode));
			}
		}
		m.appendTail(sb);

		return sb.toString();
	}


	public String encodeNewlines(String str) {
		return str.replaceAll("\n", "MY-br-MY");
	}

	public String decodeNewlines(String str) {
		return str.replace("MY-br-MY", "<br>");
	}

}
