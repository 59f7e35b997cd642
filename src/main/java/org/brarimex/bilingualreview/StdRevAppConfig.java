/*
 * Holds the review tool's settings and run-time services. Most options are keys in the inherited
 * configuration field, built here as a Commons Configuration CombinedConfiguration, and each
 * getter supplies its own default when a key is absent. A few flags live only in fields: the
 * labels, exact exclusion, offline header, error and merge retry. Progress text goes to an
 * optional ProcessStatusListener, and each log call goes to an optional HTML report writer and an
 * optional MessageCollector. Enum values are stored as integer codes and mapped back by the
 * cvtIntTo methods; colors are stored as three-string lists, and paths are escaped so commas do
 * not split them into lists.
 */
package org.brarimex.bilingualreview;

import com.aspose.words.FileFormatUtil;
import com.aspose.words.License;
import com.aspose.words.SaveFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.tree.OverrideCombiner;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.glossary.GlossaryCallbackInterface;
import org.brarimex.bilingualreview.glossary.GlossaryInfo;
import org.brarimex.bilingualreview.msg.Message;
import org.brarimex.bilingualreview.msg.MessageCollector;
import org.brarimex.bilingualreview.msg.MessageGroup;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;

public class StdRevAppConfig extends BaseAppConfig{

    /**
     * Commons Logging logger. Java keeps field and method names apart, so log.info uses this field
     * while a call such as log(Level.WARN, ...) picks one of the overloaded log methods below.
     */
    static Log log = LogFactory.getLog(StdRevAppConfig.class);

    /**
     * Prefix for per-glossary keys. A glossary named Terms gets the keys prefix + Terms.enabled,
     * .sourcelocale, .targetlocale and .path. The list of glossary names is stored under this same
     * prefix plus names.
     */
    private final static String glossaryKeyRoot         = "org.brarimex.offlinereviewtool.glossary."; 

    /**
     * Report base filenames.
     */
    final static protected String TOREVIEW_REPORT_BASENAME = "log-to-review";
    /**
     * makeToReviewReportFname and makeFromReviewReportFname append .html to these, giving
     * log-to-review.html and log-from-review.html.
     */
    final static protected String FROMREVIEW_REPORT_BASENAME = "log-from-review";
    
    /**
     * Report document titles.
     */
    final static protected String TOREVIEW_REPORT_TITLE = "Bilingual Review Export Summary";
    final static protected String FROMREVIEW_REPORT_TITLE = "Bilingual Review Import Summary";

    /**
     * Optional listener for progress updates.
     */
    private ProcessStatusListener listener;
    
    /**
     * Optional report msg writer.
     */
    private HtmlLogFileWriter rptWriter = null;

    /**
     * Optional glossary data.
     */
    private GlossaryCallbackInterface glossaryCallback = null;

    /**
     * Placeholder for messages, in case the user doesn't have a writer.
     */
    protected MessageCollector msgCollector = null;

    /**
     * Indicates a merge retry.
     */
    private Boolean isMergeRetry = false;
    

    
    /**
     * These flags are kept only in memory and are set by initReviewFormat and the setters below.
     * Unlike the dropalltags and tagcontentraw keys, they are never written to configuration. They
     * therefore never appear in printConfiguration output and start as false on each new instance.
     */
    private boolean useLeverageLabels = false;
    private boolean useReviewLabel = false;
    private boolean excludeExacts = false;

    /**
    * Whether the offline header is written. 
    */
   private boolean isWriteOfflineHeader = true;
    
    /**
     * Detected an error in user configuration or text parameters.
     */
    private boolean hasError = false;

    /**
     * If skeleton is being exposed then apply this pattern to determine editability.
     */    
    private Pattern exposeSkeletonPattern = null;
    
    /**
     * This is the polymorphic document type, formats might set this.
     */
    public enum DocType {
        /**
         * Each constant carries four values: a name equal to its identifier, the integer code
         * stored under the reviewStyle key, whether imports accept it, and whether it has readable
         * segment ids. Codes run from 0 to 9 in declaration order. cvtIntToDocType matches codes
         * one by one, so a new constant must be added there too, or its code reads back as null.
         */
        TABLE_DEFAULT           ("TABLE_DEFAULT", 0, true, true),
        TABLE_N_F_E             ("TABLE_N_F_E", 1, true, true),
        TABLE_R_E               ("TABLE_R_E", 2, true, true),
        TABLE_EXCLUDE_EXACT     ("TABLE_EXCLUDE_EXACT", 3, true, true),
        /**
         * Codes 4 to 7 carry no readable segment ids, and codes 5 to 8 cannot be imported. Code 8
         * shows the two flags are independent: it is export-only yet still has segment ids.
         */
        TRADOS_PARAGRAPHS       ("TRADOS_PARAGRAPHS", 4, true, false),
        EXPORT_ONLY_TRADOS_NORMALTAGS ("EXPORT_ONLY_TRADOS_NORMALTAGS", 5, false, false),
        EXPORT_ONLY_TRADOS_RAWTAGS  ("EXPORT_ONLY_TRADOS_RAWTAGS", 6, false, false),
        EXPORT_ONLY_TRADOS_NOTAGS   ("EXPORT_ONLY_TRADOS_NOTAGS", 7, false, false),
        EXPORT_ONLY_TABLE_NOTAGS    ("EXPORT_ONLY_TABLE_NOTAGS", 8, false, true),
        TABLE_TRADOS_SEGMENTS("TABLE_TRADOS_SEGMENTS", 9, true, true)
        ;
        
        /**
         * Holds the same text as the constant's identifier. getName returns this field, so
         * renaming a constant without changing its string makes the two differ.
         */
        private String name;
        private int code;
        private boolean canBeImported;
        private boolean hasSegmentId; 
        DocType(String name, int c, boolean canBeImported, boolean hasSegmentId){
            this.name = name;
            this.code = c;
            this.canBeImported = canBeImported;
            this.hasSegmentId = hasSegmentId;
        }
        /**
         * This is the value persisted in configuration and compared by cvtIntToDocType, so each
         * constant's code must stay unique and unchanged for saved settings to read back
         * correctly.
         */
        public int getCode(){
            return this.code;
        }
        public String getName(){
            return this.name;
        }
        public boolean canBeImported(){
            return this.canBeImported;
        }
        
        /**
         * Indicates we can intelligently modify existing target text.
         * @return true if the format carries readable segment ids
         */
        public boolean hasReadableSegmentIds(){
            return this.hasSegmentId;
        }
    }
    
    public enum CopyType {
        /**
         * Codes are stored under the copyoriginalfile key by setFromReviewCopyParentFile. They are
         * read back through cvtIntToCopyType, which turns any unrecognised code into
         * COPY_THEN_MERGE.
         */
        DO_NOT_COPY(0),
        COPY_THEN_MERGE(1),
        /**
         * Reserved (legacy).
         */
        RA_COPY_THEN_MERGE(2),
        MERGE_THEN_COPY(3) 
        ;
        private int code;
        CopyType(int c){
            this.code = c;
        }
        public int getCode(){
            return this.code;
        }
    }    
    
    public enum ProtectionType {
        /**
         * Stored under the protectdoc.level key. NONE is the only level for which
         * isToReviewProtectDoc reports false.
         */
        NONE(0),
        STRUCTURE(1),
        STRUCTURE_AND_TAGS(2) 
        ;
        private int code;
        ProtectionType(int c){
            this.code = c;
        }
        public int getCode(){
            return this.code;
        }
    }

    public enum SegIdType {
        /**
         * getCodeAsString gives "0" or "1". cvtIntToSegIdType maps any other code to SEQUENTIAL,
         * which is also the getter's default.
         */
        COMPOSITE(0),
        SEQUENTIAL(1)
        ;
        private int code;
        SegIdType(int c){
            this.code = c;
        }
        public int getCode(){
            return this.code;
        }
        public String getCodeAsString(){
            return Integer.toString(this.code);
        }
    }

        // ===============================================================
        // Constructor section
        // ===============================================================
    public StdRevAppConfig(){
        // Uses the default combiner and starts with no keys, so every getter returns its built-in
        // default. getDefaultConfig relies on this to print default values.
        configuration = new CombinedConfiguration();
    }
 
    public StdRevAppConfig(PropertiesConfiguration config){
        
        // OverrideCombiner gives configurations added earlier priority over later ones. With the
        // caller's properties as the only child, named main, their values are the ones the getters
        // see.
        configuration = new CombinedConfiguration(new OverrideCombiner());
        configuration.addConfiguration(config, "main");
    }
 
    public void printConfiguration(PrintStream out){
        // Prints only configuration keys. Field-held flags such as useLeverageLabels or
        // excludeExacts are not part of the output.
        ConfigurationUtils.dump(configuration, out);
    }
    
    @Override
    public void speak(String message){
        // Sends the text with entry count and percentage both zero. An IOException from the
        // listener becomes UserAbortException; since this method declares nothing, that exception
        // must be unchecked, so it unwinds through every caller. With no listener the message is
        // dropped.
        if (listener != null){
            try {
                listener.listen(0,0, message);
            } catch (IOException ex) {
               throw new UserAbortException();
            }
        }
    }
    
    @Override
    public void speakProgress(int entryCount, int percentageComplete, String message){
        // Passes the values through unchanged. speakProgressStart and speakProgressDone are
        // wrappers that send 0 and 100 percent with a zero entry count.
        if (listener != null){
            try {
                listener.listen(entryCount, percentageComplete, message);
            } catch (IOException ex) {
               throw new UserAbortException();
            }
        }
    }
    
    public void speakProgressStart(String message){
        speakProgress(0, 0, message);
    }
    
    public void speakProgressDone(String message){
        speakProgress(0,100,message);
    }
    
    @Override
    public void log(Level level, String message, Throwable throwable){
        // Delegates with no trans-unit and discards the Message that the four-argument overload
        // returns.
        log(level, message, throwable, null);
    }

