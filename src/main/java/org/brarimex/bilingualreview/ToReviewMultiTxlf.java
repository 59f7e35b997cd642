/*
 * Converts a directory of TXLF files into one or more offline bilingual review documents and
 * writes an HTML summary report. main2 parses and checks the command-line options, builds a
 * ToReviewMultiInfo and a converter, sets up the report writer and optional glossary term
 * highlighting, then runs convert and always releases the glossaries and report in its finally
 * block. convert walks a MultiTxlfIterator paragraph by paragraph; whenever the iterator asks for
 * a new output, the current document is finished and saved and the next one is opened, named
 * either after the input file or after a bundle counter. Each segment is filtered, rendered as
 * source and target PtagStrings with a score label, and written with its notes and term hits. The
 * fields carry state between these methods: the open document, the pending input-file marker, the
 * per-file sequential segment counter and the error count. Every failure path returns true, which
 * main2 maps to exit code -1.
 */
package org.brarimex.bilingualreview;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.glossary.GlossaryManager2;
import org.brarimex.bilingualreview.msg.MessageCollector;
import org.brarimex.bilingualreview.ptag2.PtagString;
import org.brarimex.bilingualreview.ptag2.TxlfTagConverter;
import org.brarimex.bilingualreview.rtf.OfflineDocument;
import org.brarimex.bilingualreview.rtf.OfflineDocumentFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.BrowserLauncher;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.tm3.api.glossary.SegmentTermHit;

/**
 * Convert a list of txlf files into an offline review document legible directly in
 * Microsoft Word.
 * 
 */
public class ToReviewMultiTxlf extends AbstractConverter {

    static Log log = LogFactory.getLog(ToReviewMultiTxlf.class);

    public static final String PRODUCTNAME = "ToReviewMultiTxlf v"
            + AbstractConverter.VERSION;

    public static final String COMPANY = "TDC/TPT";
    /**
     * Created anew by each convert call and disposed in its finally block; it decides where
     * bundles and input files begin.
     */
    MultiTxlfIterator multiFileIt = null;

    private Map<File, String> txlfMap = null;
    private File outputDir = null;
    /**
     * Bundle counter, pre-incremented in setOutputFile, so the first bundled output gets number 1.
     */
    private int outputCnt = 0;
    /**
     * Filled with the configured base name and the bundle suffix, e.g. "review" and "-2of3" give
     * "review-2of3.txlf".
     */
    private final String outputNameFmt = "%s%s.txlf";
    private File outputFile = null;
    /**
     * Limit for the circuit breaker in writeSegments; the run stops once numSegmentErrors is
     * greater than this value.
     */
    private int MAX_ERRORS = 100;
    private ToReviewMultiInfo toInfo = null;
    private StdRevAppConfig appConfig = null;
    private File logPath = null;

    /**
     * Reset to 0 at each input-file boundary and incremented for every segment, skipped or not, so
     * sequential ids start at 1 in each file.
     */
    private int nextSequentialSegId = 0;

    private Locale sourceLocale;

    private Locale targetLocale;
    // TODO get Doc header locale
    private String headerLocale;
    /**
     * 0 packs every input file into one output, 1 gives one output per input file, and n greater
     * than 1 packs n input files into each output.
     */
    private int splitOutputAt = 0;

    /**
     * Only incremented on paths that end the run at once, so it counts the fatal stops.
     */
    private int numSegmentErrors = 0;
    private OfflineDocument offlineDocument = null;
    /**
     * Format pattern with a %s slot for the bundle number, or empty when there is a single bundle;
     * set by convert before any output file is named.
     */
    private String bundleSubName = "";
    /**
     * Set from the iterator only on the paragraph that starts a new input file, and read by
     * setOutputFile when splitOutputAt is 1, so it must be set before startDocument runs and
     * cleared only after the skeleton line has been written.
     */
    private File curInputFilename;
    private String curInputFileId;

    /*
     * Program entry point.
     */
    public static void main(String[] argv) {
        // main2 returns 0 on success and -1 on any error, and that value becomes the process exit
        // status.
        System.exit(main2(argv));
    }

