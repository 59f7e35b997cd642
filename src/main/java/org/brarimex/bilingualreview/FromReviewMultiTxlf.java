/*
 * Merges reviewed translations from offline bilingual review documents back into the TXLF files in
 * one directory, and writes an HTML report of what changed. The command line first calls readDocs,
 * which parses every offline document into the FID and segment maps held by the shared
 * FromReviewMultiInfo. It then registers the TXLF files and calls merge. merge walks all TXLF
 * paragraphs through a MultiTxlfIterator and matches each segment to its offline segment by id.
 * For each match it checks segment counts, source text, lock, hidden and excluded state, and
 * TransCheck results before it writes the target and notes. The iterator, the counters and the
 * current file id are instance state shared by these steps, so a converter is meant for a single
 * readDocs-then-merge run.
 */
package org.brarimex.bilingualreview;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.msg.MessageCollector;
import org.brarimex.bilingualreview.ptag2.PtagString;
import org.brarimex.bilingualreview.ptag2.TagConverterException;
import org.brarimex.bilingualreview.ptag2.TxlfTagConverter;
import org.brarimex.bilingualreview.rtf.OfflineComment;
import org.brarimex.bilingualreview.rtf.OfflineTuReader;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.BrowserLauncher;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffSegmentNoteType;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheck;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.TransCheckConfigHelper;

public class FromReviewMultiTxlf extends AbstractConverter {

    /**
     * Debug logger only; messages meant for the user go through the app config's log, which feeds
     * the message collector and the HTML report.
     */
    static Log log = LogFactory.getLog(FromReviewMultiTxlf.class);

    public static final String PRODUCTNAME = "FromReviewMultiTxlf v" + VERSION;

    /**
     * Shared run state: configuration, locales, the offline FID and segment maps filled while
     * reading, and the map of TXLF files to FIDs used while merging.
     */
    private FromReviewMultiInfo fromInfo;

    /**
     * Location of the HTML import report, set by initEventLogReportWriter; main2 opens it in a
     * browser when asked to.
     */
    private File logPath = null;

    /**
     * Segment id format taken from the first offline document read. Every later document must
     * match it, and mergeTus uses it to choose between composite ids and running numbers.
     */
    private String segIdType = null;

    /**
     * Set instead of writing when isMergePreview is on and a segment would change, so callers can
     * tell that a real merge would modify files.
     */
    private boolean fileChangePending = false;

    /**
     * True once at least one segment was actually written in a non-preview merge. merge resets it
     * at the start and recomputes it at the end.
     */
    private boolean fileChanged = false;

    /**
     * Null unless TransCheck is enabled in the configuration and initTransCheck succeeded;
     * processTarget runs checks only when it is set.
     */
    private TransCheck transCheck = null;

    private DiffMatchPatch2 dmp = null;

    private String phasename;

    /**
     * Count of segments whose merge failed. Once it reaches MAX_ERRORS, mergeTus logs a fatal
     * message and resets it to zero.
     */
    private int numSegmentErrors = 0;

    /**
     * Position of the current segment within the current TXLF file. When ids are not composite,
     * this running number is the segment id used to look up the offline segment.
     */
    private int numTxlfSegments = 0;

    private int numMerged = 0;

    /**
     * Per-file counters, logged and reset by logPreviousSubTotals at each file boundary.
     */
    private int numSegmentsSkippedDueToSourceDifference = 0;

    private int numSegmentsSkippedDueToLock = 0;

    private boolean isMergePreview = false;

    private int MAX_ERRORS = 100;

    /**
     * Created by merge over the TXLF map and disposed in its finally block.
     * validateOneToOneSegmentCounts and mergeTus both read its active-file state.
     */
    private MultiTxlfIterator multiTxlfIt = null;

    /**
     * FID of the TXLF file being merged, set through logPreviousSubTotals. mergeTus uses it to
     * fetch the OfflineFID that holds the document type and the hidden-segment setting.
     */
    private String curFileId = null;

    /**
     * Set by readDocs on errors or user abort; merge refuses to run while it is true.
     */
    private boolean readDocFailed = false;

    public static void main(String argv[]) {
        // The process exit status is main2's result: 0 on success, -1 on any error.
        System.exit(main2(argv));
    }

    /**
     * Parses options, validates locales and the single directory argument, then runs readDocs
     * followed by merge. Errors print usage and return -1 before any converter exists; later
     * failures are caught, logged and turned into -1. The finally block always closes the report
     * and may open it in a browser.
     */
    public static int main2(String[] argv) {
        FromReviewMultiInfo fromInfo = null;
        StdRevAppConfig appConfig = null;
        FromReviewMultiTxlf converter = null;
        boolean hasError = false;
        boolean viewLog = false;
        Locale srcLocale = null;
        Locale trgLocale = null;
        try {
            appConfig = new StdRevAppConfig(new PropertiesConfiguration());
            appConfig.setListener(new CommandLineListener());
            appConfig.setMessageCollector(new MessageCollector(Level.INFO));
            appConfig.speakProgressStart(AbstractConverter.getCopyrightForCmdline());

            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: java ImportTxlfFromBilingualReview -l srcLocale -p trgLocale directory",
                    "",
                    "Options:",
                    "\t-a allow update if source is different",
                    "\t-c configuration file (specify this argument first, followed by other switches)",
                    "\t-d create a default configuration file",
                    "\t-l locale: source locale.",
                    "\t-p locale: target locale.",
                    "\t-v: view the report in a browser.",
                    "",
                    "Exit codes:",
                    "\t 0 Success",
                    "\t-1 Error", "" });

            // The characters passed here are the switches parsed as taking a parameter. The loop
            // then handles each switch in the order given, which is why -c should come first:
            // configuration added later does not affect values already applied.
            getopt.parseArgumentTokens(argv, new char[] { 'c', 'l', 'p' });
            int c;
            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                    case 'd':
                        // Writes a default glbr.properties into the working directory and exits
                        // with 0 without processing anything.
                        File cfg = new File("glbr.properties");
                        PrintWriter pw = new PrintWriter(cfg);
                        StdRevAppConfig.getDefaultConfig(pw);
                        System.err.println("Created " + cfg.getAbsolutePath());
                        return 0; // n.b. return
                    case 'c':
                        String temp = getopt.getStringParameter();
                        log.info("Adding configuration. " + temp);
                        if (new File(temp).exists()) {
                            PropertiesConfiguration userConfig = new PropertiesConfiguration(temp);
                            // User properties are layered onto the app configuration under a fixed
                            // name rather than replacing it.
                            appConfig.configuration.addConfiguration(userConfig, "CmdLineConfigurationFile");
                        } else {
                            System.err.println("Configuration file not found: " + temp);
                            getopt.printUsage();
                            return -1; // n.b. return
                        }
                        break;
                    case 'l':
                        temp = getopt.getStringParameter();
                        if (Locale.checkLocale(temp)) {
                            srcLocale = Locale.makeLocale(temp);
                        } else {
                            System.err.println("Invalid locale -l " + temp + ", specify as XX-YY.\n");
                            getopt.printUsage();
                            return -1; // n.b. return
                        }
                        break;
                    case 'p':
                        temp = getopt.getStringParameter();
                        if (Locale.checkLocale(temp)) {
                            trgLocale = Locale.makeLocale(temp);
                        } else {
                            System.err.println("Invalid locale -p " + temp + ", specify as XX-YY.\n");
                            getopt.printUsage();
                            return -1; // n.b. return
                        }
                        break;
                    case 'a':
                        getopt.getStringParameter();