   /**
    * Log an application message or exception.
    * 
    * @param level The type of message (example: Level.INFO for normal messages) 
    * @param message A message describing the problem
    * @param throwable The exception (or null when not applicable)
    * @param oTu An offline trans-unit to associate with the error.
    */
   @Override
   public Message log(Level level, String message, Throwable throwable, OfflineTu oTu){

       // The report writer receives the message first, and any Throwable it raises is swallowed,
       // so a reporting failure never reaches the caller. Whether a stack trace is written follows
       // the showstacktrace key, read on every call.
       if (rptWriter != null){
           try {
               rptWriter.log(level, message, throwable, isShowStackTrace());
           } catch (Throwable ex) { }
       }
       
       // Only the collector produces a Message to return. With no collector the result is null,
       // and the message survives only in the report writer, if there is one.
       if (msgCollector != null){
           return msgCollector.addMessage(level, message, throwable, oTu);
           
       }else
           return null; // caller will handle this
   }
    
    public void setReportWriter(Writer writer, String rptTitle, boolean debug){
        // A null writer removes the report writer. Otherwise a new HtmlLogFileWriter is built with
        // Level.DEBUG when debug is set, or Level.INFO when it is not, together with the title and
        // the color from getRGBPtagFG.
        rptWriter = writer != null ? new HtmlLogFileWriter(debug 
                ? Level.DEBUG 
                :  Level.INFO, 
                writer, 
                rptTitle, 
                getRGBPtagFG()) : null;
    }

    /**
     * Shares the rptWriter field with setReportWriter, so whichever of the two is called last
     * decides where log writes.
     */
    public void setEventLogReportWriter(HtmlLogFileWriter htmlLogWriter){
        rptWriter = htmlLogWriter;
    }
    
    @Override
    public HtmlLogFileWriter getEventLogReportWriter(){
        return rptWriter;
    }
    
    public void setListener(ProcessStatusListener listener){
        this.listener = listener;
    }

    public ProcessStatusListener getListener(){
        return listener;
    }
    
    public void setMessageCollector(MessageCollector msgCollector){
        // With a collector set, log returns collected Message objects and the message-group
        // getters return data. With none set, those getters all return null.
        this.msgCollector = msgCollector;
    }

    @Override
    public MessageCollector getMessageCollector(){
        return msgCollector;
    }

    public void setToReviewUseHiddenSegments(boolean enable){
        // Stored as a Boolean under a toreview key; the getter reads a missing key as false.
        configuration.setProperty("org.brarimex.offlinereviewtool.toreview.usehiddensegments", enable);
    }
    
    public boolean isToReviewUseHiddenSegments(){
        return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.usehiddensegments", false);
    }
     
    public void setToReviewMultiBasename(String basename){
        configuration.setProperty("org.brarimex.offlinereviewtool.toreviewmulti.basename", basename);        
    }
    
    public String getToReviewMultiBasename(){
        // Falls back to ToReviewBundle when the key is unset.
        return configuration.getString("org.brarimex.offlinereviewtool.toreviewmulti.basename", "ToReviewBundle");
    }
    
    public void setToReviewFormat(DocType docType){
            // Stores the format code and then applies that format's label and tag settings through
            // initReviewFormat. Values set earlier through those five setters are overwritten.
            setToReviewFormat(docType, true);
    }
    public void setToReviewFormatNoInit(DocType docType){
            // Stores only the code and leaves the labels and the dropalltags and tagcontentraw
            // keys untouched. getDefaultConfig depends on this so that its dump holds the
            // reviewStyle key alone.
            setToReviewFormat(docType, false);
    }
        
    private void setToReviewFormat(DocType docType, boolean withInit){
            // The enum's integer code is stored rather than its name, so changing a constant's
            // code would change how existing property files are read.
            configuration.setProperty("org.brarimex.offlinereviewtool.reviewStyle", docType.getCode());
            if (withInit)
                    initReviewFormat(docType);
    }

    public DocType getReviewFormat(){
        // Reads the code with code 0 of TABLE_DEFAULT as the default. A stored code outside 0 to
        // 9, such as 12, makes cvtIntToDocType return null, so callers of this getter can receive
        // null.
        return cvtIntToDocType(configuration.getInt("org.brarimex.offlinereviewtool.reviewStyle", DocType.TABLE_DEFAULT.getCode()));
    }
    
    /**
     * Sets five options for the given format: three in-memory label and exclusion fields, and the
     * dropalltags and tagcontentraw configuration keys. Formats without a case of their own, codes
     * 0, 5 and 9, take the default branch, which turns all five off. A null argument makes the
     * switch throw NullPointerException.
     */
    public void initReviewFormat(DocType docType){

        // Initialize the label and tag options for the format.
        switch (docType){
            
            // Codes 1 to 3 all turn leverage labels on and keep tags. They differ only in the
            // review label, on for code 2, and in exact exclusion, on for code 3.
            case TABLE_N_F_E:
                this.setUseLeverageLabels(true);
                this.setUseReviewLabel(false);
                this.setExcludeExacts(false);
                this.setDropAllPtags(false);
                this.setTagContentRaw(false);
                break;
                
            case TABLE_R_E:
                this.setUseLeverageLabels(true);
                this.setUseReviewLabel(true);
                this.setExcludeExacts(false);
                this.setDropAllPtags(false);
                this.setTagContentRaw(false);
                break;

            case TABLE_EXCLUDE_EXACT:
                this.setUseLeverageLabels(true);
                this.setUseReviewLabel(false);
                this.setExcludeExacts(true);
                this.setDropAllPtags(false);
                this.setTagContentRaw(false);
                break; 
                
            // Codes 8 and 7 both set dropalltags. Code 6 instead keeps tags and sets
            // tagcontentraw.
            case EXPORT_ONLY_TABLE_NOTAGS:
                this.setUseLeverageLabels(false);
                this.setUseReviewLabel(false);
                this.setExcludeExacts(false);
                this.setDropAllPtags(true);
                this.setTagContentRaw(false);
                break;
                
            // Gives the same five values as the default branch.
            case TRADOS_PARAGRAPHS:
                this.setUseLeverageLabels(false);
                this.setUseReviewLabel(false);
                this.setExcludeExacts(false);
                this.setDropAllPtags(false);
                this.setTagContentRaw(false);
                break;

            case EXPORT_ONLY_TRADOS_RAWTAGS:
                this.setUseLeverageLabels(false);
                this.setUseReviewLabel(false);
                this.setExcludeExacts(false);
                this.setDropAllPtags(false);
                this.setTagContentRaw(true);
                break;

            case EXPORT_ONLY_TRADOS_NOTAGS:
                this.setUseLeverageLabels(false);
                this.setUseReviewLabel(false);
                this.setExcludeExacts(false);
                this.setDropAllPtags(true);
                this.setTagContentRaw(false);
                break;

            default:
                this.setUseLeverageLabels(false);
                this.setUseReviewLabel(false);
                this.setExcludeExacts(false);
                this.setDropAllPtags(false);
                this.setTagContentRaw(false);
                break;
            }
    }

    public void setExposeSkeleton(Boolean enabled){
        // The flag is read by initExposeSkeleton, which compiles the expression only when this is
        // true.
        configuration.setProperty( "org.brarimex.offlinereviewtool.toreview.exposeskel", enabled);
    }
    
    public boolean getExposeSkeleton(){
        return configuration.getBoolean( "org.brarimex.offlinereviewtool.toreview.exposeskel", false);
    }
    
    public void setExposeSkeletonExpression(String expression){
        configuration.setProperty( "org.brarimex.offlinereviewtool.toreview.exposeskelregx", expression);
    }
    
    public String getExposeSkeletonExpression(){
        // Empty by default. A blank expression leaves getExposeSkeletonPattern returning whatever
        // it held before, null on a new instance, even when exposure is on.
        return configuration.getString( "org.brarimex.offlinereviewtool.toreview.exposeskelregx", "");
    }
    
    /**
     * 
     * @return true if a error was found
     */
    public boolean initExposeSkeleton(){
        
        // Expose skeleton option.
        if (getExposeSkeleton()){

            // If we have a user-defined expression
            if (StringUtils.isNotBlank(getExposeSkeletonExpression())){                
                    // The expression is compiled once here so later editability checks reuse the
                    // Pattern. Compiling happens only when exposure is on and the expression
                    // contains non-whitespace text. In every other case exposeSkeletonPattern is
                    // not touched.
                    try{
                        exposeSkeletonPattern = Pattern.compile(getExposeSkeletonExpression());
                    }catch (PatternSyntaxException ex){
                        // A bad expression is reported through log, so it reaches the report
                        // writer and the collector. The method then returns true instead of
                        // rethrowing, so callers must check the result.
                        log(Level.ERROR, "Skeleton regexp error:", ex);
                        return true;
                    }
            }
        }
        
        return false;
    }

    public Pattern getExposeSkeletonPattern(){
        // Null until initExposeSkeleton has compiled an expression on this instance.
        return this.exposeSkeletonPattern;
    }    
    
    public void setViewLogUponError(boolean viewLogUponError){
        configuration.setProperty("org.brarimex.offlinereviewtool.viewLogUponError", viewLogUponError);
    }

    @Override
    public boolean isViewLogUponError(){
        // Defaults to false when the key is absent.
        return configuration.getBoolean("org.brarimex.offlinereviewtool.viewLogUponError", false);
    }
    
        /**
         * Determines the report filename.
         *
         * @return A report filename
         */
        public static String makeToReviewReportFname() {
                return TOREVIEW_REPORT_BASENAME + ".html";
        }

        /**
         * Determines the report filename.
         *
         * @return A report filename
         */
        public static String makeFromReviewReportFname() {
                return FROMREVIEW_REPORT_BASENAME + ".html";
        }

    /**
     * Alias to get messages
     *
     * @return The message groups, or null if there is no message collector
     */
    public HashMap<String, MessageGroup> getMessages() {
            // Returns null when no collector is set, like the two message-group getters below.
            return msgCollector != null ? msgCollector.getMessages() : null;
    }

    /**
     *
     * @param filePath the path of the document
     * @return a MessageGroup
     */
    @Override
    public MessageGroup getMessageGroup(String filePath){
        // Looks the group up by file path in the collector, or returns null when there is no
        // collector.
        return msgCollector != null ? msgCollector.getMessageGroup(filePath) : null;
    }

    /**
     * 
     * @return the current MessageGroup
     */
    @Override
    public MessageGroup getCurrentMessageGroup(){
        return msgCollector != null ? msgCollector.getCurrentMessageGroup() : null;
    }
    
    /**
     * Flags an error in user configuration or parameters.
     * 
     * @param hasError
     */
    public void setHasError(boolean hasError){
        // Changed only through this setter within this class. initExposeSkeleton reports its error
        // through its return value and does not set this flag.
        this.hasError = hasError;
    }
    
