/*
 * Base for converters between XML segment content and ptag text, in which inline markup appears as
 * bracketed placeholders such as [1], [g2] and [/g2]. The static helpers escape a literal '[' by
 * doubling it so that re_ptag skips it, strip placeholders out, and encode or decode control
 * characters inside raw tag content. The instance flags set here decide how Ptag2XmlVisitor
 * handles unknown and duplicate placeholders. The check methods validate a ptag string's
 * characters, the order of its opening and closing g-tags, and whether every entry in a check list
 * was used.
 */
package org.brarimex.bilingualreview.ptag2;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;

public abstract class AbstractTagConverter {
    public static final String TAG_OPEN = "[";
    public static final String TAG_CLOSE = "]";
    public static final char TAG_OPEN_CHAR = '[';
    public static final char TAG_CLOSE_CHAR = ']';

    public static final String ENCODED_TAG_CONTENT_TAB = "OFRTtabOFRT";
    public static final String ENCODED_TAG_CONTENT_CR = "OFRTnewlineOFRT";
    public static final String ENCODED_TAG_CONTENT_LINEFEED = "OFRTlinefeedOFRT";
    public static final String ENCODED_TAG_CONTENT_U2029 = "OFRTParaSeparatorOFRT";
    /**
     * Matches a numbered placeholder, an opening g-tag or a closing g-tag; only the g forms allow
     * a minus sign before the digits. The lookbehind rejects a '[' that follows another '[', so
     * text escaped by ptagEncode, such as "[[1]", is not read as [1]. Group 1 holds the whole tag.
     */
    public static Pattern re_ptag = Pattern.compile(
            "((?<!\\[)(\\[\\d+?\\]|\\[g-?\\d+?\\]|\\[/g-?\\d+?\\]))",
            Pattern.DOTALL);

    protected LinkedHashMap<String, String> tags;
    protected int tagCount = 0;
    public boolean isSource = false;

    /**
     * When false, unknown and duplicate placeholders are kept in the output as placeholder text
     * instead of raising an error, unless a drop flag is set.
     */
    private boolean checkAllTagRules = true;

    /**
     * When set, placeholders missing from the check list are left out of the output instead of
     * raising an error.
     */
    private boolean isDropIllegalPtags = false;

    private boolean isReplacePtagsWithSpace = false;

    private boolean isReplacePtagsWithNothing = false;

    private boolean placeholderAsRawContent = false;

    private boolean xmlEncodeDecode = false;

    private boolean allowDupTagsInTxSource = false;

    private boolean allowDupTagsInTxTarget = false;

    private boolean dropDuplicatePtags = false;

    private boolean isCopyDuplicatePtags = false;

    public void setXmlEncodeDecode(boolean enabled) {
        xmlEncodeDecode = enabled;
    }

    public boolean isXmlEncodeDecode() {
        return xmlEncodeDecode;
    }

    public void setTagContentRaw(boolean enabled) {
        placeholderAsRawContent = enabled;
    }

    public boolean isTagContentRaw() {
        return placeholderAsRawContent;
    }

    public void setCheckAllTagRules(boolean enabled) {
        checkAllTagRules = enabled;
    }

    public boolean isCheckAllTagRules() {
        return checkAllTagRules;
    }

    public void setReplacePtagsWithSpace(boolean enabled) {
        isReplacePtagsWithSpace = enabled;
    }

    public boolean isReplacePtagsWithSpace() {
        return isReplacePtagsWithSpace;
    }

    public void setReplacePtagsWithNothing(boolean enabled) {
        isReplacePtagsWithNothing = enabled;
    }

    public boolean isReplacePtagsWithNothing() {
        return isReplacePtagsWithNothing;
    }

    public void setAllowDuplicateTagsInTxSource(boolean enable) {
        allowDupTagsInTxSource = enable;
    }

    public boolean isAllowDuplicateTagsInTxSource() {
        return allowDupTagsInTxSource;
    }

