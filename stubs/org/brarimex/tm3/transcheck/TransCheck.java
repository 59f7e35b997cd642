/* Working replacement of the terminology library's QA check of a translated segment: inline-tag mismatch, numbers of the
   source missing in the target, empty target; each with the severity its configuration gives. */
package org.brarimex.tm3.transcheck;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationResultType;

public class TransCheck {

    private static final String GS4TR = "xmlns:gs4tr=\"http://www.brarimex.org/schema/xliff-ext\"";
    private static final Pattern NUMBER = Pattern.compile("\\p{Nd}+(?:[.,'\u00A0\u202F]\\p{Nd}+)*");

    private final TransCheckConfig config;

    /** The checks need no locale data; the locale pair is accepted for the caller's sake. */
    public TransCheck(Locale source, Locale target, TransCheckConfig config) {
        this.config = config;
    }

    /** The findings for the segment's source and target XLIFF; with includeWarnings false, errors only. */
    public List<SegmentError> doCheck(XliffTmSegment segment, boolean includeWarnings) {
        Element source = XmlParser.parseXliffFragment(segment.getSource(), GS4TR);
        Element target = XmlParser.parseXliffFragment(segment.getTarget(), GS4TR);
        StringBuilder sourceText = new StringBuilder();
        StringBuilder targetText = new StringBuilder();
        List<String> sourceTags = new ArrayList<String>();
        List<String> targetTags = new ArrayList<String>();
        collect(source, sourceText, sourceTags);
        collect(target, targetText, targetTags);

        List<SegmentError> errors = new ArrayList<SegmentError>();
        if (targetText.toString().trim().isEmpty() && targetTags.isEmpty()) {
            if (!sourceText.toString().trim().isEmpty()) {
                report(errors, TransCheckConfig.EMPTY_TARGET, "Empty target", "The target is empty.");
            }
        } else {
            List<String> missing = new ArrayList<String>(sourceTags);
            List<String> extra = new ArrayList<String>();
            for (String tag : targetTags) {
                if (!missing.remove(tag)) {
                    extra.add(tag);
                }
            }
            if (!missing.isEmpty() || !extra.isEmpty()) {
                report(errors, TransCheckConfig.TAGS, "Tag mismatch", "Missing in the target: "
                        + String.join(" ", missing) + "; not in the source: " + String.join(" ", extra));
            }
            List<String> targetNumbers = numbers(targetText);
            Matcher m = NUMBER.matcher(sourceText);
            while (m.find()) {
                if (!targetNumbers.remove(digits(m.group()))) {
                    report(errors, TransCheckConfig.NUMBERS, "Missing number",
                            "The number " + m.group() + " of the source is not in the target.");
                }
            }
        }
        if (!includeWarnings) {
            errors.removeIf(e -> e.getErrorSeverity() != ValidationResultType.ERROR);
        }
        return errors;
    }

    private void report(List<SegmentError> errors, String check, String type, String comment) {
        if (config.getSeverity(check) != null) {
            errors.add(new SegmentError(type, comment, config.getSeverity(check)));
        }
    }

    /** The text (without the native code inside bpt/ept/ph/it) and the inline tags, named as ptags ([1], [g2], [/g2]). */
    private static void collect(Element parent, StringBuilder text, List<String> tags) {
        for (Object o : parent.content()) {
            Node node = (Node) o;
            if (node.getNodeType() == Node.TEXT_NODE) {
                text.append(node.getText());
            } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                String name = e.getName();
                String rid = e.attributeValue("rid") != null ? e.attributeValue("rid") : e.attributeValue("id");
                text.append(' ');
                if (name.equals("bpt") || name.equals("bx")) {
                    tags.add("[g" + rid + "]");
                } else if (name.equals("ept") || name.equals("ex")) {
                    tags.add("[/g" + rid + "]");
                } else if (name.equals("mrk")) {
                    collect(e, text, tags);
                } else {
                    tags.add("[" + e.attributeValue("id") + "]");
                    if (name.equals("g")) {
                        collect(e, text, tags);
                    }
                }
                text.append(' ');
            }
        }
    }

    private static List<String> numbers(CharSequence text) {
        List<String> numbers = new ArrayList<String>();
        Matcher m = NUMBER.matcher(text);
        while (m.find()) {
            numbers.add(digits(m.group()));
        }
        return numbers;
    }

    /** The digits of a number (any script, as 0-9), without group or decimal separators. */
    private static String digits(String number) {
        StringBuilder sb = new StringBuilder();
        for (char c : number.toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(Character.digit(c, 10));
            }
        }
        return sb.toString();
    }
}
