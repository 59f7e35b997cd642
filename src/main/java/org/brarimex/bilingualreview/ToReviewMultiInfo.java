/*
 * Bundles the inputs for a multi-file review run (the config, a map of files to UUIDs, source and
 * target locales, output path and split setting) and validates them once at construction. The
 * constructor also prepares the shared config: it resets the message collector that getMessageMap
 * reads through to, and it flags right-to-left diffs for the event log.
 */
package org.brarimex.bilingualreview;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.msg.MessageCollector;
import org.brarimex.bilingualreview.msg.MessageGroup;
import org.brarimex.foundation.locale.Locale;

public class ToReviewMultiInfo {

    private StdRevAppConfig appConfig = null;

    private Map<File, String> txlfMap = null;

    private Locale srcLocale = null;
    private Locale trgLocale = null;
    private File outputPath = null;
    private int splitOutputAt;

    public ToReviewMultiInfo(StdRevAppConfig appConfig, Map<File, String> txlfMap, Locale srcLocale, Locale trgLocale,
            File outputPath, int splitOutputAt) {

        // Because && binds tighter than ||, this rejects a negative splitOutputAt. It also rejects
        // any value other than 1 unless outputPath is non-null and not an existing file. For
        // example, splitOutputAt 0 with a null outputPath throws, while 1 with a null outputPath
        // passes. An empty txlfMap is rejected too.
        if ((appConfig == null) || (txlfMap == null) || (txlfMap.size() < 1) || (srcLocale == null)
                || (trgLocale == null)
                || ((splitOutputAt != 1) && !((outputPath != null) && !outputPath.isFile()) || (splitOutputAt < 0))) {
            throw new RuntimeException("Invalid arguments. ");
        }

        this.appConfig = appConfig;
        this.txlfMap = txlfMap;
        this.srcLocale = srcLocale;
        this.trgLocale = trgLocale;
        this.outputPath = outputPath;
        this.splitOutputAt = splitOutputAt;

        this.appConfig.redirectOutputDirectoryFilenameReset();

        // ensure message collector exists
        if (this.appConfig.getMessageCollector() == null) {
            // The collector lives on the shared config, and an existing one is cleared rather than
            // replaced, so it holds only messages added after this constructor.
            this.appConfig.setMessageCollector(new MessageCollector(Level.WARN));
        } else {
            this.appConfig.getMessageCollector().clear();
        }

        if (trgLocale.isRTL() && (appConfig.getEventLogReportWriter() != null)) {
            this.appConfig.getEventLogReportWriter().setRtlDiff();
        }
    }

    public StdRevAppConfig getAppConfig() {
        return appConfig;
    }

    public HashMap<String, MessageGroup> getMessageMap() {
        return appConfig.getMessageCollector().getMessages();
    }

    public Map<File, String> getTxlfMap() {
        return txlfMap;
    }

    public Locale getSrcLocale() {
        return srcLocale;
    }

    public Locale getTrgLocale() {
        return trgLocale;
    }

    public int getSplitOutputAt() {
        return splitOutputAt;
    }

    public File getOutputPath() {
        return outputPath;
    }
}