    public void setAllowDuplicateTagsInTxTarget(boolean enable) {
        allowDupTagsInTxTarget = enable;
    }

    public boolean isAllowDuplicateTagsInTxTarget() {
        return allowDupTagsInTxTarget;
    }

    public void setDropIllegalPtags(boolean enabled) {
        isDropIllegalPtags = enabled;
    }

    public boolean isDropIllegalPtags() {
        return isDropIllegalPtags;
    }

    /**
     * If true then any duplicate tag will be dropped during conversion.
     * 
     * @param enable
     *            --- defaults to false
     */
    public void setDropDuplicatePtags(boolean enable) {
        dropDuplicatePtags = enable;
    }

    public boolean isDropDuplicatePtags() {
        return dropDuplicatePtags;
    }

    /**
     * If true and isCheckAllTagRules is false then duplicate tags are
     * copied over using the tag's original XML instead of the placeholder
     * text.
     * 
     * @param enable
     *            ---defaults to false
     */
    public void setCopyDuplicatePtags(boolean enable) {
        isCopyDuplicatePtags = enable;
    }

    public boolean isCopyDuplicatePtags() {
        return isCopyDuplicatePtags;
    }

    /**
     * Example: name "g" and id "3" give "[g3]".
     */
    protected String makePlaceHolder(String name, String id) {
        return TAG_OPEN + name + id + TAG_CLOSE;
    }

    /**
     * Only text nodes that are direct children of the parsed root are escaped; text inside child
     * elements is left as it is. normalize() first merges adjacent text nodes, so each run is
     * escaped in one piece. Only the root's inner XML is returned, without the wrapper element.
     */
    public static String ptagEncodeXml(String contentAsXml)
            throws TagConverterException {
        Element segAsElem = XmlParser.parseXmlFragment(contentAsXml);
        segAsElem.normalize();
        List<Node> content = segAsElem.content();
        for (Node node : content) {
            if (node.getNodeType() == Element.TEXT_NODE) {
                node.setText(ptagEncode(node.getText()));
            }
        }
        return XmlUtils.getInnerXml(segAsElem);
    }

    /**
     * Doubles every '[', so "a[1]" becomes "a[[1]", which re_ptag no longer matches; ptagDecode
     * reverses this.
     */
    public static String ptagEncode(String text) {
        return text.replaceAll("\\" + TAG_OPEN, TAG_OPEN + TAG_OPEN);
    }

    /**
     * Non-overlapping left-to-right replacement, so "[[[[" becomes "[[".
     */
    public static String ptagDecode(String text) {
        return text.replaceAll("\\" + TAG_OPEN + "\\" + TAG_OPEN, TAG_OPEN);
    }

    /**
     * Walks through the convertor's tagCheckList and verifies that all tags
     * have been used.
     * 
     * @param tagCheckList
     */
    protected void allTagsAccountedFor(
            LinkedHashMap<String, PtagErrorCheckerNode> tagCheckList)
                    throws TagConverterException {
        boolean hasError = false;
        StringBuffer sb = new StringBuffer("Missing tags:");

        Set<String> keys = tagCheckList.keySet();
        for (String key : keys) {
            // isAccountedFor is set by Ptag2XmlVisitor when it emits a tag's XML, so this check
            // only means something after a conversion has run over the same map. Unused keys are
            // listed in map order, e.g. "Missing tags: [g1] [/g1]".
            if (!tagCheckList.get(key).isAccountedFor) {
                hasError = true;
                sb.append(" ");
                sb.append(key);
            }
        }

        if (hasError) {
            throw new TagConverterException(sb.toString());
        }
    }