    public boolean hasError(){
        return hasError;
    }
    
    /**
     * The host default is "WF Bilingual Review".
     *
     * This option sets the host name and description.
     *
     * @param description An optional description.
     * @param name The descriptive name of the host.
     */
    @Override
    public void setHostName(String name, String description){
        // Writes two keys. getHostName falls back to a fixed default name, and getHostDesc falls
        // back to an empty string.
        configuration.setProperty("org.brarimex.offlinereviewtool.host.name", name);
        configuration.setProperty("org.brarimex.offlinereviewtool.host.desc", description);
    }

    @Override
    public String getHostName(){
        return configuration.getString("org.brarimex.offlinereviewtool.host.name", "WF Bilingual Review");
    }

    @Override
    public String getHostDesc(){
        return configuration.getString("org.brarimex.offlinereviewtool.host.desc", "");
    }

    /**
     * False (default), the API initializes Aspose itself.
     * 
     * @param enable 
     */
    @Override
    public void setHostWillInitAspose(boolean enable){

        // Read by initAsposeFactory: when this is true, loading the license is skipped entirely.
        configuration.setProperty("org.brarimex.offlinereviewtool.host.willinitaspose", enable);
    }
    
    @Override
    public boolean getHostWillInitAspose(){
        return configuration.getBoolean("org.brarimex.offlinereviewtool.host.willinitaspose", false);
    }     

    /**
     * Set the replacement color for tm-exact segments.
     *
     * @param rgb The rgb value.
     */
    public void setRGBForTmExact(RGB rgb){
        // Colors are stored as a list of three decimal strings in red, green, blue order; for
        // example RGB(130,249,210) becomes the list 130, 249, 210. The matching private getter
        // parses them back in the same order.
        List<String> rgbList = new ArrayList<String>();
        rgbList.add(""+rgb.red);
        rgbList.add(""+rgb.green);
        rgbList.add(""+rgb.blue);
        configuration.setProperty("org.brarimex.offlinereviewtool.color.tmexact.rgb", rgbList);
    }

    /**
     * Get the replacement color for tm-exact segments.
     */
    public RGB getRGBForTmExact(){
            return getRGBForTmExact(false);
    }
    
    /**
     * Return default RGB value.
     */
    public RGB getRGBDefaultForTmExact(){
            return getRGBForTmExact(true);
    }
    
    /**
     * With defaults true the configuration is bypassed and the built-in triple 130,249,210 is
     * returned. Otherwise the stored list is read, falling back to that triple when the key is
     * absent. Each element is cast to String, and the list needs at least three numeric entries,
     * or get or parseInt throws; any entries after the third are ignored.
     */
    private RGB getRGBForTmExact(boolean defaults){
        List<String> defaultRGB = new ArrayList<String>();
        defaultRGB.add("130");
        defaultRGB.add("249");
        defaultRGB.add("210");
        
        List<String> rgb = defaults ? defaultRGB :
            configuration.getList("org.brarimex.offlinereviewtool.color.tmexact.rgb", defaultRGB).stream().map(String.class::cast).collect(Collectors.toList());
        
        return new RGB(Integer.parseInt(rgb.get(0)), Integer.parseInt(rgb.get(1)), Integer.parseInt(rgb.get(2) ));
    }	

    /**
     * Set the replacement color for fuzzy segments.
     */
    public void setRGBForTmFuzzy(RGB rgb){
        // Uses the same three-string layout as the exact color, under its own key.
        List<String> rgbList = new ArrayList<String>();
        rgbList.add(""+rgb.red);
        rgbList.add(""+rgb.green);
        rgbList.add(""+rgb.blue);
        configuration.setProperty("org.brarimex.offlinereviewtool.color.tmfuzzygt50.rgb", rgbList);
    }

    /**
     * Get the replacement color for tm-fuzzy segments.
     */
    public RGB getRGBForTmFuzzy(){
            return getRGBForTmFuzzy(false);
    }
    
    /**
     * Return default RGB value.
     */
    public RGB getRGBDefaultForTmFuzzy(){
            return getRGBForTmFuzzy(true);
    }
    
    /**
     * Follows the exact-color getter, with 255,255,127 as the built-in triple.
     */
    private RGB getRGBForTmFuzzy(boolean defaults){

        List<String> defaultRGB = new ArrayList<>();
        defaultRGB.add("255");
        defaultRGB.add("255");
        defaultRGB.add("127");
        
        List<String> rgb = defaults ? defaultRGB :
            configuration.getList("org.brarimex.offlinereviewtool.color.tmfuzzygt50.rgb", defaultRGB).stream().map(String.class::cast).collect(Collectors.toList());
                
        return new RGB(Integer.parseInt(rgb.get(0)), Integer.parseInt(rgb.get(1)), Integer.parseInt(rgb.get(2)));
    }	

    
    /**
     * Set the replacement color for edited segments.
     * @param rgb
     */
    public void setRGBForTargetEdited(RGB rgb){
        // Uses the same three-string layout, under the targetedited key.
        List<String> rgbList = new ArrayList<String>();
        rgbList.add(""+rgb.red);
        rgbList.add(""+rgb.green);
        rgbList.add(""+rgb.blue);
        configuration.setProperty("org.brarimex.offlinereviewtool.color.targetedited.rgb", rgbList);
    }

    /**
     * Get the replacement color for TargetEdited segments.
     */
    public RGB getRGBForTargetEdited(){
            return getRGBForTargetEdited(false);
    }
    
    /**
     * Return default RGB value.
     */
    public RGB getRGBDefaultForTargetEdited(){
            return getRGBForTargetEdited(true);
    }
    
    /**
     * Built-in triple 240,160,240. The same rules apply: strings, at least three entries, each
     * parseable as an int.
     */
    private RGB getRGBForTargetEdited(boolean defaults){

        List<String> defaultRGB = new ArrayList<String>();
        defaultRGB.add("240");
        defaultRGB.add("160");
        defaultRGB.add("240");

        List<String> rgb = defaults ? defaultRGB :
            configuration.getList("org.brarimex.offlinereviewtool.color.targetedited.rgb", defaultRGB).stream().map(String.class::cast).collect(Collectors.toList());
        return new RGB(Integer.parseInt(rgb.get(0)), Integer.parseInt(rgb.get(1)), Integer.parseInt(rgb.get(2) ));
    }	
    
    
    /**
     * Set the replacement color for glossary-exact segments.
     * @param rgb
     */
    public void setRGBForGlossaryExact(RGB rgb){
        // Uses the same three-string layout, under the glossaryexact key.
        List<String> rgbList = new ArrayList<String>();
        rgbList.add(""+rgb.red);
        rgbList.add(""+rgb.green);
        rgbList.add(""+rgb.blue);
        configuration.setProperty("org.brarimex.offlinereviewtool.color.glossaryexact.rgb", rgbList);
    }

    /**
     * Get the replacement color for glossary-exact segments.
     */
    public RGB getRGBForGlossaryExact(){
            return getRGBForGlossaryExact(false);
    }
    
    /**
     * Return default RGB value.
     */
    public RGB getRGBDefaultForGlossaryExact(){
            return getRGBForGlossaryExact(true);
    }
    
    /**
     * Built-in triple 209,255,209, parsed as in the other color getters.
     */
    private RGB getRGBForGlossaryExact(boolean defaults){

        List<String> defaultRGB = new ArrayList<String>();
        defaultRGB.add("209");
        defaultRGB.add("255");
        defaultRGB.add("209");

        List<String> rgb = defaults ? defaultRGB :
            configuration.getList("org.brarimex.offlinereviewtool.color.glossaryexact.rgb", defaultRGB).stream().map(String.class::cast).collect(Collectors.toList());
        return new RGB(Integer.parseInt(rgb.get(0)), Integer.parseInt(rgb.get(1)), Integer.parseInt(rgb.get(2) ));
    }	
    
    /**
     * Set the replacement color for glossary-exact segments that don't match.
     * @param rgb
     */
    public void setRGBForGlossaryExactNoMatch(RGB rgb){
        List<String> rgbList = new ArrayList<String>();
        rgbList.add(""+rgb.red);
        rgbList.add(""+rgb.green);
        rgbList.add(""+rgb.blue);
        configuration.setProperty("org.brarimex.offlinereviewtool.color.glossaryexactnomatch.rgb", rgbList);
    }

    /**
     * Get the replacement color for glossary-exact segments that don't match.
     */
    public RGB getRGBForGlossaryExactNoMatch(){
            return getRGBForGlossaryExactNoMatch(false);
    }
    
    /**
     * Return default RGB value.
     */
    public RGB getRGBDefaultForGlossaryExactNoMatch(){
            return getRGBForGlossaryExactNoMatch(true);
    }
    
    /**
     * Built-in triple 249,183,189. A stored list shorter than three entries throws from get.
     */
    private RGB getRGBForGlossaryExactNoMatch(boolean defaults){

        List<String> defaultRGB = new ArrayList<String>();
        defaultRGB.add("249");
        defaultRGB.add("183");
        defaultRGB.add("189");

        List<String> rgb = defaults ? defaultRGB :
            configuration.getList("org.brarimex.offlinereviewtool.color.glossaryexactnomatch.rgb", defaultRGB).stream().map(String.class::cast).collect(Collectors.toList());
        return new RGB(Integer.parseInt(rgb.get(0)), Integer.parseInt(rgb.get(1)), Integer.parseInt(rgb.get(2) ));
    }	

    
    /**
     * Set the replacement color for glossary-fuzzy segments.
     * @param rgb
     */
    public void setRGBForGlossaryFuzzy(RGB rgb){
        List<String> rgbList = new ArrayList<String>();
        rgbList.add(""+rgb.red);
        rgbList.add(""+rgb.green);
        rgbList.add(""+rgb.blue);
        configuration.setProperty("org.brarimex.offlinereviewtool.color.glossaryfuzzy.rgb", rgbList);
    }

    /**
     * Get the replacement color for glossary-fuzzy segments.
     */
    public RGB getRGBForGlossaryFuzzy(){
            return getRGBForGlossaryFuzzy(false);
    }
    
    /**
     * Return default RGB value.
     */
    public RGB getRGBDefaultForGlossaryFuzzy(){
            return getRGBForGlossaryFuzzy(true);
    }

