/* Working replacement of the terminology library's QA configuration: the severity of each check (null: check off).
   Defaults: tags ERROR, numbers WARNING, emptytarget WARNING. */
package org.brarimex.tm3.transcheck;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.tm3.api.transcheck.ValidationResultType;

public class TransCheckConfig {

    /** Inline tags of the source missing in the target, or extra ones. */
    public static final String TAGS = "tags";
    /** Numbers of the source missing in the target. */
    public static final String NUMBERS = "numbers";
    /** An empty target for a non-empty source. */
    public static final String EMPTY_TARGET = "emptytarget";

    private final Map<String, ValidationResultType> severities = new LinkedHashMap<String, ValidationResultType>();

    public TransCheckConfig() {
        severities.put(TAGS, ValidationResultType.ERROR);
        severities.put(NUMBERS, ValidationResultType.WARNING);
        severities.put(EMPTY_TARGET, ValidationResultType.WARNING);
    }

    public boolean isCheck(String check) {
        return severities.containsKey(check);
    }

    public ValidationResultType getSeverity(String check) {
        return severities.get(check);
    }

    public void setSeverity(String check, ValidationResultType severity) {
        if (!isCheck(check)) {
            throw new IllegalArgumentException("Unknown TransCheck check: " + check);
        }
        severities.put(check, severity);
    }
}