    /**
     * Check against the tag ordering ("canonical" rule) .
     *
     * @param ptagText
     */
    public void isWellformed(String ptagText) throws TagConverterException {
        boolean found = false;
        boolean hasError = false;
        StringBuffer sb = new StringBuffer("Incorrect tag order: ");

        Matcher m = re_ptag.matcher(ptagText);        
        // For each closing g-tag, a second scan from the start looks for its opening tag and stops
        // at the first occurrence of the closing tag itself. So "[g1]x[/g1]" passes and
        // "[/g1]x[g1]" fails. Numbered tags contain no '/' and are never checked.
        while (m.find()) {
            final String aTag = m.group(1);
            found = false;
            if (aTag.contains("/")) {
                String matchingStartTag = aTag.replace("/", "");
                Matcher m2 = re_ptag.matcher(ptagText);
                while (m2.find()) {
                    final String aPrecedingTag = m2.group(1);

                    if (aPrecedingTag.equals(aTag)) {
                        break;
                    }
                    if (aPrecedingTag.equals(matchingStartTag)) {
                        found = true;
                        break;
                    }

                }
                if (!found) {
                    // Each failure appends the closing and opening tag back to back, e.g.
                    // "Incorrect tag order: [/g1][g1]". All failures are gathered before a single
                    // exception is thrown.
                    sb.append(aTag);
                    sb.append(matchingStartTag);
                    hasError = true;
                }
            }
        }

        if (hasError) {
            throw new TagConverterException(sb.toString());
        }
    }
    
    /**
     * Check against the tag ordering ("canonical" rule) .
     *
     * @param ptagString
     */
    public void isWellformed(PtagString ptagString) throws TagConverterException {
        isWellformed(ptagString.getTagMapCheckList());
    }   

    /**
     * Check against the tag ordering ("canonical" rule) .
     * 
     * @param tagCheckList
     */
    public void isWellformed(
            LinkedHashMap<String, PtagErrorCheckerNode> tagCheckList)
                    throws TagConverterException {
        boolean found = false;
        boolean hasError = false;
        StringBuffer sb = new StringBuffer("Incorrect tag order: ");

        Set<String> keys = tagCheckList.keySet();
        // Same rule as the String form, but the order is the map's insertion order, and each key
        // appears only once.
        for (String aTag : keys) {
            found = false;
            if (aTag.contains("/")) {
                String matchingStartTag = aTag.replace("/", "");
                for (String aPrecedingTag : keys) {
                    if (aPrecedingTag.equals(aTag)) {
                        break;
                    }
                    if (aPrecedingTag.equals(matchingStartTag)) {
                        found = true;
                        break;
                    }

                }
                if (!found) {
                    sb.append(aTag);
                    sb.append(matchingStartTag);
                    hasError = true;
                }
            }

        }

        if (hasError) {
            throw new TagConverterException(sb.toString());
        }
    }

    public void isCharactersValid(String ptagString)
            throws TagConverterException {

        String errMsgTemplate = "The segment contains an invalid control character (Unicode: {0}). The character position is shown below:\n\n{1}";
        String errMsg = null;

        boolean valid = true;
        String str = ptagString;
        for (int i = 0, len = str.length(); i < len; i++) {
            char ch = str.charAt(i);
            // Rejects characters below 32 other than tab, CR and LF; only the first one found is
            // reported.
            if (ch <= 31 && !(ch == '\t' || ch == '\r' || ch == '\n')) {
                String hexCode = "\\0x" + Integer.toHexString(ch);
                // The message shows up to 25 characters on either side, with "...." marking a cut
                // end. Example: a bad character at i=30 in a 100-character string gives a left
                // part 5..30 and a right part 31..55, with both markers; code 1 shows as "\0x1".
                int leftBegin = (i > 25) ? i - 25 : 0;
                int leftEnd = i;
                int rightBegin = (i + 1 < len - 1) ? i + 1 : i;
                int rightEnd = (i + 25 < len - 1) ? i + 25 : len - 1;

                String head = (leftBegin > 0) ? ".... " : "";
                String tail = (rightEnd < len - 1) ? " ...." : "";

                String[] args = new String[] {
                        hexCode, head + str.substring(leftBegin, leftEnd) + "**"
                                + hexCode + "**" + str.substring(rightBegin, rightEnd)
                                + tail };

                errMsg = MessageFormat.format(errMsgTemplate, (Object[]) args);
                valid = false;
                break;
            }
        }

        if (!valid) {
            throw new TagConverterException(errMsg);
        }
    }

