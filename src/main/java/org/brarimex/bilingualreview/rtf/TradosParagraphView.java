/*
 * Writes a bilingual review document as an export-only RTF file in which segments appear as
 * running text rather than table rows. Each segment's source sits in a hidden group, and the
 * target follows it, with both wrapped in brace-and-angle segment markers that carry the match
 * score. The constructor copies the document settings into inherited fields and turns on table
 * breaks at paragraph boundaries. startDocument must run first, because it opens the shared
 * rtfWriter that every later write uses. For each segment, writeSegment optionally marks glossary
 * terms in the source, converts the source, target and note to RTF, swaps the term anchors for
 * styled groups, and hands everything to writeTradosTU.
 */
package org.brarimex.bilingualreview.rtf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.OfrtUtils;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.generic.GlossaryUtils;
import org.brarimex.bilingualreview.ptag2.AbstractTagConverter;
import org.brarimex.bilingualreview.ptag2.PtagString;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.transcheck.SegmentTermHighlightResults;
import org.brarimex.tm3.api.transcheck.TermHighlightData;

public class TradosParagraphView
    extends OfflineDocumentTableView
{
    static Log log = LogFactory.getLog( TradosParagraphView.class );

    public TradosParagraphView(String inputFileName, String sourceLocale, String targetLocale, String headerLocale,
            String AppName, String CompanyName, OfflineDocumentImportConfiguration thisDocImportConfig,
            Hashtable<String, String> docPropData, StdRevAppConfig config)
    {
        this.config = config;
        this.inputFileName = inputFileName;
        // Called once config and inputFileName are assigned but before the locale and name fields,
        // so those later fields are still unset while the output name is built.
        this.initialRTFOutputFilename = getInitialRTFOutputName();
        this.sourceLocale = sourceLocale; // should be format like en-us
        this.targetLocale = targetLocale; // should be format like ar
        this.headerLocale = headerLocale;
        this.appName = AppName;
        this.companyName = CompanyName;
        this.thisDocImportConfig = thisDocImportConfig;
        this.docPropData = docPropData;
        setTxmlRtfDefaults();

        // Inits for Paragraph view
        config.setToReviewBreakTableOnParaBoundary( true );
    }

    @Override
    public boolean startDocument()
            throws IOException
    {
        // Cleared on each start so ids collected while writing an earlier document with this view
        // do not carry into this one.
        compIdMap.clear();

        // Reset on every start; the method returns this flag, so true means the output file could
        // not be created.
        this.hasError = false;
        try
        {
            // Tells the user the RTF is export-only; this is skipped when no message collector is
            // configured.
            if ( this.config.getMessageCollector() != null )
                this.config.getMessageCollector().addInfoMessageToActiveMsgGrp( "EXPORT ONLY: This document cannot be imported!",
                        null );
            // Creates missing parent folders first, because FileOutputStream fails when the folder
            // does not exist.
            new File( initialRTFOutputFilename ).getParentFile().mkdirs();
            // Note - use US-ASCII char set for output to get the \'## escaped characters, i.e. for Chinese
            rtfWriter = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( this.initialRTFOutputFilename ),
                    "US-ASCII" ) );

            // The order matters: the RTF header comes first, then the host line, then the glossary
            // check whose result later writeSegment calls read through glossaryIsAvailable.
            startRtf();
            writeInstructions(); // host name and description
            writeUserThisDocumentInfo(); // glossary availability for term highlighting
        }
        catch ( UserAbortException ex )
        {
            // A user abort marks the document as failed and is rethrown, so the caller stops
            // instead of receiving a return value.
            this.hasError = true;
            throw ex;
        }
        catch ( Throwable ex )
        {
            // Any other failure, including an I/O error opening the file, is spoken and logged
            // with a shortened path and then swallowed; the caller learns of it only through the
            // true return value.
            this.config.speak( "Could not create " + this.initialRTFOutputFilename + ": " + ex.getMessage() );
            this.config.log( Level.FATAL, "Could not create "
                    + OfrtUtils.shortPath( this.initialRTFOutputFilename, config.getMaxPath() ), ex );
            this.hasError = true;
        }

        return this.hasError;
    }

    @Override
    protected void writeInstructions()
            throws IOException
    {
        // A null or blank description adds nothing; otherwise it follows ' : ', so host 'srv1'
        // with description 'Prod' writes 'srv1 : Prod' in a 12-point group (fs counts
        // half-points).
        String desc = config.getHostDesc();
        desc = StringUtils.isNotBlank( desc ) ? " : " + desc : "";
        rtfWriter.write( "{\\cs5\\f4\\fs24 " + config.getHostName() + desc + "}\\par" );
        rtfWriter.write( "\n" );
    }

    @Override
    public void writeUserThisDocumentInfo()
            throws IOException
    {
        // Need the below to get the # and style for term highlighting
        if ( config.getGlossaryCallback() != null && config.isToReviewTermHighlight() )
            glossaryIsAvailable = config.getGlossaryCallback()
                    .isAvailable( Locale.makeLocale( sourceLocale ), Locale.makeLocale( targetLocale ) );
    }

    @Override
    public void writeSkeleton( String content )
            throws IOException
    {
        // Blank skeleton text writes nothing; otherwise the text goes in its own group after two
        // paragraph marks, with the external style applied.
        if ( StringUtils.isNotBlank( content ) )
        {
            rtfWriter.write( "{\\par\\par" + externalStyleStr + content + "}" );
        }
    }

    @Override
    public void writeParagraphSeparator( String paraId, Boolean isFirst, boolean isSub, String contextUrl )
            throws IOException
    {
        // Two paragraph marks end the paragraph; for a right-to-left target the group also sets
        // right-to-left paragraph direction with \rtlpar.
        rtfWriter.write( targetIsRtlLang ? "{\\rtlpar\\par\\par }" : "{\\par\\par }" );
        rtfWriter.write( "\n" );
        rtfWriter.write( "\n" );
    }

    @Override
    public void writeSegment( XliffSegment segment, boolean isSub, String segId, String score,
            PtagString srcAsPtagString, String srcContextUrl, PtagString trgAsPtagString, String noteContent,
            boolean modified, boolean locked, boolean secondaryTm, List<SegmentTermHit> segmentTermHits )
                    throws Exception
    {
        // Only the target conversion receives this level; the source is converted with 0, so
        // protection applies to the target alone.
        int protectionLevel = config.getProtectionLevel().getCode();
        final boolean ptagToMacroButton = config.isToReviewCvtPtagToMacroButton();
        // Tags rendered as macro buttons use defaultPtagStyle; otherwise they take the internal
        // style.
        final String tagStyle = ptagToMacroButton ? defaultPtagStyle : internalStyleStr;

        // Check if we need to insert annotations into the Source code
        // This needs to be done prior to Source (and target?) ptagToRtf
        SegmentTermHighlightResults segmentTermHighlightResults = null;
        // Highlighting needs four things: a callback, the option on, a glossary found for this
        // locale pair at document start, and term hits. If any is missing, the results stay null
        // and the later replacement returns the source RTF untouched.
        if ( config.getGlossaryCallback() != null && config.isToReviewTermHighlight() && glossaryIsAvailable
                && ( segmentTermHits != null ) )
        {
            segmentTermHighlightResults = GlossaryUtils.validateGlossary( srcAsPtagString.getPtagString(),
                    trgAsPtagString.getPtagString(), segmentTermHits, config.isToReviewTermHighlightFuzzy(),
                    config.isToReviewTermHighlightIgnoreCase(), config.isToReviewTermHighlightSubstringEnable(),
                    config.isToReviewTermHighlight() );
            // Anchors go into the ptag source before RTF conversion, so they pass through
            // ptagSegmentToRtf and can be located and replaced in the RTF afterwards.
            insertInterlinearAnnotationAnchors( srcAsPtagString, segmentTermHighlightResults.getSourceData() );
        }

        // Source content: convert ptag to RTF
        String srcRtfContent = rtfUtil.ptagSegmentToRtf( srcAsPtagString.getPtagString(), sourceTextStyleStr,
                sourceIsRtlLang ? ( byte ) 1 : ( byte ) 0, sourceUnknownTextStyleStr, ptagToMacroButton, tagStyle, 0,
                segment.getTargetLocale() );
        // Decoding runs on the converted RTF, not on the ptag input, and the same two steps follow
        // the target conversion below.
        srcRtfContent = AbstractTagConverter.ptagDecode( srcRtfContent );
        srcRtfContent = AbstractTagConverter.decodeRawTagNamePostIcuAssistedConversionToRtf( srcRtfContent );

        // Target content: convert ptag to RTF
        String trgRtfContent = rtfUtil.ptagSegmentToRtf( trgAsPtagString.getPtagString(), targetTextStyleStr,
                targetIsRtlLang ? ( byte ) 1 : ( byte ) 0, targetUnknownTextStyleStr, ptagToMacroButton, tagStyle,
                protectionLevel, segment.getTargetLocale() );
        trgRtfContent = AbstractTagConverter.ptagDecode( trgRtfContent );
        trgRtfContent = AbstractTagConverter.decodeRawTagNamePostIcuAssistedConversionToRtf( trgRtfContent );

        // Notes content: make RTF
        String noteRtfContent = rtfUtil.encodeComment( noteContent, Locale.ENGLISH );
        // With protection on and the notes column excluded, a non-blank note is enclosed between a
        // protection start and end mark that share one id.
        if ( ( protectionLevel > 0 ) && StringUtils.isNotBlank( noteContent ) && config.isToReviewExcludeNotesCol() )
            noteRtfContent = "{\\*\\protstart ffff010000000000}" + noteRtfContent + "{\\*\\protend ffff010000000000}";

        // Check if we need to insert annotations into the Source code RTF
        if ( config.getGlossaryCallback() != null && config.isToReviewTermHighlight() )
            srcRtfContent = replaceTermAnchorsWithRtfTermHighlights( segmentTermHighlightResults, srcRtfContent, true );

        // Segments are never header rows in this view, and rtfWriter is passed explicitly as the
        // destination.
        writeTradosTU( isSub, segId, score, srcRtfContent, srcContextUrl, trgRtfContent, noteRtfContent, false,
                modified, locked, secondaryTm, rtfWriter );
    }

    @Override
    protected String replaceTermAnchorsWithRtfTermHighlights(
            SegmentTermHighlightResults segmentTermHighlightResults, String rtfContent, boolean isSource )
    {
        // Returns the RTF unchanged when there are no results, no source term data, or no content.
        if ( ( segmentTermHighlightResults == null ) || ( segmentTermHighlightResults.getSourceData().size() <= 0 )
                || ( rtfContent == null ) )
            return rtfContent;

        List<TermHighlightData> termHighlightData = isSource
                ? segmentTermHighlightResults.getSourceData()
                : segmentTermHighlightResults.getTargetData();

        int termCnt = 0;
        StringBuffer sb = new StringBuffer( 500 );
        // Anchors are visited in order, and the n-th match is paired with the n-th
        // TermHighlightData entry through termCnt. Anchors and entries must therefore agree in
        // order and count; get throws IndexOutOfBoundsException once anchors outnumber entries.
        Matcher m = re_interlinear_annotation.matcher( rtfContent );
        while ( m.find() )
        {
            // Strips the prefix and terminator by length: a match of INTERLINEAR_ANNOTATION_ANCHOR
            // + 'price' + INTERLINEAR_ANNOTATION_TERMINATOR yields 'price'.
            String termPhrase = m.group( 0 ).substring( INTERLINEAR_ANNOTATION_ANCHOR.length(),
                    m.group( 0 ).length() - INTERLINEAR_ANNOTATION_TERMINATOR.length() );
            if ( termPhrase != null )
            {
                TermHighlightData hit = termHighlightData.get( termCnt++ );
                String colorIndex = "0";
                String style = "";
                // Every highlighted type uses the shared term style; NO_HIGHLIGHT and unlisted
                // types leave the style empty, so the phrase lands in a plain group.
                switch ( hit.getType() )
                {
                case EXACT:
                    colorIndex = COLORIDX_TERM_EXACT;
                    style = styleTradosGenericTerm;
                    break;
                case EXACT_NO_MATCH:
                    colorIndex = COLORIDX_TERM_EXACT_NOMATCH;
                    style = styleTradosGenericTerm;
                    break;
                case FUZZY:
                    colorIndex = COLORIDX_TERM_FUZZY;
                    style = styleTradosGenericTerm;
                    break;
                case FUZZY_NO_MATCH:
                    colorIndex = COLORIDX_TERM_FUZZY_NOMATCH;
                    style = styleTradosGenericTerm;
                    break;
                case NO_HIGHLIGHT:
                    colorIndex = "0";
                    style = "";
                    break;
                default:
                    break;
                }

                // quoteReplacement is required because the style holds RTF backslashes, which
                // appendReplacement would otherwise read as escapes; the group opened here is
                // closed after the phrase.
                m.appendReplacement( sb, Matcher.quoteReplacement( "{" + style ) );
                if ( this.config.isToReviewTermSuggestionAsComment() )
                {
                    // Without box outlining, the phrase sits between annotation start and end
                    // marks sharing one id. annotationIndex is a field and is pre-incremented, so
                    // ids keep rising across all segments of the document.
                    if ( !this.config.isToReviewTermOutlinedWithBox() )
                        sb.append( "{\\*\\atrfstart " + ++annotationIndex + "}" + termPhrase + "{\\*\\atrfend "
                                + annotationIndex + "}" );
                    else
                        sb.append( termPhrase );

                    // Suggestions receive the same index that was used for the marks around this
                    // phrase.
                    insertSuggestions( sb, hit.getTerms(), termPhrase, annotationIndex );
                }
                else
                {
                    sb.append( termPhrase );
                }
                sb.append( "}" ); // End of style
            }
        }
        // Copies the remaining RTF after the last anchor.
        m.appendTail( sb );
        return sb.toString();
    }

    /**
     * Emits the open marker, the source in a hidden (\v) group, a close-source marker holding the
     * score, the target in target style, and the end marker. For score 95 the middle reads <}95{>
     * once the RTF brace escapes are resolved; isSub switches every marker to the sub-segment
     * style.
     */
    public void writeTradosTU( boolean isSub, String segId, String score, String srcRtfContent, String srcContextUrl,
            String trgRtfContent, String noteRtfContent, boolean header, boolean modified, boolean locked,
            boolean secondaryTm, Writer writer )
                    throws IOException
    {
        // Hidden source followed by the target, wrapped in Trados segment markers
        writer.write( "{" + ( isSub ? this.markerStyleForSub : markerStyleStr ) + "\\{0>}" );
        writer.write( "{" );
        writer.write( this.sourceTextStyleStr + "\\v " );
        writer.write( srcRtfContent );
        writer.write( "}" );
        writer.write( "{" + ( isSub ? markerStyleForSub : markerStyleStr ) + "<\\}" + score
                + "\\{>}" );
        writer.write( targetTextStyleStr + trgRtfContent );
        writer.write( "{" + ( isSub ? markerStyleForSub : markerStyleStr ) + "<0\\}}" );
        writer.write( "\n" );
        writer.write( "\n" );
    }

}
