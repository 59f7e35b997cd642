/*
 * Helpers for reading XLIFF segments, phases and files for review output. Comparators order phases
 * newest first and segment notes oldest first. The note helpers sort a segment's notes with that
 * comparator, then either pick the newest or join them into text. The score helper turns a
 * target's match state into a short label, and getTxlfMap scans a directory for .txlf files and
 * maps each one to its UUID.
 */
package org.brarimex.bilingualreview;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffTarget;

public class XliffUtils {

    @Deprecated
    public static final String UUID_ATTRIBUTE = "BR_UUID";

    public static Comparator<XliffPhase> s_phaseComparatorNewestOnTop = new Comparator<XliffPhase>() {

        @Override
        public int compare(XliffPhase o1, XliffPhase o2) {
            Date date1 = o1.getDate();
            Date date2 = o2.getDate();
            return date2.compareTo(date1);
        }

    };

    /**
     * Orders notes oldest first; a note with no timestamp sorts before any dated note, and two
     * undated notes compare equal.
     */
    public static class CommentByDateComparator implements Comparator<XliffSegmentNote> {

        @Override
        public int compare(XliffSegmentNote o1, XliffSegmentNote o2) {
            Date date1 = o1.getTimestamp();
            Date date2 = o2.getTimestamp();
            if (date1 == null) {
                return date2 == null ? 0 : -1;
            }
            if (date2 == null) {
                return 1;
            }
            return date1.compareTo(date2);
        }

    }

    private static final CommentByDateComparator commentByDateComparator = new CommentByDateComparator();

    /**
     * Copies the notes so they can be sorted, then takes the last one, which is the newest, and
     * returns null when the segment has none. Collections.sort is stable, so ties keep iterator
     * order and the later of two notes with equal timestamps wins.
     */
    public static XliffSegmentNote getLastXliffNote(XliffSegment segment) {
        XliffSegmentNote lastCmt = null;
        List<XliffSegmentNote> notes = new ArrayList<XliffSegmentNote>();
        Iterator<XliffSegmentNote> noteIt = segment.getSegmentNotesIterator();
        while (noteIt.hasNext()) {
            notes.add(noteIt.next());
        }

        if (notes.size() > 0) {
            Collections.sort(notes, commentByDateComparator);
            lastCmt = notes.get(notes.size() - 1);
        }
        return lastCmt;
    }

    /**
     * @param target
     * @return 0 if score is not set
     */
    public static int getXliffScore(XliffTarget target) {
        if ((target != null) && (target.getScore() != null)) {
            return target.getScore().getValue();
        } else {
            return 0;
        }
    }

    public static String getXliffScoreAsDecoratedString(XliffSegment segment, boolean isHideMtIndicators) {
        if ((segment == null) || (segment.getTarget() == null) || (segment.getTarget().getStateQualifier() == null)) {
            return "";
        }

        switch (segment.getTarget().getStateQualifier()) {
            case NO_MATCH:
                return segment.getEditStatus() == XliffSegmentEditStatus.LEVERAGED
                        ? (segment.getTarget().isSecondaryTmMatch() ? "-*" : "-") : "";
            case MT_SUGGESTION:
            case LEVERAGED_MT:
                return isHideMtIndicators ? "-" : "MT";
            case ALIGNED:
                return "Align\\line " + Integer.toString(segment.getTarget().getScore().getValue()) + "%";
            case CLIENT_PROVIDED:
                return "Client\\line " + Integer.toString(segment.getTarget().getScore().getValue()) + "%";
            case IN_CONTEXT_MATCH:
                return Integer.toString(segment.getTarget().getScore().getValue()) + "+%"
                        + (segment.getTarget().isSecondaryTmMatch() ? "*" : "");
            default:
                return Integer.toString(segment.getTarget().getScore().getValue()) + "%"
                        + (segment.getTarget().isSecondaryTmMatch() ? "*" : "");
        }
    }

    /**
     * Lists only the directory's top level, because FalseFileFilter stops recursion, and matches
     * the .txlf suffix in any letter case. Each file's UUID comes from the BR_UUID user attribute
     * and falls back to the document UUID. If both are blank, a RuntimeException naming the file
     * ends the scan.
     */
    public static Map<File, String> getTxlfMap(File inputDirectory) {
        HashMap<File, String> result = new HashMap<File, String>();
        IOFileFilter filter = new SuffixFileFilter(new String[] { ".txlf" }, IOCase.INSENSITIVE);
        Collection<File> files = FileUtils.listFiles(inputDirectory, filter, FalseFileFilter.INSTANCE);
        for (File file : files) {
            XliffDocument doc = null;
            try {
                doc = new XliffDocument(file);
                String uuid = doc.getUserAttributes().get(UUID_ATTRIBUTE);
                if (StringUtils.isBlank(uuid)) {
                    uuid = doc.getUUID();
                    if (StringUtils.isBlank(uuid)) {
                        throw new RuntimeException("Txlf is missing gs4tr:uuid : " + file);
                    }
                }
                result.put(file, uuid);
            } finally {
                // Runs even when the UUID check throws, so every opened document is disposed.
                if (doc != null) {
                    doc.dispose();
                }
            }
        }
        return result;
    }

    /**
     * Sorts the notes oldest first and converts each into a GenericComment carrying its author,
     * UTC timestamp, note type name and text.
     */
    public static List<GenericComment> getAllNotes(XliffSegment segment) {
        List<XliffSegmentNote> notes = new ArrayList<XliffSegmentNote>();
        Iterator<XliffSegmentNote> noteIt = segment.getSegmentNotesIterator();
        while (noteIt.hasNext()) {
            notes.add(noteIt.next());
        }

        if (notes.size() > 0) {
            Collections.sort(notes, commentByDateComparator);
        }

        List<GenericComment> genericNotes = new ArrayList<>();
        for (XliffSegmentNote note : notes) {
            GenericComment cmt = new GenericComment(note.getFrom(), UTC.valueOf(note.getTimestamp()),
                    note.getSegmentNoteType().toString(), note.getNote());
            genericNotes.add(cmt);
        }

        return genericNotes;
    }

    /**
     * Joins the notes oldest first with " | ", so two notes give "A | B". Returns null only for an
     * annotation with no notes; in every other case an empty result stays an empty string.
     */
    public static String makeNotes(XliffSegment segment, boolean markAsExistingOld, boolean isAnnotation) {
        StringBuilder sb = new StringBuilder();

        List<GenericComment> allCmts = getAllNotes(segment);

        for (int i = 0; i < allCmts.size(); i++) {
            sb.append(allCmts.get(i).toString());
            if (i + 1 < allCmts.size()) {
                sb.append(" | ");
            }
        }

        if (isAnnotation && sb.length() == 0) {
            return null;
        }

        // The <old> markers sit between U+202D (left-to-right override) and U+202C (pop
        // directional formatting), so they keep left-to-right order inside right-to-left text.
        return markAsExistingOld
                ? "\u202d<old>\u202c" + sb.toString() + "\u202d</old>\u202c"
                : sb.toString();
    }
}