    /**
     * Program entry point.
     */
    public static int main2(String[] argv) {
        StdRevAppConfig appConfig = null;
        ToReviewMultiTxlf converter = null;
        Locale srcLocale = null;
        Locale trgLocale = null;
        File outputDirectory = null;
        int splitOutputAt = 0;
        boolean hasError = false;
        boolean viewLog = false;
        GlossaryManager2 glossaryManager = null;

        try {
            // Configuration starts from an empty properties set; a file given with -c is layered
            // on top, which is why the usage text asks for -c before the other switches.
            appConfig = new StdRevAppConfig(new PropertiesConfiguration());
            appConfig.setListener(new CommandLineListener());
            appConfig.setMessageCollector(
                    new MessageCollector(Level.INFO));
            appConfig.speakProgressStart(getCopyrightForCmdline());

            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                               "Usage: java ExportTxlfToBilingualReview -l srcLocale -p trgLocale [-o directory] [-s bundlesize] txlf directory",
                               "", "Options:",
                               "\t-b base output filename (no extension).",
                               "\t-c configuration file (specify this argument first, followed by other switches)",
                               "\t-d create a default configuration file",
                               "\t-e do not break on paragraph boundary.",
                               "\t-f output format can be one of doc, docm, docx, dot, dotm (default doc)",
                               "\t-g num: output type 0 through 9, 0=table default, 4=Trados Paragraphs (default 0)",
                               "\t-j insert one header on the first table.",
                               "\t-m exclude custom attributes.",
                               "\t-n exclude the notes column.",
                               "\t-l locale: source locale.",
                               "\t-p locale: target locale.",
                               "\t-o directory: output directory (optional only when splitOutputAt = 1).",
                               "\t-s num: 0 pack all files into one. 1 use original filenames. (num)>1 pack num files into each offline file.",
                               "\t-v view HTML log in Browser.", "",
                               "\tExit codes:",
                               "\t 0 Success", "\t-1 Error", "" });
            // Only the option letters listed here take a value, read by getStringParameter; the
            // others are plain flags.
            getopt.parseArgumentTokens(argv,
                                       new char[] { 'b', 'c', 'f', 'g', 'l',
                                                   'o', 'p', 's' });
            int errval = -1;
            // Options are handled in command-line order, and every invalid value prints the usage
            // and returns -1 at once.
            for (int c = -1; (c = getopt.getArguments()) != -1;) {
                switch (c) {
                case 'b':
                    String temp = getopt.getStringParameter();
                    appConfig.setToReviewMultiBasename(temp);
                    break;
                case 'c':
                    temp = getopt.getStringParameter();
                    log.info("Adding configuration. " + temp);
                    // A missing configuration file is fatal rather than ignored, because later
                    // options may depend on the values it holds.
                    if (new File(temp).exists()) {
                        PropertiesConfiguration userConfig = new PropertiesConfiguration(
                                temp);
                        appConfig.configuration.addConfiguration(userConfig,
                                                                 "CmdLineConfigurationFile");
                    } else {
                        System.err.println("Configuration file not found: "
                                           + temp);
                        getopt.printUsage();
                        return errval;
                    }
                    break;
                case 'd':
                    // Writes the default configuration to glbr.properties in the current working
                    // directory and exits with 0 without converting anything.
                    File cfg = new File("glbr.properties");
                    PrintWriter pw = new PrintWriter(cfg);
                    StdRevAppConfig.getDefaultConfig(pw);
                    System.err.println("Created " + cfg.getAbsolutePath());
                    return 0; // no error
                case 'e':
                    appConfig.setToReviewBreakTableOnParaBoundary(false);
                    break;
                case 'f':
                    temp = getopt.getStringParameter();
                    log.info("Requested output format " + temp);
                    // The setter returns true when it rejects the extension, so a true result is
                    // treated as an invalid format.
                    if (appConfig.setToReviewOutputExtension(temp)) {
                        System.err.println("Invalid output format : " + temp);
                        getopt.printUsage();
                        return errval;
                    }
                    break;
                case 'g':
                    temp = getopt.getStringParameter();
                    try {
                        int docType = Integer.parseInt(temp);
                        // Any failure here, a non-number or a type code that cvtIntToDocType does
                        // not accept, falls into the catch and ends the run.
                        appConfig.setToReviewFormat(StdRevAppConfig.cvtIntToDocType(docType));
                        log.info("Requested output type "
                                 + appConfig.getReviewFormat().getName());
                    } catch (Exception e) {
                        System.err.println("Invalid output type : " + temp);
                        getopt.printUsage();
                        return errval;
                    }
                    break;
                case 'j':
                    appConfig.setToReviewInsertOneHeader(true);
                    break;
                case 'l':
                    temp = getopt.getStringParameter();
                    // Locales must pass checkLocale, e.g. "en-US", before makeLocale is called;
                    // anything else ends the run.
                    if (Locale.checkLocale(temp)) {
                        srcLocale = Locale.makeLocale(temp);
                    } else {
                        System.err.println("Invalid locale -l " + temp
                                           + ", specify as XX-YY.\n");
                        getopt.printUsage();
                        return errval;
                    }
                    break;
                case 'm':
                    appConfig.setToReviewCustomAttributes(false);
                    break;
                case 'n':
                    appConfig.setToReviewExcludeNotesCol(true);
                    break;
                case 'o':
                    temp = getopt.getStringParameter();
                    // A missing output directory is created, including its parents, while an
                    // existing plain file at that path is rejected.
                    outputDirectory = new File(temp);
                    if (!outputDirectory.exists()) {
                        outputDirectory.mkdirs();
                    } else if (!outputDirectory.isDirectory()) {
                        System.err.println("Output directory '" + temp
                                           + "' is not a directory.\n");
                        getopt.printUsage();
                        return errval;
                    }
                    break;
                case 'p':
                    temp = getopt.getStringParameter();
                    if (Locale.checkLocale(temp)) {
                        trgLocale = Locale.makeLocale(temp);
                    } else {
                        System.err.println("Invalid locale -p " + temp
                                           + ", specify as XX-YY.\n");
                        getopt.printUsage();
                        return errval;
                    }
                    break;
                case 's':
                    temp = getopt.getStringParameter();
                    try {
                        splitOutputAt = Integer.parseInt(temp);
                        // Negative values are sent to the same catch as unparsable text, so "-3"
                        // and "abc" give the same message; 0 is accepted.
                        if (splitOutputAt < 0) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException ex) {
                        System.err.println("Invalid number -s " + temp
                                           + ", specify a positive int.\n");
                        getopt.printUsage();
                        return errval;
                    }
                    break;
                case 'v':
                    viewLog = true;
                    break;
                default:
                    // -h only prints the usage
                    if (c != 'h') {
                        System.err.println("Unrecognized option -" + (char) c
                                           + ".\n");
                    }
                    getopt.printUsage();
                    return errval;
                }
            }