    /**
     * Built-in triple 255,255,180.
     */
    private RGB getRGBForGlossaryFuzzy(boolean defaults){

        List<String> defaultRGB = new ArrayList<String>();
        defaultRGB.add("255");
        defaultRGB.add("255");
        defaultRGB.add("180");

        List<String> rgb = defaults ? defaultRGB :
            configuration.getList("org.brarimex.offlinereviewtool.color.glossaryfuzzy.rgb", defaultRGB).stream().map(String.class::cast).collect(Collectors.toList());
        return new RGB(Integer.parseInt(rgb.get(0)), Integer.parseInt(rgb.get(1)), Integer.parseInt(rgb.get(2) ));
    }	


    /**
     * Set the replacement color for glossary segments that have fuzzy term hits
     * but those hits do not match.
     * 
     * @param rgb
     */
    public void setRGBForGlossaryFuzzyNoMatch(RGB rgb){
        List<String> rgbList = new ArrayList<String>();
        rgbList.add(""+rgb.red);
        rgbList.add(""+rgb.green);
        rgbList.add(""+rgb.blue);
        configuration.setProperty("org.brarimex.offlinereviewtool.color.glossaryfuzzynomatch.rgb", rgbList);
    }

    /**
     * Get the replacement color for glossary-fuzzy segments that don't match.
     */
    public RGB getRGBForGlossaryFuzzyNoMatch(){
            return getRGBForGlossaryFuzzyNoMatch(false);
    }
    
    /**
     * Return default RGB value.
     */
    public RGB getRGBDefaultForGlossaryFuzzyNoMatch(){
            return getRGBForGlossaryFuzzyNoMatch(true);
    }

    /**
     * Built-in triple 219,191,219. Like every color getter, passing true ignores any stored value.
     */
    private RGB getRGBForGlossaryFuzzyNoMatch(boolean defaults){

        List<String> defaultRGB = new ArrayList<String>();
        defaultRGB.add("219");
        defaultRGB.add("191");
        defaultRGB.add("219");

        List<String> rgb = defaults ? defaultRGB :
            configuration.getList("org.brarimex.offlinereviewtool.color.glossaryfuzzynomatch.rgb", defaultRGB).stream().map(String.class::cast).collect(Collectors.toList());
        return new RGB(Integer.parseInt(rgb.get(0)), Integer.parseInt(rgb.get(1)), Integer.parseInt(rgb.get(2) ));
    }	


    /**
     * Protected, so callers outside the package and subclasses change this only through the format
     * setters. setExcludeExacts follows the same pattern.
     */
    protected void setUseLeverageLabels(boolean enabled){
        this.useLeverageLabels = enabled;
    }

    public boolean isUseLeverageLabels(){
        return this.useLeverageLabels;
    }

    /**
     * Public, unlike the leverage and exact setters. A later setToReviewFormat call still
     * overwrites it.
     */
    public void setUseReviewLabel(boolean enabled){
        this.useReviewLabel = enabled;
    }

    public boolean isUseReviewLabel(){
        return this.useReviewLabel;
    }

    protected void setExcludeExacts(boolean enabled){
            this.excludeExacts = enabled;
    }

    @Override
    public boolean isExcludeExacts(){
            return this.excludeExacts;
    }
    
    /**
     * Held only in a field, defaulting to true, and not saved to configuration.
     */
    public void setWriteOfflineHeader(boolean isWriteOfflineHeader) {
        this.isWriteOfflineHeader = isWriteOfflineHeader;
    }
    
    public boolean isWriteOfflineHeader() {
        return this.isWriteOfflineHeader;
    }
    
    public void setToReviewCustomAttributes(boolean include){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.includecustomattributes", include);
    }

    public boolean isToReviewCustomAttributes(){
            // Custom attributes are included by default.
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.includecustomattributes", true);
    }

    public SegIdType getToReviewSegIdType(){
        
        // The key is only read in this class, so its value comes from loaded properties. An unset
        // or unrecognised value gives SEQUENTIAL.
        return cvtIntToSegIdType(configuration.getInt("org.brarimex.offlinereviewtool.toreview.segIdType", SegIdType.SEQUENTIAL.getCode()));
    }        
    
    /**
     * @param decode Set true to decode open braces.
     */
    public void setToReviewDecodeOpenBrace(boolean decode){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.decodeopenbrace", decode);
    }

    public boolean isToReviewDecodeOpenBrace(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.decodeopenbrace", false);
    }

    /**
     * @return "true" or "false" (the string equivalent of the boolean value)
     */
    public String isToReviewDecodeOpenBraceAsString(){
            return Boolean.toString(isToReviewDecodeOpenBrace());
    }

    public void setToReviewBreakTableOnParaBoundary(boolean breakTableOnParaBoundary){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.breakTableOnParaBoundary", breakTableOnParaBoundary);
    }

    public boolean isToReviewBreakTableOnParaBoundary(){
            // Defaults to true, as does insertParaHeader below, while insertOneHeader defaults to
            // false.
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.breakTableOnParaBoundary", true);
    }

    public void setToReviewInsertParaHeader(boolean insertParaHeader){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.insertParaHeader", insertParaHeader);
    }

    public boolean isToReviewInsertParaHeader(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.insertParaHeader", true);
    }

    public void setToReviewInsertOneHeader(boolean insertOneHeader){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.insertOneHeader", insertOneHeader);
    }

    public boolean isToReviewInsertOneHeader(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.insertOneHeader", false);
    }
    
    public void setToReviewCvtPtagToMacroButton(boolean ptagAsMacroButton){
        configuration.setProperty("org.brarimex.offlinereviewtool.toreview.ptagAsMacroButton", ptagAsMacroButton);
    }

    public boolean isToReviewCvtPtagToMacroButton(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.ptagAsMacroButton", false);
    }
    
    public void setToReviewInsertContextUrl(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.insertcontexturl", enable);
    }

    public boolean isToReviewInsertContextUrl(){
            // Defaults to true when the key is absent.
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.insertcontexturl", true);
    }
    
    public void setToReviewExcludeNotesCol(boolean excludeNotesCol){
            // Stored under a txml2rtf key rather than the toreview prefix used by its neighbours,
            // so property files must use that spelling.
            configuration.setProperty("org.brarimex.offlinereviewtool.txml2rtf.excludeNotesCol", excludeNotesCol);
    }

    public boolean isToReviewExcludeNotesCol(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.txml2rtf.excludeNotesCol", false);
    }

    public void setToReviewHideMtIndicators(boolean hideMtIndicators){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.hidemtindicators", hideMtIndicators);
    }

    public boolean isToReviewHideMtIndicators(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.hidemtindicators", false);
    }
    
    
    public void setPresentationLevelTagCheck(boolean doTXLFTagCheck){
            // Shares the doPtagCheck key with isOfrtTagCheck; isPtagRuleIllegalTagCheck reads the
            // same key.
            configuration.setProperty("org.brarimex.offlinereviewtool.doPtagCheck", doTXLFTagCheck);
    }

    @Override
    public boolean isOfrtTagCheck(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.doPtagCheck", false);
    }

    public void setTagContentRaw(boolean enabled){
        // Also written by initReviewFormat, so a later setToReviewFormat call overwrites what is
        // set here.
        configuration.setProperty("org.brarimex.offlinereviewtool.tagcontentraw", enabled);
    }

    public boolean isTagContentRaw(){
        return configuration.getBoolean("org.brarimex.offlinereviewtool.tagcontentraw", false);
    }
    
    @Override
    public void setDropAllPtags(boolean enabled){
        // Also written by initReviewFormat, which sets it for codes 7 and 8 and clears it for all
        // other formats.
        configuration.setProperty("org.brarimex.offlinereviewtool.dropalltags", enabled);
    }

    @Override
    public boolean isDropAllPtags(){
        return configuration.getBoolean("org.brarimex.offlinereviewtool.dropalltags", false);
    }
    
    
    /**
     * This is an "illegal ptag rule" versus an actual ptag data mismatch check.
     */
    public boolean isPtagRuleIllegalTagCheck(){
        return isOfrtTagCheck();
    }

    public void setIgnoreOutForReviewFlag(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.ignoreoutforreviewflag", enable);
    }

    public boolean isIgnoreOutForReviewFlag(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.ignoreoutforreviewflag", false);
    }

    public void setToReviewTrackChanges(boolean trackChanges){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.trackChanges", trackChanges);
    }

    public boolean isToReviewTrackChanges(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.trackChanges", false);
    }
    
    public Boolean isToReviewProtectDoc(){

        // Any level other than NONE counts as protected. An unrecognised stored code maps to NONE
        // and therefore reads as unprotected.
        ProtectionType level = cvtIntToProtectionType(configuration.getInt("org.brarimex.offlinereviewtool.toreview.protectdoc.level", ProtectionType.NONE.getCode()));
        
        return level != ProtectionType.NONE;
    }
    
    public ProtectionType getProtectionLevel(){
        return cvtIntToProtectionType(configuration.getInt("org.brarimex.offlinereviewtool.toreview.protectdoc.level", ProtectionType.NONE.getCode()));
    }
    
    public void setToReviewProtectDocLevel(ProtectionType protectionType){
        // Stores the enum's integer code, which getProtectionLevel maps back and turns into NONE
        // when it is unrecognised.
        configuration.setProperty("org.brarimex.offlinereviewtool.toreview.protectdoc.level", protectionType.getCode());
    }

    public void setToReviewTrackChangesProtected(boolean trackChangesProtected){
        configuration.setProperty("org.brarimex.offlinereviewtool.toreview.trackChangesProtected", trackChangesProtected);
    }

    public boolean isToReviewTrackChangesProtected(){
        // Defaults to false when the key is absent.
        return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.trackChangesProtected", false);
    }

    public void setToReviewTESTMode(boolean testMode){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.testMode", testMode);
    }

    @Override
    public boolean isToReviewTESTMode(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.testMode", false);
    }
    
    public void setToReviewReportShowXml(boolean showXml){
        configuration.setProperty("org.brarimex.offlinereviewtool.toreview.report.showxml", showXml);
    }

    public boolean isToReviewReportShowXml(){
        return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.report.showxml", false);
    }
    
    public void setShowStackTrace(boolean enabled){
            configuration.setProperty("org.brarimex.offlinereviewtool.showstacktrace", enabled);
    }

    public boolean isShowStackTrace(){
            // Read on every log call to decide whether the report writer includes stack traces.
            return configuration.getBoolean("org.brarimex.offlinereviewtool.showstacktrace", false);
    }
    
