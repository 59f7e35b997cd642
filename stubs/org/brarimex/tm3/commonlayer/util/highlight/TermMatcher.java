/* Part of the working replacement of the terminology library: finds terms in ptag text. Ptags ([1], [g2], [/g2]) and
   XML tags become word breaks, entities and the "[[" escape are decoded, runs of white space count as one space;
   every match maps back to a range of the ptag string that cuts no tag or entity. */
package org.brarimex.tm3.commonlayer.util.highlight;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.tm3.api.glossary.HitPosition;

public final class TermMatcher {

    /** Match flag: the text differs from the term in case. */
    public static final int CASE_DIFF = 1;
    /** Match flag: the term is only the start of a longer word. */
    public static final int PARTIAL = 2;

    private static final Pattern MARKUP = Pattern.compile(
            "\\[\\[|\\[/?g-?\\d+\\]|\\[\\d+\\]|<[^>]*>|&(#\\d+|#[xX][0-9a-fA-F]+|[A-Za-z]\\w*);");
    /** Stands for a tag in the plain text; no term contains it. */
    private static final char TAG = '\u0000';

    private final StringBuilder plain = new StringBuilder();
    private final int[] from;
    private final int[] to;
    private final String text;

    public TermMatcher(String ptag) {
        from = new int[ptag.length()];
        to = new int[ptag.length()];
        Matcher m = MARKUP.matcher(ptag);
        int pos = 0;
        while (m.find()) {
            for (; pos < m.start(); pos++) {
                add(ptag.charAt(pos), pos, pos + 1);
            }
            String unit = decode(m);
            for (int i = 0; i < unit.length(); i++) {
                add(unit.charAt(i), m.start(), m.end());
            }
            pos = m.end();
        }
        for (; pos < ptag.length(); pos++) {
            add(ptag.charAt(pos), pos, pos + 1);
        }
        text = plain.toString();
    }

    private void add(char c, int start, int end) {
        int n = plain.length();
        if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
            if (n > 0 && plain.charAt(n - 1) == ' ') {
                to[n - 1] = end;
                return;
            }
            c = ' ';
        }
        plain.append(c);
        from[n] = start;
        to[n] = end;
    }

    private static String decode(Matcher m) {
        String entity = m.group(1);
        if (entity == null) {
            return m.group().equals("[[") ? "[" : String.valueOf(TAG);
        }
        try {
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            }
            if (entity.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return String.valueOf(TAG);
        }
        switch (entity) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            default: return String.valueOf(TAG);
        }
    }

    /** The plain text that terms are matched against. */
    public String getText() {
        return text;
    }

    /** The plain-text index that starts at ptag offset, or -1. */
    public int indexOf(int offset) {
        for (int i = 0; i < text.length(); i++) {
            if (from[i] == offset) {
                return i;
            }
        }
        return -1;
    }

    /** The ptag range of the plain text [i, i + length). */
    public HitPosition position(int i, int length) {
        return new HitPosition(from[i], to[i + length - 1] - from[i]);
    }

    /**
     * Whether the plain term (see {@link #plain}) matches, case-insensitively, at plain index i without starting
     * inside a word: -1 if not, else the CASE_DIFF and PARTIAL flags.
     */
    public int match(int i, String term) {
        int len = term.length();
        if (len == 0 || i < 0 || i + len > text.length() || !text.regionMatches(true, i, term, 0, len)
                || i > 0 && isWordChar(text.charAt(i - 1)) && isWordChar(term.charAt(0))) {
            return -1;
        }
        int flags = text.regionMatches(i, term, 0, len) ? 0 : CASE_DIFF;
        if (i + len < text.length() && isWordChar(text.charAt(i + len)) && isWordChar(term.charAt(len - 1))) {
            flags |= PARTIAL;
        }
        return flags;
    }

    /** A term as it is matched: white space runs as one space, trimmed. */
    public static String plain(String term) {
        return term.replaceAll("[\\s\\p{Z}]+", " ").trim();
    }

    /** A plain term as ptag text: XML-escaped, "[" doubled. */
    public static String toPtag(String term) {
        return term.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("[", "[[");
    }

    /** The case-folded key of a character, as used by case-insensitive matching. */
    public static char fold(char c) {
        return Character.toLowerCase(Character.toUpperCase(c));
    }

    /** Letters, digits and marks of scripts written with spaces between words. */
    private static boolean isWordChar(char c) {
        int type = Character.getType(c);
        if (!Character.isLetterOrDigit(c) && type != Character.NON_SPACING_MARK
                && type != Character.COMBINING_SPACING_MARK) {
            return false;
        }
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        return script != Character.UnicodeScript.HAN && script != Character.UnicodeScript.HIRAGANA
                && script != Character.UnicodeScript.KATAKANA && script != Character.UnicodeScript.HANGUL
                && script != Character.UnicodeScript.THAI;
    }
}
