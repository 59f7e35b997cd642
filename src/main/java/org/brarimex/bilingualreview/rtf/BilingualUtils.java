/*
 * Defines the text marks that frame a segment in bilingual RTF, the regex patterns that recognize
 * them, and the character style names treated as non-translatable. The marks are an opening mark,
 * an inner mark that carries a number between source and target, and a closing mark. The *_RE
 * strings escape the braces so they can be joined into larger patterns.
 */
package org.brarimex.bilingualreview.rtf;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class BilingualUtils
{
    public static enum State { IDLE, SOURCE_TEXT, TARGET_TEXT };

    public static final String OPENING_Tw4WinMARK            = "{0>";
    public static final String CLOSING_Tw4WinMARK            = "<0}";
    public static final String OPEN_INNER_Tw4WinMARK         = "<}";
    public static final String CLOSE_INNER_Tw4WinMARK        = "{>";
    /**
     * Evaluates to "<}0{>", which is the inner mark carrying the number 0.
     */
    public static final String FULL_INNER_Tw4WinMARK         = OPEN_INNER_Tw4WinMARK + "0" + CLOSE_INNER_Tw4WinMARK;

    public static final String OPENING_Tw4WinMARK_RE         = "\\{0>";
    /**
     * Anchored with ^ and $, so a match succeeds only when the whole input is exactly the mark,
     * e.g. a text run holding just "{0>".
     */
    public static Pattern      OPENING_Tw4WinMARK_Tag        = Pattern.compile("^" + OPENING_Tw4WinMARK_RE + "$");
    public static final String INNER_Tw4WinMARK_RE           = "<\\}\\d+\\{>";
    /**
     * Requires at least one digit: "<}75{>" matches and "<}{>" does not.
     */
    public static Pattern      INNER_Tw4WinMARK_Tag          = Pattern.compile("^" + INNER_Tw4WinMARK_RE + "$");
    public static final String CLOSING_Tw4WinMARK_RE         = "<0\\}";
    public static Pattern      CLOSING_Tw4WinMARK_Tag        = Pattern.compile("^" + CLOSING_Tw4WinMARK_RE + "$");

    // Closing marker followed by opening marker
    public static Pattern CLOSING_OPENING_Tw4WinMARK_Tag         = Pattern.compile("^" + CLOSING_Tw4WinMARK_RE + OPENING_Tw4WinMARK_RE + "$");
    // Empty target with inner marker followed by closing marker
    public static Pattern EMPTYTARGET_CLOSING_Tw4WinMARK_Tag         = Pattern.compile(INNER_Tw4WinMARK_RE + CLOSING_Tw4WinMARK_RE);
    // Empty target with inner marker followed by closing marker and opening marker
    public static Pattern EMPTYTARGET_CLOSING_OPENING_Tw4WinMARK_Tag = Pattern.compile(INNER_Tw4WinMARK_RE + CLOSING_Tw4WinMARK_RE + OPENING_Tw4WinMARK_RE);

    public static Pattern INT_PATTERN         = Pattern.compile("\\d+");

    public static final String Tw4WinEXTERNAL = "tw4winExternal";
    public static final String Tw4WinINTERNAL = "tw4winInternal";
    public static final String Tw4WinMARK     = "tw4winMark";
    public static final String HideTWBExt     = "HideTWBExt";
    public static final String HideTWBInt     = "HideTWBInt";

    // non-translatable styles within Bilingual-RTF
    public static List<String> BILINGUAL_NON_TRANSLATABLE_STYLES = Arrays.asList(Tw4WinEXTERNAL, HideTWBExt, Tw4WinINTERNAL, HideTWBInt);

}