    public void setToReviewIncludeHostName(Boolean enabled){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.includeappname", enabled);
    }

    public Boolean isToReviewIncludeHostName(){
            // Returned as a boxed Boolean, as are the instructions and legend getters, each
            // defaulting to true.
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.includeappname", true);
    }

    public void setToReviewIncludeInstructions(Boolean enabled){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.includeinstructions", enabled);
    }

    public Boolean isToReviewIncludeInstructions(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.includeinstructions", true);
    }

    public void setToReviewIncludeLegend(Boolean enabled){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.includelegend", enabled);
    }

    public Boolean isToReviewIncludeLegend(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.includelegend", true);
    }
    
    /**
     * Enable one or more of the "This Document" section.
     *
     * @param enabled Enable the entire "This Document" section for formats that
     * generate the section.
     */
    public void setToReviewIncludeThisDocumentSection(Boolean enabled){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.includethisdocument", enabled);
    }

    /**
     * Query if the entire "This Document" section is enabled. Note: some formats
     * ignore this entirely.
     *
     * @return True if one or more items will be shown in the "This Document" area.
     * False if the entire section should be excluded.
     */
    public Boolean isToReviewIncludeThisDocumentSection(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.includethisdocument", true);
    }


    /**
     * Sets the filename, including optional full path, to a doc containing user instructions.
     * @param userInstruction
     */
    public void setToReviewUserInstructionPath(String userInstruction){
        // Blank input is ignored, leaving any earlier path in place. Otherwise commas are escaped
        // so the path is kept as one value instead of being split into a list.
        if (StringUtils.isNotBlank(userInstruction))
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.userInstructions", escapeForConfigurationList(userInstruction));
    }

    public String getToReviewUserInstructionsPath(){
        return configuration.getString("org.brarimex.offlinereviewtool.toreview.userInstructions", "");
    }

    public void setToReviewDocumentDefaultView(String defaultView){
        configuration.setProperty("org.brarimex.offlinereviewtool.toreview.docDefaultViewKind", defaultView);
    }

    public String getToReviewDocumentDefaultViewAsStr(){
        // The string getter and the int getter read the same key, and both default to 4. A
        // non-numeric stored string makes the int form throw from the configuration's conversion.
        return configuration.getString("org.brarimex.offlinereviewtool.toreview.docDefaultViewKind", "4");
    }
       
    public int getToReviewDocumentDefaultViewAsInt(){
        return configuration.getInt("org.brarimex.offlinereviewtool.toreview.docDefaultViewKind", 4);
    }        
    
    /**
     * This is the default file-format that will be saved upon write.
     *
     * @param extension
     * @return False if extension is supported, True if file was defaulted to "Doc".
     */
    public boolean setToReviewOutputExtension(String extension){

         boolean result = false;
         
         // Only the five word-processing ids listed are accepted, and the extension is then stored
         // exactly as given, so docx stays docx. Any other id, such as that of pdf, stores doc,
         // logs a warning and returns true.
         int formatId = FileFormatUtil.extensionToSaveFormat(extension);

        // Aspose SaveFormat ids accepted as output.
        switch (formatId){

            case SaveFormat.DOC:
            case SaveFormat.DOT:
            case SaveFormat.DOCX:
            case SaveFormat.DOCM:
            case SaveFormat.DOTM:
                configuration.setProperty("org.brarimex.offlinereviewtool.toreview.nativeformat", extension);
            
                break;
            default:
                
                // The warning goes through log, so it reaches the report writer and the collector
                // when either is set.
                log(Level.WARN, "Invalid output extension '" + extension + "'. Defaulting to doc", null);
                
                configuration.setProperty("org.brarimex.offlinereviewtool.toreview.nativeformat", "doc");
                result = true;
                break;
        }
        
       return result;
    }

    public String getToReviewOutputExtension(){

        // Lookup the format-type.
        String ext = configuration.getString("org.brarimex.offlinereviewtool.toreview.nativeformat", "doc");
       
        // This check is looser than the setter's. Any positive id is accepted, so a stored
        // extension with another known save format is returned unchanged. Only a non-positive id
        // falls back to doc with a warning, and nothing is written back to configuration.
        int val = FileFormatUtil.extensionToSaveFormat(ext);
        
        // If they gave an invalid type, report and use default.
        if (val <= 0){
            log(Level.WARN, "Invalid output extension '" + ext + "'. Using Doc", null);
            ext = "doc";
        }

        return ext;
    }

    /**
     * True (default), allows the internal RTF to be converted to a final format.
     * Set false to debug the internal RTF.
     *
     * @param enabled
     */
    public void setToReviewUseAsposeWords(boolean enabled){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.useasposewords", enabled);
    }

    public boolean isToReviewUseAsposeWords(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.useasposewords", true);
    }

    /**
     * Returns null when conversion may go ahead, otherwise the reason as text. A disabled
     * conversion library is checked first. The two later checks apply only when the version flag
     * is false: instructions are rejected only for right-to-left targets, and that check runs
     * before the protection check.
     */
    public String isToReviewRtf2DocNotAllowed(boolean targetIsRtl){

            // Without aspose the rtf content cannot be saved as doc.
            if (!isToReviewUseAsposeWords())
                    return "Doc output disabled";

            // Older versions cannot convert these RTF features to doc.
            if (!isWords15_11_OrGreater()){

                    if (isToReviewIncludeInstructions() && targetIsRtl)
                            return "Cannot insert user defined instructions into bidirectional RTF. Using default instructions. Use MS-Word to save the file as DOC.";

                    if (isToReviewProtectDoc())
                            return "Cannot convert protected RTF to DOC. Use MS-Word to save the file as DOC.";
            }

            return null;
    }

    /**
     * Set true (default) when the words version is 15.11 or greater.
     *
     * @param enabled
     */
    public void setWords15_11_OrGreater(boolean enabled){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.words1511orgreater", enabled);
    }

    public boolean isWords15_11_OrGreater(){
            // Defaults to true, so the two later checks in isToReviewRtf2DocNotAllowed run only
            // when this is explicitly set to false.
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.words1511orgreater", true);
    }


    public void setToReviewTermHighlight(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.glossary.highlight", enable);
    }

    public boolean isToReviewTermHighlight(){
            // Highlighting is off by default. Its sub-options for target, fuzzy, ignore case,
            // substring, boxed outline and suggest-once all default to true.
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.glossary.highlight", false);
    }	

    public void setToReviewTermHighlightTarget(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.glossary.highlight.target", enable);
    }

    public boolean isToReviewTermHighlightTarget(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.glossary.highlight.target", true);
    }	

    public void setToReviewTermHighlightFuzzy(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.glossary.highlight.fuzzy", enable);
    }

    public boolean isToReviewTermHighlightFuzzy(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.glossary.highlight.fuzzy", true);
    }

    public void setToReviewTermHighlightIgnoreCase(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.glossary.highlight.ignorecase", enable);
    }

    public boolean isToReviewTermHighlightIgnoreCase(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.glossary.highlight.ignorecase", true);
    }

    /**
     * True (default), allows common forms (ie, "environ" matches "environment").
     * @param enable
     */
    public void setToReviewTermHighlightSubstringEnable(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.glossary.highlight.substringenable", enable);
    }

    public boolean isToReviewTermHighlightSubstringEnable(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.glossary.highlight.substringenable", true);
    }

    public void setToReviewTermSuggestionAsComment(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.glossary.suggestions.ascomment", enable);
    }

    public boolean isToReviewTermSuggestionAsComment(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.glossary.suggestions.ascomment", false);
    }  

    public void setToReviewTermOutlinedWithBox(boolean enable){
            // The key is spelled hitoultinedwithbox, and property files must match that spelling
            // exactly.
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.glossary.hitoultinedwithbox", enable);
    }

    public boolean isToReviewTermOutlinedWithBox(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.glossary.hitoultinedwithbox", true);
    }  

    public void setToReviewTermSuggestOnce(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.toreview.glossary.suggest.ascommentonce", enable);
    }

    public boolean isToReviewTermSuggestOnce(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.toreview.glossary.suggest.ascommentonce", true);
    }  


    /**
     * Set the glossary callback when doing a custom insertGlossary
     *
     * @param glossaryCallback caller's glossary method
     */
    public void setGlossaryCallback(GlossaryCallbackInterface glossaryCallback){
        // Not stored in configuration; the callback lives only on this instance and starts as
        // null.
        this.glossaryCallback = glossaryCallback;
    }

    /**
     *
     * @return the glossary callback, or null if there is none.
     */
    public GlossaryCallbackInterface getGlossaryCallback(){return this.glossaryCallback;}

    
    
