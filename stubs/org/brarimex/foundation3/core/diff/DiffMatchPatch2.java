/* Working replacement of the foundation word diff for this project: tokenises both texts into words,
   whitespace runs, single other characters and whole ptags ([1], [g1], [/g1]), gives every distinct
   token one character and lets diff-match-patch (org.bitbucket.cowwoc) diff and clean up those strings. */
package org.brarimex.foundation3.core.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

public class DiffMatchPatch2 {

    /** Ptag (as AbstractTagConverter.re_ptag), one CJK character, a word, a whitespace run, or any other character. */
    private static final Pattern TOKEN = Pattern.compile(
            "(?<!\\[)(?:\\[\\d+?\\]|\\[g-?\\d+?\\]|\\[/g-?\\d+?\\])"
            + "|[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]|[\\p{L}\\p{N}\\p{M}_]+|\\s+|.",
            Pattern.DOTALL);

    private static final char FIRST_CODE = 0x100;

    public enum Operation {
        DELETE, INSERT, EQUAL
    }

    /** One run of text that is deleted, inserted or kept. */
    public static class Diff {

        private final Operation operation;
        private final String text;

        Diff(Operation operation, String text) {
            this.operation = operation;
            this.text = text;
        }

        public Operation getOperation() {
            return operation;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "Diff(" + operation + ",\"" + text + "\")";
        }
    }

    private final DiffMatchPatch dmp = new DiffMatchPatch();

    /**
     * The diff of text1 into text2 in whole tokens (null counts as ""): EQUAL and DELETE texts make up
     * text1, EQUAL and INSERT texts make up text2.
     */
    public List<Diff> diffMainAtWordLevelIgnoreTags(String text1, String text2) {
        text1 = text1 == null ? "" : text1;
        text2 = text2 == null ? "" : text2;
        Encoder encoder = new Encoder();
        String chars1 = encoder.encode(text1);
        String chars2 = encoder.encode(text2);
        if (chars1 == null || chars2 == null) {
            LinkedList<Diff> all = new LinkedList<Diff>();
            all.add(new Diff(Operation.DELETE, text1));
            all.add(new Diff(Operation.INSERT, text2));
            return all;
        }
        return encoder.decode(dmp.diffMain(chars1, chars2, false));
    }

    /** Semantic cleanup of diffs, in place, keeping tokens whole. */
    public void diffCleanupSemantic(List<Diff> diffs) {
        Encoder encoder = new Encoder();
        LinkedList<DiffMatchPatch.Diff> encoded = new LinkedList<DiffMatchPatch.Diff>();
        for (Diff diff : diffs) {
            String chars = encoder.encode(diff.getText());
            if (chars == null) {
                return;
            }
            encoded.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.valueOf(diff.getOperation().name()), chars));
        }
        dmp.diffCleanupSemantic(encoded);
        List<Diff> cleaned = encoder.decode(encoded);
        diffs.clear();
        diffs.addAll(cleaned);
    }

    /** Maps each distinct token to one character, skipping the surrogate range. */
    private static class Encoder {

        private final Map<String, Character> codes = new HashMap<String, Character>();
        private final List<String> tokens = new ArrayList<String>();

        /** The token characters of text, or null when there are too many distinct tokens. */
        String encode(String text) {
            StringBuilder sb = new StringBuilder();
            Matcher m = TOKEN.matcher(text);
            while (m.find()) {
                Character code = codes.get(m.group());
                if (code == null) {
                    int next = FIRST_CODE + tokens.size();
                    next = next >= Character.MIN_SURROGATE ? next + 0x800 : next;
                    if (next > 0xFFFF) {
                        return null;
                    }
                    code = (char) next;
                    codes.put(m.group(), code);
                    tokens.add(m.group());
                }
                sb.append(code.charValue());
            }
            return sb.toString();
        }

        LinkedList<Diff> decode(List<DiffMatchPatch.Diff> encoded) {
            LinkedList<Diff> result = new LinkedList<Diff>();
            for (DiffMatchPatch.Diff diff : encoded) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < diff.text.length(); i++) {
                    int index = diff.text.charAt(i) - FIRST_CODE;
                    sb.append(tokens.get(index >= Character.MIN_SURROGATE - FIRST_CODE ? index - 0x800 : index));
                }
                result.add(new Diff(Operation.valueOf(diff.operation.name()), sb.toString()));
            }
            return result;
        }
    }
}