    /**
     * Replaces tab, LF, CR and U+2029 with word tokens so they pass through later processing as
     * plain text. LF maps to the "newline" token and CR to the "linefeed" token, and both decoders
     * follow the same pairing.
     */
    public static String encodeRawTagNameForIcuAssistedConversion(String s) {
        return s.replaceAll("\t", ENCODED_TAG_CONTENT_TAB)
                .replaceAll("\n", ENCODED_TAG_CONTENT_CR)
                .replaceAll("\r", ENCODED_TAG_CONTENT_LINEFEED)
                .replaceAll("\u2029", ENCODED_TAG_CONTENT_U2029);
    }

    public static String decodeRawTagNamePostIcuAssistedConversionToRtf (String s) {
        return s
                .replaceAll(ENCODED_TAG_CONTENT_TAB, "\\\\tab")
                .replaceAll(ENCODED_TAG_CONTENT_CR, "\\\\line")
                .replaceAll(ENCODED_TAG_CONTENT_LINEFEED, "\\\\line")
                .replaceAll(ENCODED_TAG_CONTENT_U2029, "\\\\u8233");
    }
    
    /**
     * Inverse of encodeRawTagNameForIcuAssistedConversion; it restores the original characters.
     */
    public static String decodeRawTagNamePostIcuAssistedConversionToText (String s) {
        return s
                .replaceAll(ENCODED_TAG_CONTENT_TAB, "\t")
                .replaceAll(ENCODED_TAG_CONTENT_CR, "\n")
                .replaceAll(ENCODED_TAG_CONTENT_LINEFEED, "\r")
                .replaceAll(ENCODED_TAG_CONTENT_U2029, "\u2029");
    }    

    /**
     * Removes each direct child element. When the element's text holds a space, "&nbsp;" or "<br>"
     * in any case, a single space text node is inserted in its place first, so the words on either
     * side stay apart. The loop walks a copy of the content list because detach() changes the live
     * list.
     */
    protected void replaceTxmlTagsWithSpaces(Element element) {
        String tagContent = null;

        if (element.isTextOnly()) {
            return;
        }

        ArrayList<Node> content = new ArrayList<Node>(element.content());
        for (Node node : content) {

            if (node.getNodeType() == Element.TEXT_NODE) {
                continue;
            }

            if (node.getNodeType() != Element.ELEMENT_NODE) {
                continue;
            }

            tagContent = node.getText();
            if (tagContent.contains(" ") || tagContent.contains("&nbsp;")
                    || tagContent.toLowerCase(Locale.ROOT).contains("<br>")) {
                List<Node> pcontent = node.getParent().content();
                pcontent.add(pcontent.indexOf(node),
                        DocumentHelper.createText(" "));
            }
            node.detach();

        }
    }

    /**
     * Detaches every direct child element but keeps text and other node types, so "a<x/>b" reads
     * as "ab".
     */
    protected void replaceTxmlTagsWithNothing(Element element) {

        if (element.isTextOnly()) {
            return;
        }

        ArrayList<Node> content = new ArrayList<Node>(element.content());
        for (Node node : content) {

            if (node.getNodeType() != Element.ELEMENT_NODE) {
                continue;
            }
            node.detach();
        }
    }

    /**
     * Each placeholder becomes one space, then runs of spaces collapse: "a[g1]b [/g1]c" gives "a b
     * c". An escaped "[[" is left alone.
     */
    public static String removePtags(String ptaggedString) {
        StringBuffer sb = new StringBuffer();
        Matcher m = re_ptag.matcher(ptaggedString);
        while (m.find()) {
            m.appendReplacement(sb, " ");
        }
        m.appendTail(sb);
        return sb.toString().replaceAll(" +", " ");
    }

}