    public List<String> getGlossaryNames(){
        // An unset key gives an empty list, because getStringArray returns an empty array in that
        // case. The stream builds a new list, so editing it changes nothing until it is written
        // back with setProperty.
        return Arrays.stream(configuration.getStringArray("org.brarimex.offlinereviewtool.glossary.names"))
                .collect(Collectors.toList());
    }

    
    /**
     * Sets glossary values in the configuration file 
     * 
     * @param glossaryInfo - glossary values
     */
    public void setGlossaryValues(GlossaryInfo glossaryInfo){
        
        List<String> glossaryNames = getGlossaryNames();
        if (glossaryNames==null){
            glossaryNames=new ArrayList<String>();
        }
        
        // A name already in the list is not added again; its four keys are simply overwritten
        // below.
        if (!glossaryNames.contains(glossaryInfo.getName())) {
            glossaryNames.add(glossaryInfo.getName());
        }
        // The whole list is rewritten on every call, so the names key and the per-glossary keys
        // stay in step.
        configuration.setProperty("org.brarimex.offlinereviewtool.glossary.names", glossaryNames);
        
        configuration.setProperty(glossaryKeyRoot + glossaryInfo.getName() + ".enabled", glossaryInfo.isEnabled());
        // Locales are stored as their codes and rebuilt with Locale.makeLocale in
        // getGlossaryInfos.
        configuration.setProperty(glossaryKeyRoot + glossaryInfo.getName() + ".sourcelocale", glossaryInfo.getSrcLocale().getCode());
        configuration.setProperty(glossaryKeyRoot + glossaryInfo.getName() + ".targetlocale", glossaryInfo.getTrgLocale().getCode());
        configuration.setProperty(glossaryKeyRoot + glossaryInfo.getName() + ".path", glossaryInfo.getPath());
        
    }

    
    /**
     * Get glossary values from configuration file
     * 
     * @return - glossary values
     */
    public List<GlossaryInfo> getGlossaryInfos(){
        List<GlossaryInfo> result = new ArrayList<GlossaryInfo>();

        List<String> glossaryNames = getGlossaryNames();

        if (glossaryNames != null){
            for (String glossaryName : glossaryNames){
                // A missing enabled key reads as true here, while getGlossaryEnabled reads the
                // same missing key as false.
                boolean enabled = configuration.getBoolean(glossaryKeyRoot + glossaryName + ".enabled", true);
                Locale sourcelocale = Locale.makeLocale(configuration.getString(glossaryKeyRoot + glossaryName + ".sourcelocale"));
                Locale targetlocale = Locale.makeLocale(configuration.getString(glossaryKeyRoot + glossaryName + ".targetlocale"));
                String path = configuration.getString(glossaryKeyRoot + glossaryName + ".path");
                // Produces one GlossaryInfo per listed name, in list order. A listed name with no
                // keys of its own still yields an entry that uses the defaults.
                result.add(new GlossaryInfo(enabled, glossaryName, sourcelocale, targetlocale, path));
            }
        }
        return result;
    }
    
    
    /**
     * Sets enabled value of glossary in the configuration file
     * 
     * @param glossaryName - the glossary to set enabled value
     * @param enabled - enabled flag
     */
    public void setGlossaryEnabled(String glossaryName, boolean enabled){
        configuration.setProperty(glossaryKeyRoot + glossaryName + ".enabled", enabled);
    }
    
    
    /**
     * Gets enabled value for specified glossary in the configuration
     * 
     * @param glossaryName - the glossary to get enabled value 
     * @return the enabled flag (false if not set)
     */
    public boolean getGlossaryEnabled(String glossaryName){

        // Defaults to false, unlike the true default used by getGlossaryInfos.
        return configuration.getBoolean(glossaryKeyRoot + glossaryName + ".enabled", false);
    }
    
    
    /**
     * Removes all glossary values from configuration file
     */
    public void clearGlossaryAllValues(){

        List<String> glossaryNames = getGlossaryNames();

        if (glossaryNames != null){
            // Iterates the list read once before the loop. Each clearGlossaryValues call rereads
            // and rewrites the names key, so when the loop ends the key holds an empty list.
            for (String glossaryName : glossaryNames){
                clearGlossaryValues(glossaryName);
            }
        }
    }
    
    /**
     * Remove glossary values from configuration file by name of glossary
     * 
     * @param glossaryName - glossary name 
     */
    public void clearGlossaryValues(String glossaryName){
        
        List<String> glossaryNames = getGlossaryNames();
        if (glossaryNames != null){
            // Only the first matching entry is removed. The four per-glossary keys are cleared
            // even when the name was not in the list.
            glossaryNames.remove(glossaryName);
        }
        
        configuration.setProperty("org.brarimex.offlinereviewtool.glossary.names", glossaryNames);
        
        configuration.clearProperty(glossaryKeyRoot + glossaryName + ".enabled");
        configuration.clearProperty(glossaryKeyRoot + glossaryName + ".sourcelocale");
        configuration.clearProperty(glossaryKeyRoot + glossaryName + ".targetlocale");
        configuration.clearProperty(glossaryKeyRoot + glossaryName + ".path");
        
    }

    /**
     * True, accepts edits to exported-hidden segments.
     *
     * @param enable
     */
    public void setFromReviewAllowHiddenSegmentUpdate(boolean enable){
        configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.allowhiddensegmentupdate", enable);
    }

    public boolean isFromReviewAllowHiddenSegmentUpdate(){
        // Defaults to false, so edits to segments exported as hidden are not accepted unless this
        // is set.
        return configuration.getBoolean("org.brarimex.offlinereviewtool.fromreview.allowhiddensegmentupdate", false);
    }

    /**
     * True (default), shows paragraph-segments that contain modified data.
     * @param enabled
     */
    public void setFromReviewReportShowSegmentChanges(boolean enabled){
        configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.report.showsegchanges", enabled);
    }

    public boolean getFromReviewReportShowSegmentChanges(){
        // Defaults to true.
        return configuration.getBoolean("org.brarimex.offlinereviewtool.fromreview.report.showsegchanges", true);
    }

    /**
     * True, includes XML changes in the import report.
     *
     * @param showXml
     */
    public void setFromReviewReportShowXml(boolean showXml){
        configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.report.showxml", showXml);
    }

    public boolean isFromReviewReportShowXml(){
        return configuration.getBoolean("org.brarimex.offlinereviewtool.fromreview.report.showxml", false);
    }

    /**
     * Runs TransCheck on imported files.
     *
     * @param doTransCheck
     */
    public void setFromReviewTransCheck(boolean doTransCheck){
        configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.transcheck.enabled", doTransCheck);
    }

    @Override
    public boolean isFromReviewTransCheck(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.fromreview.transcheck.enabled", false);
    }

    /**
     * Enable this to set a non-default TransCheck configuration.
     *
     * @param transCheckConfig The TransCheck configuration path.
     */
    public void setFromReviewTransCheckConfigTXLF(String transCheckConfig){
            // Commas in the path are escaped so the configuration keeps it as a single value.
            configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.transcheck.txlf.userconfig", escapeForConfigurationList(transCheckConfig));
    }

    @Override
    public String getFromReviewTransCheckConfigTXLF(){
        return configuration.getString("org.brarimex.offlinereviewtool.fromreview.transcheck.txlf.userconfig", "");
    }

    /**
     * When true, all revisions found in the incoming document are accepted.
     * @param acceptAllRevisions
     */
    public void setFromReviewAcceptAllRevisions(boolean acceptAllRevisions){
            // Stored under an rtf2txml key rather than the fromreview prefix.
            configuration.setProperty("org.brarimex.offlinereviewtool.rtf2txml.acceptAllRevisions", acceptAllRevisions);
    }

    public boolean isFromReviewAcceptAllRevisions(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.rtf2txml.acceptAllRevisions", false);
    }

    /**
     * Store option-dialog expansion states.
     *
     * @param general
     * @param toReview
     * @param fromReview
     */
    public void setOptionsDialogExpand(boolean general, boolean toReview, boolean fromReview) {
        // Writes three expand keys in one call. Each getter below reads a missing key as true.
        configuration.setProperty("org.brarimex.offlinereviewtool.options.general.expand", general);
        configuration.setProperty("org.brarimex.offlinereviewtool.options.toreview.expand", toReview);
        configuration.setProperty("org.brarimex.offlinereviewtool.options.fromreview.expand", fromReview);
    }

    /**
     * Retrieves this options expansion value.
     *
     * @return True (if not previously set).
     */
    public boolean getOptionsGeneralExpand() {
        return configuration.getBoolean("org.brarimex.offlinereviewtool.options.general.expand", true);
    }

    /**
     * Retrieves this options expansion value.
     *
     * @return True (if not previously set).
     */
    public boolean getOptionsToReviewExpand() {
        return configuration.getBoolean("org.brarimex.offlinereviewtool.options.toreview.expand", true);
    }

    /**
     * Retrieves this options expansion value.
     *
     * @return True (if not previously set).
     */
    public boolean getOptionsFromReviewExpand() {
        return this.configuration.getBoolean("org.brarimex.offlinereviewtool.options.fromreview.expand", true);
    }

    /**
     * Retrieves this options expansion value.
     *
     * @return True (if not previously set).
     */
    public boolean getOptionsGlossariesExpand() {
        // setOptionsDialogExpand does not write this key, so it keeps whatever value was loaded,
        // or true by default.
        return this.configuration.getBoolean("org.brarimex.offlinereviewtool.options.glossaries.expand", true);
    }


    /**
     * The maximum display path length (default 100).
     */
    public int getMaxPath(){
        return configuration.getInt("org.brarimex.offlinereviewtool.maxdisplaypath", 100);
    }
    
    public void setLastDirectory(String lastDirectory){
        // Stores the escaped path as the last directory, then passes the raw path to
        // setDirectoryLiFo, which escapes each entry itself.
        configuration.setProperty("org.brarimex.offlinereviewtool.lastDirectory", escapeForConfigurationList(lastDirectory));
        setDirectoryLiFo(lastDirectory);
    }
    
    public String[] getDirectoryLiFo(){
        return configuration.getStringArray("org.brarimex.offlinereviewtool.directory");
    }
    
    public void setDirectoryLiFo(String lastDirectory){
        
        // Rebuilds the recent-directory list with lastDirectory first. The old list is read, the
        // key is cleared, the new entry is removed from the old list so it is not repeated, and up
        // to directoryLimit older entries follow. With the default limit of 20 and 25 stored
        // paths, the result holds 21 entries: the newest plus the first 20 of the others.
        List<String> dirs = Arrays.stream(configuration.getStringArray("org.brarimex.offlinereviewtool.directory"))
                .collect(Collectors.toList());
        
        configuration.clearProperty("org.brarimex.offlinereviewtool.directory");
        
        int directoryLimit = configuration.getInt("org.brarimex.offlinereviewtool.directory.limit", 20);
        
        List<String> newDirs = new ArrayList<String>();

        // Insert at front.
        dirs.remove(lastDirectory);
        // Every entry is escaped so a comma inside a path is not taken as a list separator when
        // the list is stored.
        newDirs.add(escapeForConfigurationList(lastDirectory));

        // Insert all others.
        for (int i=0; i < directoryLimit && i < dirs.size(); i++)
            newDirs.add(escapeForConfigurationList(dirs.get(i)));
        
        configuration.setProperty("org.brarimex.offlinereviewtool.directory", newDirs);
    }

    
    public static String escapeForConfigurationList(String s){
        // Puts a backslash before each comma, so a,b becomes a\,b. The escaping is doubled in the
        // source once for the Java literal and once for the replacement syntax of replaceAll. A
        // null argument throws NullPointerException.
        return s.replaceAll(",", "\\\\,");
    }
    
    public String getLastDirectory(){
        return configuration.getString("org.brarimex.offlinereviewtool.lastDirectory", "");
    }

    /**
     * @param mergeRetry the isMergeRetry to set
     */
    @Override
    public void setMergeRetry(Boolean mergeRetry) {
        // Kept only in memory as a boxed Boolean that starts as false.
        this.isMergeRetry = mergeRetry;
    }