            if (srcLocale == null) {
                System.err.println("Source locale not set, use -l XX-YY.\n");
                getopt.printUsage();
                return errval;
            }
            if (trgLocale == null) {
                System.err.println("Target locale not set, use -p XX-YY.\n");
                getopt.printUsage();
                return errval;
            }

            // With -s 1 the output directory may be left out; setOutputFile then uses each input
            // file's own path as the output path.
            if (outputDirectory == null && splitOutputAt != 1) {
                System.err.println("Missing required output directory, specify with -o.\n");
                getopt.printUsage();
                return errval;
            }

            // The remaining non-option argument must be exactly one input directory.
            List<String> fileNames = getopt.getAllFiles();
            if (fileNames.size() == 0) {
                System.err.println("Specify the directory to process.\n");
                getopt.printUsage();
                return errval;
            } else if (fileNames.size() > 1) {
                System.err.println("Specify only one directory to process at a time.\n");
                getopt.printUsage();
                return errval;
            }

            File inputDirectory = new File(fileNames.get(0));
            if (!inputDirectory.isDirectory()) {
                System.err.println("Specified file '" + fileNames.get(0)
                                   + "' is not a directory.\n");
                getopt.printUsage();
                return errval;
            }

            // The map's key set supplies the TXLF files; an empty map ends the run before any
            // converter or report is created.
            Map<File, String> txlfMap = XliffUtils.getTxlfMap(inputDirectory);
            if (txlfMap.isEmpty()) {
                System.err.println("Specified directory '" + fileNames.get(0)
                                   + "' contains no TXLF files.\n");
                getopt.printUsage();
                return errval;
            }

            ToReviewMultiInfo info = new ToReviewMultiInfo(appConfig, txlfMap,
                                                           srcLocale, trgLocale,
                                                           outputDirectory,
                                                           splitOutputAt);
            // The constructor rejects map entries that are directories and prepares the document
            // factory in the shared configuration.
            converter = new ToReviewMultiTxlf(info);
            // The HTML report is placed in the input directory; this must follow construction
            // because it reads the converter's target locale.
            converter.initEventLogReportWriter(fileNames.get(0));

