/* Working replacement of the foundation LCID table for this project: Windows locale ids of common locales. */
package org.brarimex.foundation3.codeset;

import java.util.HashMap;
import java.util.Map;

public final class LCID {

    /** Locale code and Windows LCID pairs; the first entry of a language is its primary locale. */
    private static final Object[] TABLE = {
        "en-us", 1033, "en-gb", 2057, "en-au", 3081, "en-ca", 4105, "en-nz", 5129, "en-ie", 6153,
        "en-za", 7177, "en-in", 16393, "en-sg", 18441,
        "de-de", 1031, "de-ch", 2055, "de-at", 3079, "de-lu", 4103,
        "fr-fr", 1036, "fr-be", 2060, "fr-ca", 3084, "fr-ch", 4108,
        "it-it", 1040, "it-ch", 2064,
        "es-es", 3082, "es-mx", 2058, "es-ar", 11274, "es-co", 9226, "es-cl", 13322, "es-us", 21514,
        "es-419", 58378,
        "pt-br", 1046, "pt-pt", 2070,
        "nl-nl", 1043, "nl-be", 2067,
        "ja-jp", 1041, "ko-kr", 1042,
        "zh-cn", 2052, "zh-tw", 1028, "zh-hk", 3076, "zh-sg", 4100, "zh-mo", 5124,
        "zh-hans", 2052, "zh-hant", 1028,
        "he-il", 1037, "iw-il", 1037, "ar-sa", 1025, "ar-eg", 3073, "ar-ae", 14337,
        "fa-ir", 1065, "ur-pk", 1056, "yi", 1085,
        "ru-ru", 1049, "uk-ua", 1058, "be-by", 1059, "bg-bg", 1026, "mk-mk", 1071,
        "sr-latn-rs", 9242, "sr-cyrl-rs", 10266, "hr-hr", 1050, "bs-ba", 5146, "sl-si", 1060,
        "pl-pl", 1045, "cs-cz", 1029, "sk-sk", 1051, "hu-hu", 1038, "ro-ro", 1048,
        "sv-se", 1053, "sv-fi", 2077, "nb-no", 1044, "no", 1044, "nn-no", 2068, "da-dk", 1030,
        "fi-fi", 1035, "is-is", 1039, "et-ee", 1061, "lv-lv", 1062, "lt-lt", 1063,
        "el-gr", 1032, "tr-tr", 1055, "sq-al", 1052, "mt-mt", 1082,
        "ca-es", 1027, "eu-es", 1069, "gl-es", 1110, "cy-gb", 1106, "ga-ie", 2108,
        "th-th", 1054, "vi-vn", 1066, "id-id", 1057, "ms-my", 1086, "fil-ph", 1124,
        "hi-in", 1081, "bn-in", 1093, "ta-in", 1097, "kk-kz", 1087, "hy-am", 1067, "ka-ge", 1079,
        "af-za", 1078, "sw-ke", 1089
    };

    private static final Map<String, Integer> BY_CODE = new HashMap<String, Integer>();
    private static final Map<String, Integer> BY_LANGUAGE = new HashMap<String, Integer>();

    static {
        for (int i = 0; i < TABLE.length; i += 2) {
            String code = (String) TABLE[i];
            BY_CODE.put(code, (Integer) TABLE[i + 1]);
            BY_LANGUAGE.putIfAbsent(code.split("-")[0], (Integer) TABLE[i + 1]);
        }
    }

    private LCID() {
    }

    /**
     * The Windows LCID of locale ("en-US", "en_us", "de", ...). A code not in the table falls back to
     * its language's primary locale, and an unknown language to 1033 (en-US).
     */
    public static int getLocaleId(String locale) {
        if (locale == null) {
            return 1033;
        }
        String code = locale.trim().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
        String[] parts = code.split("-");
        Integer id = BY_CODE.get(code);
        if (id == null && parts.length > 2) {
            id = BY_CODE.get(parts[0] + "-" + parts[parts.length - 1]);
        }
        if (id == null && parts.length > 2) {
            id = BY_CODE.get(parts[0] + "-" + parts[1]);
        }
        if (id == null) {
            id = BY_LANGUAGE.get(parts[0]);
        }
        return id == null ? 1033 : id;
    }
}