    /**
     * @return the isMergeRetry
     */
    @Override
    public Boolean isMergeRetry() {
        return isMergeRetry;
    }
    
    @Override
    public void setMergePreview(boolean enabled){
        configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.previewbeforecommit", enabled);
    }
    
    @Override
    public boolean isMergePreview(){
        return configuration.getBoolean("org.brarimex.offlinereviewtool.fromreview.previewbeforecommit", false);
    }
    
    @Override
    public void setFromReviewCopyParentFile(CopyType copyType){        
        configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.copyoriginalfile", copyType.getCode());
    }
    
    @Override
    public CopyType getFromReviewCopyOriginalParentFile(){
        // Defaults to DO_NOT_COPY, code 0, when the key is absent.
        return cvtIntToCopyType(configuration.getInt("org.brarimex.offlinereviewtool.fromreview.copyoriginalfile", CopyType.DO_NOT_COPY.getCode()));
    }
    
    public CopyType cvtIntToCopyType(int copyTypeAsInt){
        
         // Starts from COPY_THEN_MERGE, so an unrecognised code such as 7 gives COPY_THEN_MERGE,
         // whereas cvtIntToDocType gives null in that case. Codes are distinct, so at most one
         // comparison below matches.
         CopyType result = CopyType.COPY_THEN_MERGE;
         
        if (copyTypeAsInt == CopyType.DO_NOT_COPY.getCode())
            result = CopyType.DO_NOT_COPY;

        if (copyTypeAsInt == CopyType.COPY_THEN_MERGE.getCode())
            result = CopyType.COPY_THEN_MERGE;

        if (copyTypeAsInt == CopyType.RA_COPY_THEN_MERGE.getCode())
            result = CopyType.RA_COPY_THEN_MERGE;

        if (copyTypeAsInt == CopyType.MERGE_THEN_COPY.getCode())
            result = CopyType.MERGE_THEN_COPY;
        
        return result;
    }

    
    public static DocType cvtIntToDocType(int docTypeAsInt){
        
         // Stays null when no constant has the given code, for example 10 or -1, so callers must
         // handle a null result.
         DocType result = null;
        
        if (docTypeAsInt == DocType.TABLE_DEFAULT.getCode())
            result = DocType.TABLE_DEFAULT;

        if (docTypeAsInt == DocType.TABLE_N_F_E.getCode())
            result = DocType.TABLE_N_F_E;

        if (docTypeAsInt == DocType.TABLE_R_E.getCode())
            result = DocType.TABLE_R_E;

        if (docTypeAsInt == DocType.TABLE_EXCLUDE_EXACT.getCode())
            result = DocType.TABLE_EXCLUDE_EXACT;

        if (docTypeAsInt == DocType.TRADOS_PARAGRAPHS.getCode())
            result = DocType.TRADOS_PARAGRAPHS;

        if (docTypeAsInt == DocType.EXPORT_ONLY_TRADOS_NORMALTAGS.getCode())
            result = DocType.EXPORT_ONLY_TRADOS_NORMALTAGS;

        if (docTypeAsInt == DocType.EXPORT_ONLY_TRADOS_RAWTAGS.getCode())
            result = DocType.EXPORT_ONLY_TRADOS_RAWTAGS;

        if (docTypeAsInt == DocType.EXPORT_ONLY_TRADOS_NOTAGS.getCode())
            result = DocType.EXPORT_ONLY_TRADOS_NOTAGS;

        if (docTypeAsInt == DocType.EXPORT_ONLY_TABLE_NOTAGS.getCode())
            result = DocType.EXPORT_ONLY_TABLE_NOTAGS;

        if (docTypeAsInt == DocType.TABLE_TRADOS_SEGMENTS.getCode())
            result = DocType.TABLE_TRADOS_SEGMENTS;

        return result;
    }


    public ProtectionType cvtIntToProtectionType(int protectionTypeAsInt){
        
         // Any unrecognised code maps to NONE, which isToReviewProtectDoc reads as unprotected.
         ProtectionType result = ProtectionType.NONE;
         
        if (protectionTypeAsInt == ProtectionType.NONE.getCode())
            result = ProtectionType.NONE;

        if (protectionTypeAsInt == ProtectionType.STRUCTURE.getCode())
            result = ProtectionType.STRUCTURE;

        if (protectionTypeAsInt == ProtectionType.STRUCTURE_AND_TAGS.getCode())
            result = ProtectionType.STRUCTURE_AND_TAGS;
        
        return result;
    }

    public SegIdType cvtIntToSegIdType(int segIdTypeAsInt){
        
         // Any unrecognised code maps to SEQUENTIAL.
         SegIdType result = SegIdType.SEQUENTIAL;
        
        if (segIdTypeAsInt == SegIdType.SEQUENTIAL.getCode())
            result = SegIdType.SEQUENTIAL;

        if (segIdTypeAsInt == SegIdType.COMPOSITE.getCode())
            result = SegIdType.COMPOSITE;

        return result;
    }
    
    
    /**
     * True (default), replaces certain aspose control characters with unicode values.
     */
    @Override
    public void setFromReviewReplaceControlChars(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.replacecontrolchars", enable);
    }

    @Override
    public boolean getFromReviewReplaceControlChars(){
            // Defaults to true, so control-character replacement is on unless it is disabled.
            return configuration.getBoolean("org.brarimex.offlinereviewtool.fromreview.replacecontrolchars", true);
    }

    /**
     * True, converts newlines to spaces (format dependent).
     * @param enable
     */
    public void setFromReviewCvtNewlineToSpace(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.cvtnewlinetospace", enable);
    }	  

    @Override
    public boolean isFromReviewCvtNewlineToSpace(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.fromreview.cvtnewlinetospace", false);
    }	  

    public void setFromReviewTrim(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.trim", enable);
    }

    @Override
    public boolean isFromReviewTrim(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.fromreview.trim", false);
    }

    public void setFromReviewCompressDoubleSpace(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.compressdoublespace", enable);
    }

    @Override
    public boolean isFromReviewCompressDblSp(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.fromreview.compressdoublespace", false);	
    }

    public void setDocumentMergeToAbsolutePath(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.documentMergeToAbsolutePath", enable);
    }

    public boolean isDocumentMergeToAbsolutePath(){
            return configuration.getBoolean("org.brarimex.offlinereviewtool.fromreview.documentMergeToAbsolutePath", false);
    }
    
    public void setFromReviewDoNotUpdateIfSourceIsDifferent(boolean enable){
            configuration.setProperty("org.brarimex.offlinereviewtool.fromreview.donotupdateifsourceisdifferent", enable);
    }

