/* Working replacement of the foundation directory helper for this project: lists files by extension. */
package org.brarimex.foundation3.io.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DirectoryUtils {

    private DirectoryUtils() {
    }

    /**
     * The paths (new File(dir, name).getPath()) of the regular files in the directories whose
     * extension, without the dot, equals one of extensions, ignoring case. Missing directories are
     * skipped. The list is mutable; its order is unspecified.
     */
    public static List<String> enumerateFiles(List<String> directories, String[] extensions, boolean recursive) {
        List<String> result = new ArrayList<String>();
        for (String dir : directories) {
            collect(new File(dir), extensions, recursive, result);
        }
        return result;
    }

    private static void collect(File dir, String[] extensions, boolean recursive, List<String> result) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive) {
                    collect(child, extensions, true, result);
                }
                continue;
            }
            String name = child.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1);
            for (String wanted : extensions) {
                if (name.lastIndexOf('.') >= 0 && extension.equalsIgnoreCase(wanted) && child.isFile()) {
                    result.add(child.getPath());
                    break;
                }
            }
        }
    }
}
