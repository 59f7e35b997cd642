/* Working replacement of Aspose.Words for this project: file extension to save format. */
package com.aspose.words;

import java.util.Locale;

public final class FileFormatUtil {

    private FileFormatUtil() {
    }

    /** SaveFormat of an extension (with or without the dot, any case); UNKNOWN when not known. */
    public static int extensionToSaveFormat(String extension) {
        String ext = extension == null ? "" : extension.trim().toLowerCase(Locale.ROOT);
        switch (ext.startsWith(".") ? ext.substring(1) : ext) {
            case "doc":
                return SaveFormat.DOC;
            case "dot":
                return SaveFormat.DOT;
            case "docx":
                return SaveFormat.DOCX;
            case "docm":
                return SaveFormat.DOCM;
            case "dotx":
                return SaveFormat.DOTX;
            case "dotm":
                return SaveFormat.DOTM;
            case "rtf":
                return SaveFormat.RTF;
            default:
                return SaveFormat.UNKNOWN;
        }
    }
}