    public boolean isFromReviewDoNotUpdateIfSourceIsDifferent(){
            // Defaults to true, so a segment whose source differs is left unchanged unless this is
            // turned off.
            return configuration.getBoolean("org.brarimex.offlinereviewtool.fromreview.donotupdateifsourceisdifferent", true);
    }
    
    
       /**
     * Writes the default configuration with descriptive comments.
     * 
     * @param pw
     */
    public static void getDefaultConfig(PrintWriter pw){
        
        // A new instance has an empty configuration, so every getter returns its built-in default.
        // Each block writes a comment, calls the setter with that default so exactly one key
        // exists, dumps it, and then clears the configuration. Without the clear, every later dump
        // would repeat all earlier keys.
        StdRevAppConfig cfg = new StdRevAppConfig();

        
        pw.append("# =========================================================================\n");
        pw.append("# GlobalLink Bilingual Review properties.\n");
        pw.append("# Not required when calling main() or otherwise using the default settings.\n");
        
        pw.append("# =========================================================================\n");

        pw.append("\n#GLOBAL options:\n");

        pw.append("\n# True, the caller will initialize Aspose.\n");
        cfg.setHostWillInitAspose(cfg.getHostWillInitAspose());            
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
            
        pw.append("\n\n# Set the host name and description (shown at the top of offline documents).\n");
        // setHostName writes two keys, so this dump prints both the name and the description.
        cfg.setHostName(cfg.getHostName(), cfg.getHostDesc());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n#EXPORT options:\n");
        
        pw.append("\n# True, show hidden segments for export.\n");
        cfg.setToReviewUseHiddenSegments(cfg.isToReviewUseHiddenSegments());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# True, hide MT score.\n");
        cfg.setToReviewHideMtIndicators(cfg.isToReviewHideMtIndicators());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# True, place each paragraph in its own table.\n");
        cfg.setToReviewBreakTableOnParaBoundary(cfg.isToReviewBreakTableOnParaBoundary());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# True, show TXLF custom attributes in offline documents.\n");
        cfg.setToReviewCustomAttributes(cfg.isToReviewCustomAttributes());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# True, convert placeholders to macro buttons (format dependent)# \n");
        cfg.setToReviewCvtPtagToMacroButton(cfg.isToReviewCvtPtagToMacroButton());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# RTF \\viewkindN is an integer (0 through 5) that represents the view mode of the document (format dependent).\n");
        pw.append("# 0   None\n");
        pw.append("# 1   Page Layout view\n");
        pw.append("# 2   Outline view\n");
        pw.append("# 3   Master Document view\n");
        pw.append("# 4   Draft view\n");
        pw.append("# 5   Online Layout view\n");        
        // The view kind is stored in its string form, so the dump shows the same value the int
        // getter would parse.
        cfg.setToReviewDocumentDefaultView(cfg.getToReviewDocumentDefaultViewAsStr());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# True, excludes the notes column from table formats (format dependent).\n");
        cfg.setToReviewExcludeNotesCol(cfg.isToReviewExcludeNotesCol());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# Sets the offline document type. \n");
        pw.append("# 0   Table (default)\n");
        pw.append("# 1   Reserved\n");
        pw.append("# 2   Reserved\n");
        pw.append("# 3   Reserved\n");
        pw.append("# 4   Trados Paragraph (Trados for WFC)\n");
        pw.append("# 5   Reserved\n");
        pw.append("# 6   Reserved\n");
        pw.append("# 7   Reserved\n");
        pw.append("# 8   Reserved\n");
        pw.append("# 9   Reserved\n");
        // Uses the NoInit setter because setToReviewFormat would also write dropalltags and
        // tagcontentraw, and those keys would then appear in this dump.
        cfg.setToReviewFormatNoInit(cfg.getReviewFormat());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# True, show the host name in offline documents (shown at the top of offline documents).\n");
        cfg.setToReviewIncludeHostName(cfg.isToReviewIncludeHostName());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, show the document instructions section (format dependent).\n");
        cfg.setToReviewIncludeInstructions(cfg.isToReviewIncludeInstructions());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, show the document legend section (format dependent).\n");
        cfg.setToReviewIncludeLegend(cfg.isToReviewIncludeLegend());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, show the \"This Document\" section (format dependent).\n");
        cfg.setToReviewIncludeThisDocumentSection(cfg.isToReviewIncludeThisDocumentSection());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, show the TXLF contextUrl when present (format dependent).\n");
        cfg.setToReviewInsertContextUrl(cfg.isToReviewInsertContextUrl());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, show only the first paragraph's table-header (format dependent).\n");
        cfg.setToReviewInsertOneHeader(cfg.isToReviewInsertOneHeader());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, show paragraph headers (format dependent).\n");
        cfg.setToReviewInsertParaHeader(cfg.isToReviewInsertParaHeader());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# Set the base output filename.\n");
        cfg.setToReviewMultiBasename(cfg.getToReviewMultiBasename());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# Set the output file extension and type (aspose supported formats).\n");
        // On an empty configuration the getter returns doc, which the setter accepts, so no
        // warning is raised. This instance has no writer or collector in any case.
        cfg.setToReviewOutputExtension(cfg.getToReviewOutputExtension());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, to enable edit restrictions in certain areas of the document (format dependent).\n");
        pw.append("# 0 = NONE\n");
        pw.append("# 1 = STRUCTURE\n");
        pw.append("# 2 = STRUCTURE_AND_TAGS\n");
        // The protection default is written as its integer code 0.
        cfg.setToReviewProtectDocLevel(cfg.getProtectionLevel());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, to enable term highlighting (format dependent).\n");
        cfg.setToReviewTermHighlight(cfg.isToReviewTermHighlight());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, to enable fuzzy term highlighting (format dependent).\n");
        cfg.setToReviewTermHighlightFuzzy(cfg.isToReviewTermHighlightFuzzy());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, to ignore case when highlighting terms (format dependent).\n");
        cfg.setToReviewTermHighlightIgnoreCase(cfg.isToReviewTermHighlightIgnoreCase());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, to enable substring term highlighting (format dependent).\n");
        cfg.setToReviewTermHighlightSubstringEnable(cfg.isToReviewTermHighlightSubstringEnable());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, to enable target term highlighting (format dependent).\n");
        cfg.setToReviewTermHighlightTarget(cfg.isToReviewTermHighlightTarget());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, to outline term hits with a box (format dependent).\n");
        cfg.setToReviewTermOutlinedWithBox(cfg.isToReviewTermOutlinedWithBox());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, to insert term suggestions as ms-word comments (format dependent).\n");
        cfg.setToReviewTermSuggestionAsComment(cfg.isToReviewTermSuggestionAsComment());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, to insert term suggestions once per instance (format dependent).\n");
        cfg.setToReviewTermSuggestOnce(cfg.isToReviewTermSuggestOnce());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, inserts a modified source as target (FOR TESTING - OTHERWISE, DO NOT USE)).\n");
        cfg.setToReviewTESTMode(cfg.isToReviewTESTMode());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, enables ms-word tracked changes.\n");
        cfg.setToReviewTrackChanges(cfg.isToReviewTrackChanges());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# True, restrict user from turning off tracked changes in ms-word.\n");
        cfg.setToReviewTrackChangesProtected(cfg.isToReviewTrackChangesProtected());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# True, allows our internal RTF to be converted to a final format. Set false to debug our internal RTF.\n");
        cfg.setToReviewUseAsposeWords(cfg.isToReviewUseAsposeWords());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# Enable this option to set a path to custom user instructions (in doc format).\n");
        // These lines are fixed text and not dumps, so they stay commented out in the template and
        // nothing is set on cfg.
        pw.append("#org.brarimex.offlinereviewtool.toreview.userInstructions=\n");

        pw.append("\n# LOCAL GLOSSARY SAMPLES:\n");
        pw.append("# Change and enable these options to use your own local glossaries.\n");
        // The sample keys follow the layout that setGlossaryValues writes: a names list, then four
        // keys per glossary under the glossary prefix.
        pw.append("#org.brarimex.offlinereviewtool.glossary.names = ActivePort,Pathfinder\n");
        pw.append("#org.brarimex.offlinereviewtool.glossary.ActivePort.enabled = true\n");
        pw.append("#org.brarimex.offlinereviewtool.glossary.ActivePort.sourcelocale = en\n");
        pw.append("#org.brarimex.offlinereviewtool.glossary.ActivePort.targetlocale = es-ES\n");
        pw.append("#org.brarimex.offlinereviewtool.glossary.ActivePort.path = D:\\ProjectWork\\OfRT\\Standard Review\\GlossaryTest\\Active port-glossary.txt\n");
        pw.append("#org.brarimex.offlinereviewtool.glossary.Pathfinder.enabled = true\n");
        pw.append("#org.brarimex.offlinereviewtool.glossary.Pathfinder.sourcelocale = en\n");
        pw.append("#org.brarimex.offlinereviewtool.glossary.Pathfinder.targetlocale = de\n");
        pw.append("#org.brarimex.offlinereviewtool.glossary.Pathfinder.path = D:\\ProjectWork\\OfRT\\Standard Review\\GlossaryTest\\de_DE\\Panther_de.txt\n");
        pw.append("#org.brarimex.offlinereviewtool.directory = D:\\ProjectWork\\Metrics\\MTStatistics\\TXML\\FileSet2,D:\\ProjectWork\\OfRT\\Bugs\\OFRT-623,D:\\ProjectWork\\OfRT\\Bugs\\Loose linebreaks on import\n");

        pw.append("\n\n#IMPORT options: \n");

        pw.append("\n# True, accepts edits to exported-hidden segments.\n");
        cfg.setFromReviewAllowHiddenSegmentUpdate(cfg.isFromReviewAllowHiddenSegmentUpdate());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# True, enables the offline review (WYSIWYG) tag checker (see also TransCheck options).\n");
        pw.append("# In TXLF, we cannot ever fully disable ptag checking since the xliff api throws unfriendly errors if one side of a paired tag is missing.\n");   
        pw.append("# Instead, we always check paired tags at the WYSIWYG-level to get our more user friendly messages.\n");   
        // Writes the shared doPtagCheck key, the same key read by isOfrtTagCheck.
        cfg.setPresentationLevelTagCheck(cfg.isOfrtTagCheck());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# True, accepts all incoming revisions.\n");
        cfg.setFromReviewAcceptAllRevisions(cfg.isFromReviewAcceptAllRevisions());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, compress multiple spaces to one space (format dependent).\n");
        cfg.setFromReviewCompressDoubleSpace(cfg.isFromReviewCompressDblSp());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# Determines how revisions will be recorded.\n");
        pw.append("# 0 = No copies of the file will be made and revisions will be recorded in the original file.\n");
        pw.append("# 1 = Revisions will only be recorded in merged.txlf.\n");
        pw.append("# 2 = reserved (legacy)\n");
        pw.append("# 3 = A copy of the file will be made and revisions will be recorded in both the original file and the copy.\n");
        // The CopyType default is written as its integer code 0.
        cfg.setFromReviewCopyParentFile(cfg.getFromReviewCopyOriginalParentFile());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, converts newlines to spaces (format dependent).\n");
        cfg.setFromReviewCvtNewlineToSpace(cfg.isFromReviewCvtNewlineToSpace());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, ignore segment changes if source text is different.\n");
        cfg.setFromReviewDoNotUpdateIfSourceIsDifferent(cfg.isFromReviewDoNotUpdateIfSourceIsDifferent());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# True, replaces certain aspose control characters with unicode values\n");
        pw.append("# and removes invalid extended characters.\n");
        pw.append("# ControlChar.NON_BREAKING_HYPHEN_CHAR is replaced with '\\u2011'.\n");
        pw.append("# ControlChar.OPTIONAL_HYPHEN is replaced with '\\u00ad'.\n");
        cfg.setFromReviewReplaceControlChars(cfg.getFromReviewReplaceControlChars());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, show the plain-text changes in the report.\n");
        cfg.setFromReviewReportShowSegmentChanges(cfg.getFromReviewReportShowSegmentChanges());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, do not show TXLF changes in the report.\n");
        cfg.setFromReviewReportShowXml(cfg.isFromReviewReportShowXml());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();

        pw.append("\n\n# True, run TransCheck on imported files.\n");
        cfg.setFromReviewTransCheck(cfg.isFromReviewTransCheck());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
        pw.append("\n\n# Enable this to set an optional (non-default) TransCheck configuration.\n");
        // Written as text only, like the user-instructions sample, so the key stays commented out.
        pw.append("#org.brarimex.offlinereviewtool.fromreview.transcheck.txlf.userconfig="
                );
        
        pw.append("\n\n# Removes all leading and trailing spaces, where space is defined as any character whose codepoint is less than or equal to 'U+0020' (the space character) (format dependent).\n");
        cfg.setFromReviewTrim(cfg.isFromReviewTrim());
        ConfigurationUtils.dump(cfg.configuration, pw);
        cfg.configuration.clear();
        
}

    /**
     * Static, so a license loaded by one instance serves every instance in the class loader, and
     * later calls skip loading.
     */
    private static License asposeLic = null;

    public void initAsposeFactory(){
        
        try{
            
            // When the host has said it will handle the license, nothing is loaded and asposeLic
            // is left as it was.
            if (getHostWillInitAspose()){     
                
                log.info("The host has declared that it will initialize Aspose.");
            
            }else if (asposeLic == null){
                log.info("Initializing Aspose. To disable init, setHostWillInitAspose(true).");

                // The license is read as the class-path resource aspose.license through the class
                // loader of AbstractConverter. The stream is closed after setLicense.
                InputStream ins = AbstractConverter.class.getClassLoader().getResourceAsStream("aspose.license");
                License lic = new License();
                lic.setLicense(ins);
                ins.close();
                // Cached only after setLicense and close have both succeeded, so a failed attempt
                // is tried again on the next call.
                asposeLic = lic;
            }
        }catch (Exception ex){
            // Any failure, including an absent resource, is wrapped in an unchecked
            // RuntimeException so callers do not have to declare it.
            throw new RuntimeException("Cannot initialize aspose.", ex);
        }
    }

}
