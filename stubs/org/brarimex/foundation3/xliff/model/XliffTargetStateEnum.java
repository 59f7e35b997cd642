/* Working replacement of the foundation XLIFF model for this project: target states (XLIFF 1.2 target/@state;
   EXCLUDED is the extension value x-excluded). */
package org.brarimex.foundation3.xliff.model;

public enum XliffTargetStateEnum {
    NEW("new"), NEEDS_TRANSLATION("needs-translation"), NEEDS_L10N("needs-l10n"), NEEDS_ADAPTATION("needs-adaptation"),
    NEEDS_REVIEW_TRANSLATION("needs-review-translation"), NEEDS_REVIEW_L10N("needs-review-l10n"),
    NEEDS_REVIEW_ADAPTATION("needs-review-adaptation"), TRANSLATED("translated"), FINAL("final"),
    SIGNED_OFF("signed-off"), EXCLUDED("x-excluded");

    final String xml;

    XliffTargetStateEnum(String xml) {
        this.xml = xml;
    }

    static XliffTargetStateEnum fromXml(String value) {
        for (XliffTargetStateEnum e : values()) {
            if (e.xml.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
