/* Working replacement of the foundation locale type for this project: a language code of the form
   ll, ll-CC or ll-Scrp-CC (any case, '-' or '_'), kept in the canonical form "ll-CC". */
package org.brarimex.foundation.locale;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Locale implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern CODE = Pattern.compile(
            "([A-Za-z]{2,3})(?:[-_]([A-Za-z]{4}))?(?:[-_]([A-Za-z]{2}|[0-9]{3}))?");

    private static final Set<String> RTL_LANGUAGES = new HashSet<String>(Arrays.asList(
            "ar", "he", "iw", "fa", "ur", "yi", "ji", "ps", "sd", "ug", "dv", "ckb", "syr"));

    public static final Locale ENGLISH = makeLocale("en");
    public static final Locale US = makeLocale("en-US");

    private final String language;
    private final String script;
    private final String country;

    private Locale(String language, String script, String country) {
        this.language = language;
        this.script = script;
        this.country = country;
    }

    /** True when s is a locale code such as "en", "en-US", "en_us" or "zh-Hant-TW". */
    public static boolean checkLocale(String s) {
        return s != null && CODE.matcher(s.trim()).matches();
    }

    /** The locale for s; null for null or blank s. Invalid codes give a language-only locale. */
    public static Locale makeLocale(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        s = s.trim();
        Matcher m = CODE.matcher(s);
        if (!m.matches()) {
            return new Locale(s.split("[-_\\s]", 2)[0].toLowerCase(java.util.Locale.ROOT), "", "");
        }
        String script = m.group(2) == null ? ""
                : m.group(2).substring(0, 1).toUpperCase(java.util.Locale.ROOT)
                        + m.group(2).substring(1).toLowerCase(java.util.Locale.ROOT);
        String country = m.group(3) == null ? "" : m.group(3).toUpperCase(java.util.Locale.ROOT);
        return new Locale(m.group(1).toLowerCase(java.util.Locale.ROOT), script, country);
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    /** The canonical code, e.g. "en-US", "de-DE", "it". */
    public String getCode() {
        StringBuilder sb = new StringBuilder(language);
        if (!script.isEmpty()) {
            sb.append('-').append(script);
        }
        if (!country.isEmpty()) {
            sb.append('-').append(country);
        }
        return sb.toString();
    }

    public boolean isRTL() {
        return RTL_LANGUAGES.contains(language);
    }

    public boolean isJapanese() {
        return "ja".equals(language);
    }

    @Override
    public String toString() {
        return getCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Locale && ((Locale) o).getCode().equals(getCode());
    }

    @Override
    public int hashCode() {
        return getCode().hashCode();
    }
}