                        // -a turns off the rule in processTarget that skips segments whose current
                        // TXLF source differs from the source in the offline document.
                        appConfig.setFromReviewDoNotUpdateIfSourceIsDifferent(false);
                        break;
                    case 'v':
                        viewLog = true;
                        break;
                    default:
                        // -h reaches this branch too: it prints usage and returns -1, just without
                        // the "Unrecognized option" line.
                        if (c != 'h') {
                            System.err.println("Unrecognized option -" + (char) c + ".\n");
                        }
                        getopt.printUsage();
                        return -1; // n.b. return
                }
            }

            if (srcLocale == null) {
                System.err.println("Source locale not set, use -l XX-YY.\n");
                getopt.printUsage();
                return -1; // n.b. return
            }
            if (trgLocale == null) {
                System.err.println("Target locale not set, use -p XX-YY.\n");
                getopt.printUsage();
                return -1; // n.b. return
            }

            // Exactly one existing directory is accepted. It serves both as the place to search
            // for offline documents and as the TXLF directory, and the report is written there as
            // well.
            List<String> dirNames = getopt.getAllFiles();
            if (dirNames.size() == 0) {
                System.err.println("Specify the directory to process.\n");
                getopt.printUsage();
                return -1; // n.b. return
            } else if (dirNames.size() > 1) {
                System.err.println("\nSpecify only one directory to process at a time.\n");
                getopt.printUsage();
                return -1; // n.b. return
            } else if (!(new File(dirNames.get(0))).isDirectory()) {
                System.err.println("Specified file '" + dirNames.get(0) + "' is not a directory.\n");
                getopt.printUsage();
                return -1; // n.b. return
            }
            String txlfDirectory = dirNames.get(0);
            File pathToOfflineDocs = new File(dirNames.get(0));

            fromInfo = new FromReviewMultiInfo(appConfig, srcLocale, trgLocale, pathToOfflineDocs);
            converter = new FromReviewMultiTxlf(fromInfo);
            // The report writer must exist before readDocs so that read errors and the
            // read-failure summary land in the report.
            converter.initEventLogReportWriter(txlfDirectory);
            hasError = converter.readDocs();
            // The TXLF map is set only after reading. A purge follows before merge, and merge
            // aborts if the map ends up empty.
            fromInfo.setTxlfMap(XliffUtils.getTxlfMap(new File(txlfDirectory)));
            fromInfo.purgeTxlfMap();

            if (!hasError) {
                // merge is skipped when reading failed. It would also return true on its own
                // because readDocFailed is set.
                hasError = converter.merge();
            }
        } catch (UserAbortException ex) {
            // fromInfo is assigned only after all option checks, so this handler relies on the
            // abort coming from readDocs or merge.
            fromInfo.getAppConfig().speakProgressDone("User abort");
            hasError = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (fromInfo != null) {
                fromInfo.getAppConfig().log(Level.FATAL, "", ex);
            }
            hasError = true;
        } finally {
            if (converter != null) {
                converter.closeEventLogReportWriter();
            }
            // The report opens in a browser when -v was given, or when the configuration asks for
            // it on error and an error occurred; in both cases only if the report file was
            // actually created.
            if ((viewLog || (appConfig.isViewLogUponError() && hasError)) && converter != null && converter.logPath != null
                    && converter.logPath.exists()) {
                String logUrl = "\"file://" + converter.logPath.getAbsolutePath() + "\"";
                try {
                    BrowserLauncher.openURL(logUrl, true);
                } catch (IOException ex) {
                }
            }
            if (hasError) {
                appConfig.speakProgressDone("See log " + (converter != null && converter.logPath != null ? converter.logPath : "null"));
            }
        }
        return hasError ? -1 : 0;
    }

    /**
     * A null info is rejected at once because every method reads configuration and maps through
     * fromInfo. The diff engine is created once and reused for every change-tracking entry.
     */
    public FromReviewMultiTxlf(FromReviewMultiInfo info) {
        if (info == null) {
            throw new InvalidArgumentException("Invalid arguments.");
        }
        fromInfo = info;
        dmp = new DiffMatchPatch2();
        fromInfo.getAppConfig().initAsposeFactory();
    }

    public boolean isMergePreview() {
        return isMergePreview;
    }

    public void setMergePreview(boolean isMergePreview) {
        this.isMergePreview = isMergePreview;
    }

    public boolean isFileChangePending() {
        return fileChangePending;
    }

    public boolean isFileChanged() {
        return fileChanged;
    }

    public int getNumSegmentErrors() {
        return numSegmentErrors;
    }

    public int getNumModified() {
        return numMerged;
    }

    public String getSourceExtension() {
        return ".txlf";
    }

    public String getSourceFormatName() {
        return "TXLF";
    }

    /**
     * Collects the offline document paths, reads each one with an OfflineTuReader that stores its
     * segments through fromInfo, and enforces one segment id format across all documents. A
     * failing document is logged and skipped so the others are still read; any failure makes the
     * method return true and sets readDocFailed. A user abort sets readDocFailed but still returns
     * false.
     */
    public boolean readDocs() {
        readDocFailed = false;
        boolean hasError = false;
        String curRtfDoc = null;
        try {
            fromInfo.getAppConfig().speakProgressStart("Reading offline documents...");
            fromInfo.getAppConfig().log(Level.INFO, PRODUCTNAME, null);

            // pathsToOfflineDocs trumps pathToOfflineDocs
            List<String> rtfDocFiles = null;
            if (fromInfo.getPathsToOfflineDocs() != null) {
                rtfDocFiles = new ArrayList<String>();
                for (File file : fromInfo.getPathsToOfflineDocs()) {
                    rtfDocFiles.add(file.getPath());
                }
            } else if (fromInfo.getPathToOfflineDocs() != null) {
                List<String> oneDir = new ArrayList<String>();
                oneDir.add(fromInfo.getPathToOfflineDocs().getAbsolutePath());
                // Without an explicit file list, the directory is enumerated non-recursively with
                // the offline document filter.
                rtfDocFiles = DirectoryUtils.enumerateFiles(oneDir, AbstractConverter.OFFLINE_FILE_FILTER, false);
            } else {
                throw new RuntimeException("Should not happen: no input files!");
            }

            // Drops names matching "~$", and sorting gives a stable read order, so the first
            // document read decides segIdType.
            rtfDocFiles = excludeFiles(rtfDocFiles, null, null, new String[] { "~$" }, null);
            Collections.sort(rtfDocFiles);

            Iterator<String> it = rtfDocFiles.iterator();
            while (it.hasNext()) {
                curRtfDoc = it.next();
                fromInfo.getAppConfig().speakProgress(0, 0, "");
                if (fromInfo.getAppConfig().getMessageCollector() != null) {
                    fromInfo.getAppConfig().getMessageCollector().setActiveQue(curRtfDoc);
                }
                fromInfo.getAppConfig().log(Level.INFO, "Reading: " + curRtfDoc, null);
                if (log.isDebugEnabled()) {
                    log.debug("Reading: " + curRtfDoc, null);
                }

                OfflineTuReader reader = new OfflineTuReader(curRtfDoc, fromInfo);
                // processInput returns true on failure; the document is skipped, but later
                // documents are still read so that all problems are reported together.
                if (reader.processInput()) {
                    hasError = true;
                    continue;
                }

                // Example: if the first document used composite ids and the second uses running
                // numbers, the second is rejected. Otherwise mergeTus would look up the second
                // document's segments with the wrong kind of key.
                if (segIdType != null && !segIdType.equals(reader.getSegIdType())) {
                    fromInfo.getAppConfig().log(Level.ERROR, "One or more offline files are using inconsistent segment id formats!", null);
                    hasError = true;
                    continue;
                }

                if (segIdType == null) {
                    segIdType = reader.getSegIdType();
                }
            }

            if (hasError) {
                fromInfo.getAppConfig().speakProgressDone("Document read error.");
            }
        } catch (UserAbortException ex) {
            fromInfo.getAppConfig().log(Level.WARN, "User abort.", ex);
            fromInfo.getAppConfig().msgCollector.addMessageToGeneralMsgGrp(Level.WARN, "User abort.", null);
            readDocFailed = true;
        } catch (Throwable ex) {
            fromInfo.getAppConfig().log(Level.FATAL, "Could not process " + curRtfDoc, ex);
            hasError = true;
        }
        // On failure the summary is written here, because merge, which normally writes it, will
        // not run.
        if (hasError) {
            writeReportSummary();
        }
        readDocFailed |= hasError;
        return hasError;
    }

    /**
     *
     * @param txlfFile
     * @return true if problems found
     */
    private boolean validateOneToOneSegmentCounts(File txlfFile) {
        boolean result = false;

        String fid = null;
        try {
            fid = fromInfo.getTxlfMap().get(txlfFile);

            OfflineFID oFid = fromInfo.getOfflineFidMap().get(fid);

            if (oFid != null) {
                try {
                    // This call also fixes which segments count as visible for the active file, so
                    // it must come before both count queries.
                    multiTxlfIt.setActiveOfflineDocTypeForImport(oFid.getOfflineDocType(), oFid.getUseHiddenSegments());
                    int xliffVisibleCnt = multiTxlfIt.getActiveXliffVisibleSegmentCnt();
                    int xliffTotalCnt = multiTxlfIt.getActiveXliffTotalSegmentCnt();
                    Hashtable<String, OfflineTu> oTus = oFid.getOfflineTuMap();

                    if (oTus != null && (xliffVisibleCnt <= 0 || !oTus.isEmpty())) {
                        if (oFid.getOfflineDocType() == StdRevAppConfig.DocType.TABLE_DEFAULT && oTus.size() < xliffVisibleCnt) {
                            fromInfo.getAppConfig().getMessageCollector().setActiveQue(txlfFile);
                            fromInfo.getAppConfig().log(Level.WARN, "Too few offline-segments found for this txlf. "
                                    + "Found=" + oTus.size() + " " + "Expected = " + xliffVisibleCnt + " The visibility of targets may have changed since export."
                                    + "\n(FID=" + fid + ")", null);
                            result = false;
                        } else {
                            if (oFid.getOfflineDocType() == StdRevAppConfig.DocType.TRADOS_PARAGRAPHS && oTus.size() < xliffVisibleCnt) {
                                fromInfo.getAppConfig().getMessageCollector().setActiveQue(txlfFile);
                                fromInfo.getAppConfig().log(Level.ERROR, "Too few offline-segments found for this txlf. "
                                        + "Found=" + oTus.size() + " " + "Expected = " + xliffVisibleCnt + " (FID=" + fid + ")", null);
                                result = true;
                            } else {
                                if (oTus.size() > xliffTotalCnt) {
                                    fromInfo.getAppConfig().getMessageCollector().setActiveQue(txlfFile);
                                    fromInfo.getAppConfig().log(Level.ERROR,
                                            "Too many offline-segments found for this txlf (FID=" + fid + ")." + "\n"
                                                    + " Found = " + oTus.size() + " " + "Expected = " + xliffTotalCnt + " (or less)\n"
                                                    + "Check for missing or corrupt FID.",
                                            null);
                                    result = true;
                                } else {
                                    if (oTus.size() > xliffVisibleCnt) {
                                        fromInfo.getAppConfig().getMessageCollector().setActiveQue(txlfFile);
                                        fromInfo.getAppConfig().log(Level.WARN, "Segment \"visibility\" has changed for "
                                                        + "this txlf (FID=" + fid + ")." + "\n" + "Imported segments found = "
                                                        + oTus.size() + ", expected = " + xliffVisibleCnt + "\n",
                                                null);
                                        result = false;
                                    }
                                }
                            }
                        }
                    } else {
                        fromInfo.getAppConfig().getMessageCollector().setActiveQue(txlfFile);
                        fromInfo.getAppConfig().log(Level.ERROR, "No offline-segments found for this txlf. " + "Expected = "
                                + xliffVisibleCnt + " (FID=" + fid + ")", null);
                        result = true;
                    }
                    // Marks the FID as matched to a TXLF, whatever the outcome of the count
                    // checks; validateOneToOneFids later reports every FID never marked.
                    oFid.setValidated(true);
                } catch (Exception e) {
                    // An exception inside the checks is logged but leaves result false and the FID
                    // unvalidated. It therefore surfaces later through validateOneToOneFids rather
                    // than by stopping the merge.
                    fromInfo.getAppConfig().log(Level.ERROR, "Cannot validate segment counts (FID=" + fid + ").", null);
                }
            }

        } catch (Throwable ex) {
            fromInfo.getAppConfig().log(Level.WARN, "Unable to determine txlf segment count for FID " + fid + ".", ex);
            result = true;
        }

        if (log.isDebugEnabled()) {
            log.debug(result ? "Found incorrect segment counts." : "Found correct segment counts.");
        }
        return result;
    }

    /**
     * check if we have a one-to-one relationship for txlf files and FIDs
     *
     * @return true if problems found
     */
    private boolean validateOneToOneFids() {
        boolean hasError = false;

        // Report any fid(s) that have no corresponding txlf file
        for (String fid : fromInfo.getOfflineFidMap().keySet()) {
            boolean hasMsg = false;
            StringBuilder sb = new StringBuilder();
            sb.append("Missing txlf files for FIDs");

            if (!fromInfo.getOfflineFidMap().get(fid).isValidated()) {
                sb.append(" " + fid);
                hasMsg = true;
            }

            if (hasMsg) {
                fromInfo.getAppConfig().log(Level.ERROR, sb.toString(), null);
                hasError = true;
            }
        }

        return hasError;
    }

    /**
     * Must follow readDocs and setting the TXLF map. It logs the active options, builds the
     * iterator, runs mergeTus and writes the summary. The finally block disposes the iterator,
     * folds in the iterator's own error flag and closes the report, so the converter cannot log to
     * the report afterwards.
     */
    public boolean merge() {
        boolean hasError = false;
        String curRtfDoc = null;

        if (readDocFailed) {
            return true; // readDocs found problems, abort
        }

        fileChanged = false;

        if (MapUtils.isEmpty(fromInfo.getTxlfMap())) {
            fromInfo.getAppConfig().log(Level.ERROR, "There are no txlf files to merge to.", null);
            return true;
        }

        if (MapUtils.isEmpty(fromInfo.getOfflineFidMap())) {
            // An empty offline map is only a warning here; mergeTus then logs an error for each
            // TXLF because it finds no offline segments for it.
            fromInfo.getAppConfig().log(Level.WARN, "There are no offline-segments to merge.", null);
        }

        fromInfo.getAppConfig().log(Level.INFO,
                "Allow hidden segment update " + (fromInfo.getAppConfig().isFromReviewAllowHiddenSegmentUpdate() ? "ENABLED" : "DISABLED"), null);

        fromInfo.getAppConfig().log(Level.INFO, "WYSIWYG tag checker " + (fromInfo.getAppConfig().isOfrtTagCheck() ? "ENABLED" : "DISABLED"), null);

        fromInfo.getAppConfig().log(Level.INFO, "TransCheck " + (fromInfo.getAppConfig().isFromReviewTransCheck()
                ? "requested (" + fromInfo.getSrcLocale() + " / " + fromInfo.getTrgLocale() + ")" : "DISABLED"), null);

        try {
            multiTxlfIt = new MultiTxlfIterator(fromInfo.getAppConfig(), fromInfo.getTxlfMap());
            fromInfo.getAppConfig().speakProgressStart("Importing segments...");
            hasError = mergeTus();
            writeReportSummary();
            // Reports changes only when there were no errors and the run was not a preview;
            // mergeSegment sets fileChangePending only in preview mode.
            fileChanged = !hasError && !isFileChangePending();
            fromInfo.getAppConfig().speakProgressDone(hasError ? "Completed with error." : "Done.");
        } catch (UserAbortException ex) {
            fromInfo.getAppConfig().log(Level.INFO, "User abort.", ex);
        } catch (Throwable ex) {
            fromInfo.getAppConfig().log(Level.FATAL, "Could not process " + curRtfDoc, ex);
            hasError = true;
        } finally {
            if (multiTxlfIt != null) {
                hasError |= multiTxlfIt.hasError();
                multiTxlfIt.dispose();
            }
            closeEventLogReportWriter();
        }
        return hasError;
    }

    /**
     * Walks every paragraph of every TXLF file. At each file boundary it flushes the per-file
     * counters, loads that file's offline segments and validates the counts, stopping the whole
     * merge on a count error. Each segment is then matched by id, and matched pairs go to
     * mergeSegment. Each paragraph is written back with update after its segments are processed.
     * At the end, unmatched FIDs are reported and a "merged of collected" total goes to the
     * report.
     */
    private boolean mergeTus() {
        boolean hasError = false;
        Hashtable<String, OfflineTu> oTus = null;

        if (fromInfo.getAppConfig().isFromReviewTransCheck()) {
            // A TransCheck setup failure stops the merge before any file is touched, returning
            // true.
            transCheck = initTransCheck(fromInfo.getSrcLocale(), fromInfo.getTrgLocale(), fromInfo.getAppConfig().getFromReviewTransCheckConfigTXLF());
            if (transCheck == null) {
                return true;
            }
        }

        try {

            while (multiTxlfIt.hasNext()) {
                // A non-null filename from the iterator marks the first paragraph of a new TXLF
                // file, and its FID comes with it.
                File filename = multiTxlfIt.hasBoundaryCrossingFilename();
                String fileId = multiTxlfIt.hasBoundaryCrossingFileId();
                if (filename != null) {
                    numTxlfSegments = 0;
                    logPreviousSubTotals(fileId);
                    oTus = fromInfo.getOfflineTuMap(fileId);
                    fromInfo.getAppConfig().log(Level.INFO, "Importing to " + filename.getAbsolutePath(), null);
                    if (validateOneToOneSegmentCounts(filename)) {
                        return true; // TODO add count to bad file summary
                    }
                    // Progress is a percentage of files. Example: file 3 of 12 reports 100*3/12 =
                    // 25.
                    fromInfo.getAppConfig().speakProgress(multiTxlfIt.getInputFileCount(),
                            100 * multiTxlfIt.getInputFileCount() / multiTxlfIt.getTotalInputFileCount(), filename.getName());
                }

                // With no offline segments for this file, the loop skips paragraphs until the next
                // file boundary. There it loads the next file's segments and runs its count check,
                // then restarts the outer loop without merging anything from the skipped file.
                if (oTus == null) {
                    // There are no fids associated with this txlf file.
                    // Either
                    // there was no blob data or the fid in the blob was
                    // corrupt or an unknown fid
                    fromInfo.getAppConfig().log(Level.ERROR, "There were no offline-segments found for this TXLF.", null);
                    hasError = true;
                    multiTxlfIt.next(); // skip to the end of file
                    while (multiTxlfIt.hasNext()) {
                        filename = multiTxlfIt.hasBoundaryCrossingFilename();
                        if (filename != null) {
                            fileId = multiTxlfIt.hasBoundaryCrossingFileId();
                            numTxlfSegments = 0;
                            logPreviousSubTotals(fileId);
                            oTus = fromInfo.getOfflineTuMap(fileId);
                            fromInfo.getAppConfig().log(Level.INFO, "Importing to " + filename.getAbsolutePath(), null);
                            if (validateOneToOneSegmentCounts(filename)) {
                                return true;
                            }
                            break;
                        }
                        multiTxlfIt.next(); // skip to the end of file
                    }
                    continue;
                }

                XliffParagraph para = multiTxlfIt.next();

                fromInfo.getAppConfig().speak("");
                phasename = multiTxlfIt.getPhasename();
                XliffParagraph.XliffSegmentIterator segIt = para.getSegmentsIterator();
                while (segIt.hasNext()) {
                    numTxlfSegments++;
                    // On reaching the limit, the fatal message is logged once, the error count
                    // restarts at zero and the running number is taken back. Because the segment
                    // is not consumed, the next pass processes the same segment normally.
                    if (numSegmentErrors >= MAX_ERRORS) {
                        String msg = "The maximum number of errors has been exceeded "
                                + "for file: "
                                + "["
                                + fileId
                                + "] "
                                + filename;
                        fromInfo.getAppConfig().speak(msg);
                        fromInfo.getAppConfig().log(Level.FATAL, msg, null);
                        numSegmentErrors = 0;
                        numTxlfSegments--;
                        continue;
                    }

                    XliffSegment segment = segIt.next();
                    OfflineFID oFid = fromInfo.getOfflineFidMap().get(curFileId);
                    // Offline documents without readable segment ids left hidden segments out,
                    // unless that FID was exported with them. Skipping them here and undoing the
                    // increment keeps the running numbers in step with the offline document.
                    // Example: if segment 3 is hidden, TXLF segment 4 is looked up as "3".
                    if (segment.isHidden() && !oFid.getOfflineDocType().hasReadableSegmentIds() && !oFid.getUseHiddenSegments()) {
                        numTxlfSegments--; // a document without segment ids leaves out the hidden segments
                        continue;
                    }
                    // Composite ids are the TXLF segment id itself; otherwise the key is the
                    // running number within the file as a string.
                    String segId = segIdType.equals(StdRevAppConfig.SegIdType.COMPOSITE.getCodeAsString()) ? segment.getId()
                            : String.valueOf(numTxlfSegments);

                    String physicalIdDesc = makeSegIdPhysicalDescForTxlf(segment.getId());
                    OfflineTu oTu = oTus.get(segId);

                    // TXLF segments with no offline counterpart are left unchanged. Matched ones
                    // get physical id and locales first, because the report and TransCheck use
                    // them.
                    if (oTu != null) {
                        oTu.setSegIdPhysicalDesc(physicalIdDesc);
                        oTu.setSourceLocale(fromInfo.getSrcLocale().toString());
                        oTu.setTargetLocale(fromInfo.getTrgLocale().toString());
                        if (mergeSegment(segId, segment, oTu)) {
                            hasError = true;
                            numSegmentErrors++;
                        }
                    }
                }
                // Writes the paragraph's segment changes back into the document model even when
                // none of its segments changed.
                para.update();
            }

            hasError |= validateOneToOneFids();
            logPreviousSubTotals(null);
        } catch (UserAbortException ex) {
            // TODO add user abort info
            fromInfo.getAppConfig().log(Level.WARN, "User abort.", ex);
            fromInfo.getAppConfig().msgCollector.addMessageToGeneralMsgGrp(Level.WARN, "User abort.", null);
        } catch (Throwable Ex) {
            // Most likely a broken txlf file
            hasError = true;
            fromInfo.getAppConfig().log(Level.ERROR, ExceptionUtils.getMessage(Ex), Ex);
        }
        if (hasError) {
            fromInfo.getAppConfig().speak("Error : some segments were not merged.");
            fromInfo.getAppConfig().log(Level.ERROR, "Some segments were not merged.", null);
        }

        if (fromInfo.getAppConfig().getEventLogReportWriter() != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(isFileChanged() ? HtmlLogFileWriter.LABEL_FILE_CHANGED : HtmlLogFileWriter.LABEL_FILE_UNCHANGED);
            sb.append(" ");
            sb.append(String.valueOf(numMerged));
            sb.append(" of ");
            // Example: "3 of 40 collected segments were merged", where 40 counts every offline
            // segment read, including those never matched.
            sb.append(String.valueOf(fromInfo.getTotalNumOfflineTus()));
            sb.append(" collected segments were merged.");

            fromInfo.getAppConfig().getEventLogReportWriter().log(Level.INFO, sb.toString(), null, fromInfo.getAppConfig().isShowStackTrace());
        }

        return hasError;
    }

    /**
     * Runs the source, comment and target steps in that order. The comment result goes into the
     * target step so that it can pick the target state. Any change marks the offline segment.
     * Outside preview it also counts a merge and sets fileChanged. A TransCheck error returns true
     * without a further log line, since logTransCheckMessage has already logged it; other
     * exceptions are logged against the segment.
     */
    private boolean mergeSegment(String compositeId, XliffSegment segment, OfflineTu oTu) {
        boolean srcChanged = false;
        boolean trgChanged = false;
        boolean cmtChanged = false;
        boolean tuChanged = false;
        try {
            srcChanged = processSource(segment, oTu);
            cmtChanged = processComment(segment, oTu);
            trgChanged = processTarget(segment, oTu, cmtChanged);

            tuChanged = (srcChanged | trgChanged | cmtChanged);

            oTu.setMergeDetectedChangedTarget(tuChanged);
            if (tuChanged) {
                if (isMergePreview) {
                    fileChangePending = true;
                } else {
                    oTu.setNewTargetMerged(true);
                    numMerged++;
                    // Indicate that at least one blob segment was
                    // successfuly merged
                    fileChanged = true;
                }
            }

        } catch (TransCheckException ex) {
            return true;
        } catch (Throwable ex) {
            fromInfo.getAppConfig().log(Level.ERROR, "Segment " + oTu.getCompositeId() + " " + "\n" + ex.getMessage(), null, oTu);
            return true;
        }
        return false;
    }

    /**
     * Merge the source text This essentially a QA routine intended to make sure
     * the offline-segment and txlf segment are in the same "place"
     *
     * TODO: compare explicit source text
     *
     * @param segment
     * @param oTu
     * @return true if the source was modified
     */
    private boolean processSource(XliffSegment segment, OfflineTu oTu) {
        // TODO for the present we simply post any issues to the button balloon
        // message windows
        boolean tuChanged = false;

        XliffSource source = segment.getSource();
        if (source == null) {
            fromInfo.getAppConfig().speak("Txlf <source> not found for segment Id " + segment.getId());
        }

        return tuChanged;
    }

    /**
     * Returns true only when a new target passed TransCheck, or TransCheck was not run. The checks
     * run in order, and each can return false and leave the segment untouched: a source mismatch
     * (when configured), then a locked, hidden or excluded segment whose target would change, then
     * a target that is equal once directional overrides are removed. TransCheck errors are thrown
     * as TransCheckException from logTransCheckMessage. In preview mode the check still runs but
     * nothing is written or logged as a change.
     */
    private boolean processTarget(XliffSegment segment, OfflineTu oTu, boolean hasNewOfflineComment) throws TagConverterException, TransCheckException {
        boolean trgChanged = false;

        TxlfTagConverter tagcvt = new TxlfTagConverter();
        // When the configuration enables it, the converter applies every tag rule while it
        // converts between ptag text and TXLF content.
        tagcvt.setCheckAllTagRules(fromInfo.getAppConfig().isOfrtTagCheck());

        XliffSource source = segment.getSource();
        XliffTarget curTxlfTarget = segment.getTarget();

        PtagString curTargetAsPtagObj = null;
        TranslatableContentBuilder.TranslatableContent newTranslatableContent = null;

        // The offline target is cleaned before any comparison, so the comparisons below and the
        // written target both use the cleaned text.
        oTu.setNewTarget(OfrtUtils.replaceInvalidChars(oTu.getNewTarget(), fromInfo.getAppConfig()));

        // set the source text
        PtagString sourcePtagObj = tagcvt.txlfSourceToPtag(source.getXliffContent());

        oTu.setCurrentSource(sourcePtagObj);

        // set the current target
        curTargetAsPtagObj = curTxlfTarget == null ? new PtagString(PtagString.FilterFormat.TXLF) : tagcvt.txlfTargetToPtag(curTxlfTarget.getXliffContent());

        oTu.setCurrentTarget(curTargetAsPtagObj);

        /* Skip segments whose source text differs from the offline source, if so configured */
        if (fromInfo.getAppConfig().isFromReviewDoNotUpdateIfSourceIsDifferent()) {
            // Compares the ptag form of the current TXLF source with the source that was stored
            // from the offline document.
            if (!oTu.getCurrentSource().getPtagString().equals(oTu.getNewSource())) {
                numSegmentsSkippedDueToSourceDifference++;
                log.debug("Source unequal: current=" + oTu.getCurrentSource().getPtagString() + " new=" + oTu.getNewSource());
                logChangeTracking(Level.WARN, "Segment skipped because source text is different.",
                        oTu.getSegmentId(), null, null, sourcePtagObj.getPtagString(), null, oTu.getNewSource());
                return false;
            }
        }

        /*
         * Locked, excluded and hidden segments are skipped when the offline
         * target differs. Hidden segments may only be updated if the
         * configuration value "FromReview.allowHiddenSegmentUpdate" is set.
         */

        if ((segment.isLocked() || (segment.isHidden() && !fromInfo.getAppConfig().isFromReviewAllowHiddenSegmentUpdate()) ||
                (segment.getTarget() != null && XliffTargetStateEnum.EXCLUDED.equals(segment.getTarget().getState())))
                && (oTu.getCurrentTarget() == null && StringUtils.isNotBlank(oTu.getNewTarget()) || !oTu.getCurrentTarget().getPtagString().equals(oTu.getNewTarget()))) {
            // Txlf segment current target is locked or hidden, but the merge target has changes.
            numSegmentsSkippedDueToLock++;
            log.debug("Segment skipped because it is either locked, hidden or excluded (in txlf): " + segment.getId());
            logChangeTracking(Level.WARN, "Segment skipped because it is either locked, hidden or excluded (in txlf).",
                    oTu.getSegmentId(), sourcePtagObj.getPtagString(), curTargetAsPtagObj.getOrigTxml(),
                    curTargetAsPtagObj.getPtagString(), segment.getTarget() == null ? "null" : segment.getTarget().getXliffContent(), oTu.getNewTarget());

            return false;
        }

        // Removing directional overrides from the current target keeps a right-to-left target that
        // differs only by those marks from being rewritten.
        if (IcuBidiUtil.removeDirectionalOverrides(curTargetAsPtagObj.getPtagString()).equals(oTu.getNewTarget())) {
            return false; // if target is same without BiDi char, just won't merge the target
        }

        // The new ptag target is converted against the source content, from which it takes the
        // tags it refers to.
        newTranslatableContent = tagcvt.ptagToXliffTranslatableContent(oTu.getNewTarget(), source.getXliffContent());

        /*
         * TransCheck
         */
        List<SegmentError> se = null;
        if (transCheck != null) {
            XliffTmSegment tmpSegment = null;
            // TransCheck runs on a temporary segment that holds the new target, so the real TXLF
            // segment is not touched until the check passes. If the temporary segment cannot be
            // built, the target is not merged.
            try {
                tmpSegment = new XliffTmSegment(segment.getSource().getXliffContent(), Locale.makeLocale(oTu.getSourceLocale()),
                        segment.getTarget() != null ? segment.getTarget().getXliffContent() : null, Locale.makeLocale(oTu.getTargetLocale()));
                tmpSegment.updateTarget(newTranslatableContent);
            } catch (Throwable ex) {
                fromInfo.getAppConfig().log(Level.ERROR, "Unable to create temp segment " + segment.getId(), ex);
                return false;
            }
            try {
                se = transCheck.doCheck(tmpSegment, true);
            } catch (Throwable ex) {
                fromInfo.getAppConfig().log(Level.WARN, "TransCheck failed internaly to check the segment " + segment.getId(), ex);
            }
        }
        if (!transCheckHasError(se)) {
            trgChanged = true;
            if (log.isDebugEnabled()) {
                log.debug(HtmlLogFileWriter.LABEL_TRG_MODIFIED + " " + segment.getId());

                log.debug("cur target as XML: " + (curTxlfTarget == null ? "null" : curTxlfTarget.getXliffContent()));

                log.debug("cur target as ptag: " + curTargetAsPtagObj.getPtagString());
                log.debug("offline target as ptag: " + oTu.getNewTarget());
            }

            // In this branch se holds no ERROR entries, so logTransCheckMessage only logs warnings
            // and cannot throw.
            if (se != null && se.size() != 0) {
                logTransCheckMessage(segment.getId(), oTu.getNewTarget(), se, oTu);
            }

            if (!isMergePreview) {
                // Example of the state: a new target with no earlier target gives TRANSLATED;
                // getOfflineState returns TRANSLATED whenever the target is edited, and trgChanged
                // is always true here.
                updateTarget(segment, newTranslatableContent,
                        getOfflineState(curTxlfTarget != null, trgChanged, hasNewOfflineComment), oTu.getCreationDate(),
                        oTu.getCreationUser());
                logChangeTracking(Level.INFO, curTxlfTarget == null ? HtmlLogFileWriter.LABEL_TRG_NEW
                                : HtmlLogFileWriter.LABEL_TRG_MODIFIED, oTu.getSegmentId(), sourcePtagObj.getPtagString(),
                        curTargetAsPtagObj.getOrigTxml(), curTargetAsPtagObj.getPtagString(),
                        segment.getTarget() == null ? "null" : segment.getTarget().getXliffContent(),
                        oTu.getNewTarget());
            }
        } else { // has error
            // se contains at least one ERROR here, so this call logs and then throws. The target
            // stays unmerged and mergeSegment counts a segment error.
            logTransCheckMessage(segment.getId(), oTu.getNewTarget(), se, oTu);
        }

        return trgChanged;
    }

    /**
     * Writes the new content, then stamps phase, state (only when non-null), time, user and tool
     * details onto the new target. The target must be updated first, because the stamps go onto
     * the object that getTarget returns afterwards. The segment is then updated and marked
     * MODIFIED.
     */
    private void updateTarget(XliffSegment segment, TranslatableContentBuilder.TranslatableContent newTranslatableContent,
            XliffTargetStateEnum state, Date creationDate,
            String creationUser) {
        segment.updateTarget(newTranslatableContent);
        if (phasename != null) {
            segment.getTarget().updatePhaseName(phasename);
        }
        if (state != null) {
            segment.getTarget().updateState(state);
        }
        segment.getTarget().updateTimestamp(creationDate);
        segment.getTarget().updateUserName(creationUser);
        segment.getTarget().updateToolName(TOOL_NAME);
        segment.getTarget().updateToolVersion(VERSION);
        segment.update();
        segment.setEditStatus(XliffSegmentEditStatus.MODIFIED);

        if (log.isDebugEnabled()) {
            log.debug("  xml After: " + (segment.getTarget() == null ? "null" : segment.getTarget().getXliffContent()));
        }
    }

    /**
     * Merge the comment if any and return true
     *
     * @param segment
     * @param oTu
     * @return true if any comment(s) were merged
     */
    private boolean processComment(XliffSegment segment, OfflineTu oTu) {
        boolean tuChanged = false;
        XliffSegmentNote lastComment = XliffUtils.getLastXliffNote(segment);

        // trim() is needed for some of the base-64
        // encoded text in order to compare them.
        // It might be because the offline-doc may have an exotic line ending.
        // Windows uses crlf, Unix uses lf, Macs use cr.
        String lastNote = lastComment == null ? "" : lastComment.getNote().trim();
        String lastAnnotation = lastComment == null ? "" : "From: " + lastComment.getFrom() + " " + lastNote;

        if (!oTu.isNoteExcluded() && !lastNote.equals(oTu.getNote().trim()) && StringUtils.isNotBlank(oTu.getNote())) {
            addSegmentNote(segment, oTu.getCreationUser(), oTu.getCreationDate(), XliffSegmentNoteType.REVIEW, oTu.getNote().trim());
            tuChanged = true;
        }

        if (!oTu.getRtfComments().isEmpty()) {
            for (OfflineComment comment : oTu.getRtfComments()) {
                if (lastAnnotation.equals(comment.getText().trim())) {
                    continue;
                }
                addSegmentNote(segment, comment.getAuthor(), comment.getTimestamp(), XliffSegmentNoteType.REVIEW, comment.getText());
                tuChanged = true;
            }
        }
        return tuChanged;
    }

    /**
     * Needs both locales. A user config path that is given but missing disables TransCheck and
     * returns null, and mergeTus treats that as an error. Without a user path, the bundled XML
     * resource is read. If no config was obtained from the default resource, TransCheck is built
     * with default settings instead of failing. Any other exception returns null.
     */
    private TransCheck initTransCheck(Locale srcLocale, Locale trgLocale, String userConfigPath) {
        File userConfig = null;
        if (StringUtils.isNotBlank(userConfigPath)) {
            userConfig = new File(userConfigPath);
            if (!userConfig.exists()) {
                fromInfo.getAppConfig().log(Level.FATAL, "TransCheck disabled, user configuration not found: \n" + userConfigPath, null);
                return null;
            }
        }
        if (srcLocale == null) {
            fromInfo.getAppConfig().log(Level.ERROR, "TransCheck : The source locale is undefined.", null);
            return null;
        }
        if (trgLocale == null) {
            fromInfo.getAppConfig().log(Level.ERROR, "TransCheck : The target locale is undefined.", null);
            return null;
        }
        try {
            TransCheck tc = null;
            Exception exLoad = null;
            TransCheckConfig tcConfig = null;
            String defaultConfigPath = "properties/offlinereview/transcheck-ap4-txlf.xml";
            if (userConfig != null) {
                fromInfo.getAppConfig().log(Level.INFO, "TransCheck config: " + userConfig.getPath(), null);
                try (InputStream ins = new FileInputStream(userConfig)) {
                    tcConfig = TransCheckConfigHelper.getTransCheckConfigFromStream(ins);
                }
            } else {
                fromInfo.getAppConfig().log(Level.INFO, "TransCheck config: using default values " + defaultConfigPath, null);
                try (InputStream ins = FromReviewMultiTxlf.class.getClassLoader().getResourceAsStream(defaultConfigPath)) {
                    tcConfig = TransCheckConfigHelper.getTransCheckConfigFromStream(ins);
                } catch (Exception ex) {
                    exLoad = ex;
                }
            }
            if (tcConfig != null) {
                tc = new TransCheck(srcLocale, trgLocale, tcConfig);
            } else {
                tc = new TransCheck(srcLocale, trgLocale, new TransCheckConfig());
                fromInfo.getAppConfig().log(Level.WARN, "TransCheck config: Unable to load user specified configuration file, " + "switching to internal-default values", exLoad);
            }
            return tc;
        } catch (Exception ex) {
            fromInfo.getAppConfig().log(Level.ERROR, "TransCheck configuration error.", ex);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Logs each entry with its segment id, type and comment: ERROR entries at error level, WARNING
     * entries at warning level. The buffer is cleared only after those two severities, so entries
     * of any other severity are prefixed to the next logged message. The exception is thrown after
     * the loop so that every entry is logged before it.
     */
    private void logTransCheckMessage(String compId, String offlineTarget, List<SegmentError> se, OfflineTu oTu) throws TransCheckException {
        boolean hasError = false;
        StringBuffer sb = new StringBuffer();
        for (SegmentError segmentError : se) {
            sb.append(compId);
            sb.append("\nTransCheck");
            sb.append("\n");
            sb.append(segmentError.getErrorType());
            sb.append(" : ");
            sb.append(segmentError.getErrorComment());
            if (segmentError.getErrorSeverity().equals(ValidationResultType.ERROR)) {
                fromInfo.getAppConfig().log(Level.ERROR, sb.toString(), null, oTu);
                hasError = true;
                sb = new StringBuffer();
            } else if (segmentError.getErrorSeverity().equals(ValidationResultType.WARNING)) {
                fromInfo.getAppConfig().log(Level.WARN, sb.toString(), null, oTu);
                sb = new StringBuffer();
            }
        }
        if (hasError) {
            throw new TransCheckException("TransCheck QA reported errors.");
        }
    }

    /**
     * A null or empty list counts as no error, so unchecked segments are merged.
     */
    private boolean transCheckHasError(List<SegmentError> se) {
        if (se != null && se.size() != 0) {
            for (SegmentError segmentError : se) {
                if (segmentError.getErrorSeverity().equals(ValidationResultType.ERROR)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes one report entry only when a report writer exists. The diff compares the old and new
     * targets word by word, ignoring tags. It is cleaned up semantically and passed with a
     * placeholder that the writer fills with the formatted diff. The XML before and after are
     * appended only when the configuration asks for them.
     */
    private void logChangeTracking(Level level, String HTMLLabelFormatFlag, String compId, String curSourcePtag, String orgTargetElemAsXml, String curTargetPtag,
            String newTargetElemAsXml, String newTargetPtag) {
        if (fromInfo.getAppConfig().getEventLogReportWriter() != null) {
            List<DiffMatchPatch2.Diff> diffs = dmp.diffMainAtWordLevelIgnoreTags(curTargetPtag, newTargetPtag);
            dmp.diffCleanupSemantic(diffs); // Semantically significant

            StringBuffer sb = new StringBuffer(" Segment " + compId + " : " + HTMLLabelFormatFlag);
            if (StringUtils.isNotBlank(curSourcePtag)) {
                sb.append("\n           Source: " + curSourcePtag);
            }
            sb.append("\n           Target     : ");
            sb.append(HtmlLogFileWriter.PLACEHOLDER_FORMATTED_DIFF);
            if (fromInfo.getAppConfig().isFromReviewReportShowXml() && orgTargetElemAsXml != null) {
                sb.append("\n   XML Before: " + orgTargetElemAsXml);
            }
            if (fromInfo.getAppConfig().isFromReviewReportShowXml() && newTargetElemAsXml != null) {
                sb.append("\n           XML After: " + newTargetElemAsXml);
            }
            fromInfo.getAppConfig().getEventLogReportWriter().log(level, sb.toString(), diffs, null, true);
        }
    }

    /**
     * Only isEdited affects the result: any edited target gives TRANSLATED, and every other case
     * gives null, which leaves the state unchanged. Example: existing target, not edited, new
     * comment gives null.
     */
    private XliffTargetStateEnum getOfflineState(boolean isPreExisting, boolean isEdited, boolean isNewComment) {
        if (!isPreExisting && !isEdited && !isNewComment) {
            return null; // do nothing
        } else if (!isPreExisting && !isEdited && isNewComment) {
            return null; // do nothing
        } else if (!isPreExisting && isEdited && !isNewComment) {
            return XliffTargetStateEnum.TRANSLATED;
        } else if (!isPreExisting && isEdited && isNewComment) {
            return XliffTargetStateEnum.TRANSLATED;
        } else if (isPreExisting && !isEdited && !isNewComment) {
            return null; // do nothing
        } else if (isPreExisting && !isEdited && isNewComment) {
            return null; // do nothing
        } else if (isPreExisting && isEdited && !isNewComment) {
            return XliffTargetStateEnum.TRANSLATED;
        } else if (isPreExisting && isEdited && isNewComment) {
            return XliffTargetStateEnum.TRANSLATED;
        } else
        // do nothing
        {
            return null;
        }
    }

    /**
     * Each added note is also written to the user log and so appears in the report.
     */
    private void addSegmentNote(XliffSegment segment, String from, Date timestamp, XliffSegmentNoteType type, String note) {
        segment.addSegmentNote(from, timestamp, type, note);
        if (log.isDebugEnabled()) {
            log.debug(HtmlLogFileWriter.LABEL_CMT_NEW + " " + segment.getId() + ": " + note);
        }
        fromInfo.getAppConfig().log(Level.INFO, HtmlLogFileWriter.LABEL_CMT_NEW + "\n" + segment.getId() + ": " + note, null);
    }

    /**
     * Logs the skip counters of the file that is ending, if any, then switches curFileId to the
     * next file and resets the counters. mergeTus calls it with null after the last file so that
     * the final file's counters are also logged.
     */
    private void logPreviousSubTotals(String nextFileId) {
        if (curFileId != null) {
            if (numSegmentsSkippedDueToSourceDifference != 0) {
                fromInfo.getAppConfig().log(Level.WARN, "Segments skipped because source text is different: " + numSegmentsSkippedDueToSourceDifference, null);
            }

            if (numSegmentsSkippedDueToLock != 0) {
                fromInfo.getAppConfig().log(Level.WARN, "Total number of segment skipped: " + numSegmentsSkippedDueToLock, null);
            }
        }

        curFileId = nextFileId;
        numSegmentsSkippedDueToSourceDifference = 0;
        numSegmentsSkippedDueToLock = 0;
    }

    /**
     * Deletes any earlier report in the output directory and closes any open writer before
     * creating a new one. Segment-level changes are logged at INFO, so they appear only when the
     * configuration asks for segment changes; otherwise the report keeps warnings and above. A
     * failure here is only logged, so the writer may be null, which is why every report call
     * checks for it.
     */
    public void initEventLogReportWriter(String outputDir) {
        logPath = new File(outputDir, StdRevAppConfig.makeFromReviewReportFname());
        try {
            FileUtils.deleteQuietly(logPath);
            closeEventLogReportWriter();
            fromInfo.getAppConfig().setEventLogReportWriter(
                    new HtmlLogFileWriter(fromInfo.getAppConfig().getFromReviewReportShowSegmentChanges() ? Level.INFO : Level.WARN, logPath,
                            "Bilingual Review Import Summary", fromInfo.getAppConfig().getRGBPtagFG()));
            if (fromInfo.isTargetRtl()) {
                fromInfo.getAppConfig().getEventLogReportWriter().setRtlDiff();
            }
        } catch (Throwable ex) {
            log.warn("ERROR : Cannot initialize report file..." + ex.getMessage());
        }
    }

    /**
     * Clearing the writer after closing it makes a second call harmless; merge's finally block and
     * main2 both call it.
     */
    public void closeEventLogReportWriter() {
        if (fromInfo.getAppConfig().getEventLogReportWriter() != null) {
            fromInfo.getAppConfig().getEventLogReportWriter().close();
            fromInfo.getAppConfig().setEventLogReportWriter(null);
        }
    }

    /**
     * Takes per-file success, warning and failure counts for offline documents and TXLF files from
     * the message collector and writes them as the report's import summary.
     */
    private void writeReportSummary() {
        if (fromInfo.getAppConfig().getEventLogReportWriter() != null) {
            int docSuccess = fromInfo.getAppConfig().getMessageCollector().getNumDocFilesSuccessful();
            int docSuccessWithWarnings = fromInfo.getAppConfig().getMessageCollector()
                    .getNumDocFilesSuccessfulWithWarnings();
            int docFailed = fromInfo.getAppConfig().getMessageCollector().getNumDocFilesFailed();

            int txlfUpdateSuccess = fromInfo.getAppConfig().getMessageCollector()
                    .getNumTxlfFilesSuccessful();
            int txlfUpdateSuccessWithWarnings = fromInfo.getAppConfig().getMessageCollector()
                    .getNumTxlfFilesSuccessfulWithWarnings();
            int txlfUpdateFailed = fromInfo.getAppConfig().getMessageCollector().getNumTxlfFilesFailed();

            fromInfo.getAppConfig().getEventLogReportWriter().logImportSummary(docSuccess,
                    docSuccessWithWarnings, docFailed, txlfUpdateSuccess, txlfUpdateSuccessWithWarnings,
                    txlfUpdateFailed);
        }
    }

    // Todo: adapt for the junit test for one to one
    public void unitTestSimulateReadDocs(StdRevAppConfig.SegIdType segIdType) {
        this.segIdType = segIdType.getCodeAsString();
    }
}