            // Glossaries are loaded only when term highlighting is on, and the manager is
            // registered as the configuration's glossary callback.
            if (appConfig.isToReviewTermHighlight()) {
                glossaryManager = new GlossaryManager2(appConfig);
                glossaryManager.init();
                appConfig.setGlossaryCallback(glossaryManager);
            }
            // convert returns true when any error occurred during writing or in the iterator.
            hasError = converter.convert();

        } catch (Throwable ex) {
            // Any exception or error escaping setup or conversion is printed, logged as fatal and
            // turned into exit code -1.
            ex.printStackTrace();
            appConfig.log(Level.FATAL, ex.getMessage(), ex);
            hasError = true;
        } finally {
            // Glossaries are released even after a failure; a failure while releasing them is only
            // reported and does not change the exit code.
            if (glossaryManager != null) {
                try {
                    glossaryManager.destroyAllGlossaries();
                } catch (Exception e) {
                    System.err.println("Could not destroy all glossaries.");
                }
            }
            // Closing the report a second time is harmless, since closeEventLogReportWriter does
            // nothing once the writer is null.
            if (converter != null) {
                converter.closeEventLogReportWriter();
            }
            // The report opens in a browser when -v was given, or when the configuration asks for
            // it after an error, and only if the report file exists.
            if ((viewLog || (appConfig.isViewLogUponError() && hasError))
                && converter != null && converter.logPath != null
                && converter.logPath.exists()) {
                // The file URL is wrapped in double quotes, presumably so that a path with spaces
                // reaches the browser launcher as one argument.
                String logUrl = "\"file://"
                                + converter.logPath.getAbsolutePath() + "\"";
                try {
                    BrowserLauncher.openURL(logUrl, true);
                } catch (IOException ex) {
                    // Unable to bring up browser.
                }
            }
        }

        // On failure the final progress message points to the report path, or to "null" when no
        // report was set up.
        if (hasError) {
            appConfig.speakProgressDone("See log "
                                        + (converter == null
                                           || converter.logPath == null
                                                                       ? "null"
                                                                       : converter.logPath));
        }
        return hasError ? -1 : 0;
    }

    /**
     * Constructor.
     * 
     */
    public ToReviewMultiTxlf(ToReviewMultiInfo toInfo) {

        this.toInfo = toInfo;
        appConfig = toInfo.getAppConfig();

        txlfMap = toInfo.getTxlfMap();
        outputDir = toInfo.getOutputPath();
        sourceLocale = toInfo.getSrcLocale();
        targetLocale = toInfo.getTrgLocale();
        splitOutputAt = toInfo.getSplitOutputAt();

        // Only the key set is checked; the String values are passed on unchanged to the iterator.
        for (File file : txlfMap.keySet()) {
            if (file.isDirectory()) {
                throw new RuntimeException(
                                           "An input file cannot be a directory.");
            }

        }

        // The document factory is initialized once per converter, before convert asks
        // OfflineDocumentFactory for writers.
        this.toInfo.getAppConfig().initAsposeFactory();

    }

    /**
     * Write all input files into the offline documents.
     */
    public boolean convert() {
        boolean hasError = false;
        // The iterator is built from the same split setting used for naming, so its requests for
        // new output match the names made in setOutputFile.
        multiFileIt = new MultiTxlfIterator(appConfig, txlfMap, splitOutputAt);
        appConfig.log(Level.INFO, PRODUCTNAME, null);
        appConfig.log(Level.INFO, "Bilingual Review Export", null);

        // With one bundle no suffix is added; with e.g. 3 bundles the pattern becomes "-%sof3",
        // later formatted as "-1of3", "-2of3" and so on.
        bundleSubName = multiFileIt.getTotalBundleCnt() == 1 ? ""
                                                             : "-%sof"
                                                               + multiFileIt.getTotalBundleCnt();

        try {
            appConfig.speakProgressStart("Creating offline documents.");
            // writeSegments returns true on any fatal error; the report summary is still written
            // afterwards.
            hasError |= writeSegments(multiFileIt);
            writeReportSummary();
            appConfig.speakProgressDone(hasError ? "Completed with error."
                                                 : "Done.");
        } catch (UserAbortException ex) {
            // A user abort is logged as a warning but does not by itself set hasError, so the
            // result then depends only on the iterator.
            appConfig.log(Level.WARN, "User abort.", ex);
            appConfig.msgCollector.addMessageToGeneralMsgGrp(Level.WARN,
                                                             "User abort.",
                                                             null);
            /*
             * Do not emit "Errors."; the user clicked cancel.
             */
        } finally {
            // Errors the iterator recorded while reading input are merged into the result even
            // when writing succeeded.
            hasError |= multiFileIt.hasError();
            multiFileIt.dispose();
            // The report is closed here, after writeReportSummary has had the chance to add the
            // totals.
            closeEventLogReportWriter();
        }

        return hasError;
    }

    /**
     * Now write the paragraphs and segments one at a time.
     * 
     */
    private boolean writeSegments(MultiTxlfIterator multiIt) {
        // Always false here; it is passed through to the document writer for paragraph and segment
        // output.
        boolean isSub = false;

        // True only for the first paragraph written after a new document has been started; the
        // writer uses it to treat that separator differently.
        boolean isFirstSegmentOfDocument = true;
        int tuCnt = 0;
        XliffParagraph para;
        String contextUrl;

        /*
         * Iterate over all paragraphs in all input files, then iterate over all
         * segments in each paragraph. Create one offline document per bundle.
         * Move from one input document to the next is not reported if the input
         * documents are concatenated into one offline document.
         */
        for (; multiIt.hasNext();) {

            // Each paragraph comes from the iterator in input order across all files; its segments
            // are written after its separator.
            para = multiIt.next();

            // The context URL is an optional user attribute and may be null; it is passed on to
            // the separator and to every segment of the paragraph.
            contextUrl = para.getUserAttributes()
                                     .get("context_url");

            try {
                appConfig.speak("");

                // Both markers are non-null only on the paragraph where a new input file begins,
                // and they must be read before a new output is started because setOutputFile uses
                // the file name.
                curInputFilename = multiIt.hasBoundaryCrossingFilename();
                curInputFileId = multiIt.hasBoundaryCrossingFileId();

                // The previous document is finished and saved before the next one is opened, so at
                // most one offline document is open at a time.
                if (multiIt.hasRequestForNewOutput()) {
                    if (endDocument()) {
                        return true; // Error: endDocument() will log error
                    }
                    if (startDocument()) {
                        return true; // Error: startDocument() will log error
                    }
                    isFirstSegmentOfDocument = true;
                }

                // Runs once per input file: it reports progress, resets the sequential ids and
                // writes a skeleton line naming the file.
                if (curInputFilename != null || curInputFileId != null) {
                    // Progress is an integer percentage of input files reached, e.g. file 3 of 8
                    // gives 100 * 3 / 8 = 37.
                    appConfig.speakProgress(multiIt.getInputFileCount(),
                                            100 * multiIt.getInputFileCount()
                                                / multiIt.getTotalInputFileCount(),
                                            curInputFilename == null ? curInputFileId : curInputFilename.getName());
                    nextSequentialSegId = 0;
                    StringBuilder sb = new StringBuilder();
                    if (curInputFileId != null) {
                        sb.append("<FID>" + curInputFileId + "</FID>");
                    }
                    if (curInputFilename != null) {
                        sb.append(" " + curInputFilename.getName());
                    }
                    // The skeleton line holds the file id inside FID markers followed by the file
                    // name, e.g. "<FID>f1</FID> a.txlf"; either part is left out when it is null.
                    offlineDocument.writeSkeleton(sb.toString());
                    appConfig.log(Level.INFO, "Processing "
                                              + (curInputFilename == null ? curInputFileId
                                                      : OfrtUtils.shortPath(curInputFilename.getAbsolutePath(),
                                                                    appConfig.getMaxPath())),
                                  null);
                    // Execute exactly once
                    curInputFilename = null;
                    curInputFileId = null;
                }

                // offlineDocument must already exist here; if no document had been started the
                // call throws and the run stops as a fatal error.
                offlineDocument.writeParagraphSeparator(para.getId(),
                                                        isFirstSegmentOfDocument,
                                                        isSub, contextUrl);
                isFirstSegmentOfDocument = false;
            } catch (UserAbortException ex) {
                // bubble up to caller
                throw ex;
            } catch (Exception ex) {
                appConfig.log(Level.ERROR,
                              "Unable to write paragraph separator", ex);
                // Failures while writing a separator stop the whole conversion; only a user abort
                // is passed up unchanged.
                numSegmentErrors++;
                return true; // fatal error -- cannot continue
            }
            try {

                // Segments are written in paragraph order; the first failure stops all further
                // output.
                XliffParagraph.XliffSegmentIterator segIt = para.getSegmentsIterator();
                for (XliffSegment segment; segIt.hasNext();) {
                    // Circuit breaker.
                    if (numSegmentErrors > MAX_ERRORS) {
                        // Checked before each segment so that a run with too many errors stops
                        // instead of going on.
                        appConfig.log(Level.FATAL,
                                      "The maximum number of errors has been exceeded. ("
                                                              + MAX_ERRORS
                                                              + ")",
                                      null);
                        return true;
                    }

                    segment = segIt.next();

                    String compId = segment.getId();
                    // A segment without an id ends the conversion with an error result and no
                    // message of its own.
                    if (StringUtils.isEmpty(compId)) {
                        numSegmentErrors++;
                        return true; // fatal error -- segment has no id
                    }

                    try {
                        // The glossary hits come from the iterator, keyed by segment id; only
                        // segments actually written add to the unit count.
                        if (writeSegment(contextUrl, isSub, segment,
                                         multiIt.getSegmentTermHits(segment.getId()),
                                         offlineDocument)) {
                            tuCnt++;
                        }
                    } catch (Exception ex) {
                        appConfig.log(Level.ERROR,
                                      "Unable to convert the segment [paraId="
                                                                    + para.getId()
                                                                    + ", segmentId="
                                                                    + compId
                                                                    + "].",
                                      ex);
                        numSegmentErrors++;
                        return true; // fatal error -- cannot continue
                    }
                } // for each segment
            } catch (UserAbortException ex) {
                // bubble up to caller
                throw ex;
            } catch (Exception ex) {
                // Errors thrown by the segment iterator itself end up here and stop the run.
                appConfig.log(Level.ERROR,
                              "Unable to write paragraph separator", ex);
                numSegmentErrors++;
                return true; // fatal error -- cannot continue
            }
        } // for each paragraph

        /*
         * End document everytime, so that the
         * offlineDocument.insertUserInstructionsAndSaveAs() is called, even if no
         * translatable segments were found. The user expects to see this
         * document but it will not appear in the numFileCount.
         */
        if (endDocument()) {
            return true;
        }
        // Reports the number of segments written, without the ones skipped by the filters in
        // writeSegment.
        String msg = String.valueOf(tuCnt) + " tus written.";
        if (log.isDebugEnabled()) {
            log.debug(msg);
        }
        appConfig.log(Level.INFO, msg, null);

        return false;
    }

    /*
     * Write the source and target of this segment to the offline document.
     * Returns false if the segment is skipped.
     */
    private boolean writeSegment(String contextUrl,
                                 boolean isSub,
                                 XliffSegment segment,
                                 List<SegmentTermHit> segmentTermHits,
                                 OfflineDocument offlineDocument) throws Exception {
        // Incremented before the skip checks, so skipped segments still use up a sequential number
        // and the written ids can have gaps, e.g. 1, 3, 4.
        nextSequentialSegId++;

        // Optionally skip exacts
        if (appConfig.getReviewFormat().hasReadableSegmentIds() == true) {
            // Exact matches (score 100) and excluded targets are dropped only for formats whose
            // segment ids can be read back; other formats keep every segment.
            if (segment.getTarget() != null
                && segment.getTarget().getScore().getValue() == 100
                && appConfig.isExcludeExacts() == true) {
                return false;
            }
            if (segment.getTarget() != null && XliffTargetStateEnum.EXCLUDED.equals(segment.getTarget().getState())) {
            	return false;
            }
        }

        // Hidden segments are written only when the configuration asks for them.
        if (segment.isHidden() == true
            && appConfig.isToReviewUseHiddenSegments() == false) {
            return false;
        }

        XliffSource source = segment.getSource();
        XliffTarget target = segment.getTarget();

        // source and target must pass all the preceding bail out operations
        // and the segment identifier is valid.
        String compId = appConfig.getToReviewSegIdType() == StdRevAppConfig.SegIdType.SEQUENTIAL
                                                                                ? String.valueOf(nextSequentialSegId)
                                                                                : segment.getId();
        // The modified flag is true only for the MODIFIED edit status; any other status, including
        // null, gives false.
        Boolean modified = XliffSegmentEditStatus.MODIFIED.equals(segment.getEditStatus()) ? Boolean.TRUE
                                                                                           : Boolean.FALSE;
        boolean secondaryTm = target != null ? target.isSecondaryTmMatch()
                                             : false;
        PtagString srcAsPtagString = makePtagSource(source);
        // In test mode the target column is built from the source text with a "TESTMODE: " prefix
        // instead of the real translation.
        PtagString trgAsPtagString = appConfig.isToReviewTESTMode()
                                                                   ? makeFakePtagTarget(source)
                                                                   : makeNormalPtagTarget(target);

        // Negative scores are clamped to 0, so a segment without a usable score counts as new text
        // in the label and score column.
        int score = XliffUtils.getXliffScore(target);
        if (score < 0) {
            score = 0;
        }

        // The label is appended to the id, e.g. sequential id 17 with score 85 gives "17:F", or
        // "17:R" when review labels are on.
        compId += getScoreLabel(score);

        // The score is written as text, and the notes column is built here from the segment,
        // honouring the option that excludes it.
        offlineDocument.writeSegment(segment,
                                     isSub,
                                     compId,
                                     String.valueOf(score),
                                     srcAsPtagString,
                                     contextUrl,
                                     trgAsPtagString,
                                     XliffUtils.makeNotes(segment,
                                                          true,
                                                          appConfig.isToReviewExcludeNotesCol()),
                                     modified,
                                     segment.isLocked(),
                                     secondaryTm,
                                     segmentTermHits);
        return true;
    }

    /**
     * Render a source as a bilingual review PtagString.
     * 
     * @param source
     * @return
     * @throws Exception
     */
    private PtagString makePtagSource(XliffSource source) throws Exception {
        // Each call builds a new converter set from the current tag-check, raw-content and
        // drop-ptag settings, the same way makeTarget does.
        TxlfTagConverter tagCvt = new TxlfTagConverter();
        tagCvt.setCheckAllTagRules(appConfig.isOfrtTagCheck());
        tagCvt.setTagContentRaw(appConfig.isTagContentRaw());
        tagCvt.setReplacePtagsWithSpace(appConfig.isDropAllPtags());
        // A missing source is converted as an empty string rather than failing.
        String src = source == null ? "" : source.getXliffContent();
        return tagCvt.txlfSourceToPtag(src);
    }

    private PtagString makeFakePtagTarget(XliffSource source)
        throws Exception {
        // A null source gives a null target string, which makeTarget turns into an empty string
        // without the prefix.
        return makeTarget("TESTMODE: ", source == null ? null
                : source.getXliffContent());
    }

    private PtagString makeNormalPtagTarget(XliffTarget target)
        throws Exception {
        return makeTarget("", target == null ? null : target.getXliffContent());
    }

    /*
     * Render a target as a bilingual review PtagString.
     */
    private PtagString makeTarget(String testModePrefix, String target)
        throws Exception {

        TxlfTagConverter tagCvt = new TxlfTagConverter();
        tagCvt.setCheckAllTagRules(appConfig.isOfrtTagCheck());
        tagCvt.setTagContentRaw(appConfig.isTagContentRaw());
        tagCvt.setReplacePtagsWithSpace(appConfig.isDropAllPtags());
        // The prefix is added only when content exists, so a missing target becomes "" and not
        // "TESTMODE: ".
        String trg = target == null ? "" : testModePrefix + target;

        return tagCvt.txlfTargetToPtag(trg);
    }

    /**
     * @param score
     * @return
     */
    private String getScoreLabel(int score) {
        // Returns an empty label when leverage labels are off, so the segment id is written
        // unchanged.
        String label = "";

        if (appConfig.isUseLeverageLabels()) {
            // Score 0 or less means new text: ":N", or ":R" when the review label replaces the new
            // and fuzzy labels.
            if (score <= 0) {
                label = appConfig.isUseReviewLabel() ? ":R" : ":N";
            } else if (score < 100 && score > 0) {
                // Scores from 1 to 99 are fuzzy matches: ":F", or ":R" with review labels on.
                label = appConfig.isUseReviewLabel() ? ":R" : ":F";
            } else {
                // Score 100 and any higher value get the exact-match label.
                label = ":E";
            }
        }
        return label;
    }

    public int getNumSegmentErrors() {
        return numSegmentErrors;
    }

    public String getOutputFilename() {
        // Returns an empty string before the first document is started and after the last one has
        // been ended, since endDocument clears the field.
        return (offlineDocument == null) ? "" : offlineDocument.getOutputName();
    }

    public void initEventLogReportWriter(String inputDir) {
        // The report file name comes from the configuration and is placed inside the given input
        // directory.
        logPath = new File(inputDir, StdRevAppConfig.makeToReviewReportFname());

        try {
            // A report left by an earlier run is deleted and any writer still open is closed
            // before the new one is installed.
            FileUtils.deleteQuietly(logPath);
            closeEventLogReportWriter();
            appConfig.setEventLogReportWriter(new HtmlLogFileWriter(Level.INFO,
                                                                    logPath,
                                                                    "Bilingual Review Export Summary",
                                                                    appConfig.getRGBPtagFG()));
            // For right-to-left target languages the report switches its difference display to
            // right-to-left mode.
            if (targetLocale.isRTL()) {
                appConfig.getEventLogReportWriter().setRtlDiff();
            }

        } catch (Throwable ex) {
            // A report that cannot be created is only warned about; the conversion goes on and
            // writeReportSummary then does nothing.
            log.warn("ERROR: Cannot initialize report file: " + ex.getMessage());
        }
    }

    public void closeEventLogReportWriter() {
        // Clearing the writer after closing makes repeated calls, from convert and from main2,
        // safe to run.
        if (appConfig.getEventLogReportWriter() != null) {
            appConfig.getEventLogReportWriter().close();
            appConfig.setEventLogReportWriter(null);
        }
    }

    private boolean startDocument() {
        Exception caughtEx = null;
        boolean isErr = false;

        // Any open document is finished first; if that fails no new file is created and the error
        // is returned.
        if (!(isErr |= endDocument())) { // properly close the prior document,
                                         // if any
            setOutputFile();

            OfflineDocumentFactory factory = new OfflineDocumentFactory();
            // The writer gets the output path, both locale codes, the product name and the custom
            // document properties built for this output file.
            offlineDocument = factory.getDocumentWriter(outputFile.getAbsolutePath(),
                                                        sourceLocale.getCode(),
                                                        targetLocale.getCode(),
                                                        headerLocale,
                                                        PRODUCTNAME,
                                                        COMPANY,
                                                        OfrtUtils.getCustomDocPropData(outputFile,
                                                                                       appConfig),
                                                        appConfig);

            try {
                // A true result from the writer means it could not start; that and an IOException
                // are both reported with the file name.
                isErr = offlineDocument.startDocument();
            } catch (IOException ex) {
                caughtEx = ex;
            }
            if (isErr || caughtEx != null) {
                String msg = "Cannot start new output file: " + outputFile;
                log.error(msg, caughtEx);
                isErr = true;
            }
        }
        return isErr;
    }

    private void setOutputFile() {

        // With one output per input file the name comes from the current input file, so
        // curInputFilename must be set at this point.
        if (splitOutputAt == 1) {
            // Number of output files == number of input files
            if (outputDir == null) {
                // Without an output directory the output path is the input file's own path.
                outputFile = curInputFilename;
            } else {
                // With an output directory the input file's name is kept and only the directory
                // changes.
                outputFile = new File(outputDir, curInputFilename.getName());
            }
        } else {
            // The bundle number is formatted into the suffix pattern, e.g. the second bundle of 3
            // gives "-2of3"; with one bundle the suffix stays empty.
            String subName = String.format(bundleSubName, ++outputCnt);
            outputFile = new File(outputDir,
                                  String.format(outputNameFmt,
                                                appConfig.getToReviewMultiBasename(),
                                                subName));
        }
    }

    public boolean endDocument() {
        Exception caughtEx = null;
        boolean hasErr = false;

        // Does nothing and returns false when no document is open, which is why startDocument can
        // call it without checking first.
        if (offlineDocument != null) {
            try {
                // The document is first ended, then given its user instructions and saved; the
                // save step is skipped if ending already failed.
                hasErr = offlineDocument.endDocument();
            } catch (IOException ex) {
                caughtEx = ex;
            }
            if (!hasErr && caughtEx == null) {
                try {
                    hasErr = offlineDocument.insertUserInstructionsAndSaveAs();
                } catch (Exception ex) {
                    caughtEx = ex;
                }
            }
            // The reference is dropped even after a failure, so a broken document is never ended
            // or saved twice.
            offlineDocument = null;
            if (hasErr || caughtEx != null) {
                log.error("Unable to properly finish document output : "
                          + outputFile, caughtEx);
                hasErr = true;
            }
        }
        return hasErr;
    }

    /* Output report related value */

    private void writeReportSummary() {
        // The summary is written only when a report writer exists, using the message collector's
        // counts of successful, warned and failed files.
        if (toInfo.getAppConfig().getEventLogReportWriter() != null) {
            int txlfUpdateSuccess = toInfo.getAppConfig().getMessageCollector().getNumTxlfFilesSuccessful();

            int txlfUpdateSuccessWithWarnings = toInfo.getAppConfig().getMessageCollector().getNumTxlfFilesSuccessfulWithWarnings();

            int txlfUpdateFailed = toInfo.getAppConfig().getMessageCollector().getNumTxlfFilesFailed();

            toInfo.getAppConfig().getEventLogReportWriter().logExportSummary(txlfUpdateSuccess,
                                                                             txlfUpdateSuccessWithWarnings,
                                                                             txlfUpdateFailed);
        }

    }

}
