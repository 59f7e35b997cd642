/*
 * Builds a Trados-style bilingual review RTF in paragraph layout rather than a table. The
 * constructor stores the file names, locales, branding and document properties and then applies
 * the shared RTF defaults. startDocument must run first: it opens the writer and emits the RTF
 * header, the instructions, a page break and the document info. After that,
 * writeParagraphSeparator and writeSegment append to the same writer in document order. Each
 * segment is converted from ptag text to RTF, optionally with glossary term highlights, and
 * written as a unit with hidden source text followed by the visible target.
 */
package org.brarimex.bilingualreview.rtf;

import com.aspose.words.BuildVersionInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.OfrtUtils;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.generic.GlossaryUtils;
import org.brarimex.bilingualreview.ptag2.PtagString;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.transcheck.SegmentTermHighlightResults;

public class OfflineDocumentParagraphView extends OfflineDocumentTableView
{
    public OfflineDocumentParagraphView( String inputFileName,
    		String sourceLocale, String targetLocale, String headerLocale,
    		String AppName, String CompanyName,
    		Hashtable<String, String> docPropData, StdRevAppConfig config )
    {
    	this.config = config;
		this.inputFileName = inputFileName;
		// getInitialRTFOutputName is called only after inputFileName is assigned, so the output
		// name can be derived from the input file.
		this.initialRTFOutputFilename = getInitialRTFOutputName();
        this.sourceLocale = sourceLocale;
        this.targetLocale = targetLocale;
        this.headerLocale = headerLocale;
        this.appName = AppName;
        this.companyName = CompanyName;
        this.docPropData = docPropData;
        // Runs last, after all the fields it may rely on have been set.
        this.setTxmlRtfDefaults();
    }

    /** @return true if an error occurs */
    @Override
	public boolean startDocument() throws IOException {
    	System.out.println(BuildVersionInfo.getVersion());
    	// Cleared on each start, so one instance can produce several documents without carrying
    	// over ids from an earlier run.
    	this.compIdMap.clear();
    	hasError = false;

    	try {

    		File outputRTFFile = new File(initialRTFOutputFilename);
    		outputRTFFile.getParentFile().mkdirs();
    		// Because the encoding is US-ASCII, any non-ASCII character that reaches this writer
    		// is written as '?'. Content passed to it must therefore already be RTF-escaped.
    		rtfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(initialRTFOutputFilename), "US-ASCII"));

    		// Fixed order: the RTF header, then the instructions, then a page break, then the
    		// document info, so the segments begin on a new page.
    		startRtf();
    		writeInstructions();
    		// add 'this document' info at the end of Instructions
    		rtfWriter.append("\\page\n");
    		writeUserThisDocumentInfo();
    	} catch (UserAbortException uae) {
    		hasError = true;
    		throw uae;
    	} catch (Throwable t) {
    		config.speak( "Could not create "+initialRTFOutputFilename+": "+ t.getMessage() );
    		config.log( Level.FATAL, "Could not create "+OfrtUtils.shortPath(initialRTFOutputFilename, config.getMaxPath()), t );
    		hasError = true;
    	}
    	return hasError;
    }


    @Override
	public void writeParagraphSeparator(String paraId, Boolean    isFirst, boolean isSub, String contextUrl) throws IOException
    {
        // Writes one self-contained RTF group: two paragraph breaks, the external style and the
        // label, for example "Paragraph 3" followed by a closing break.
        rtfWriter.write( "{\\par\\par" + externalStyleStr + "Paragraph " + paraId + "\\par}");
    }


    /** Write out a text unit to the RTF document as a TRADOS Workbench trans unit,
     *  with optional glossary term highlighting.
     */
    @Override
	public void writeSegment( XliffSegment segment, boolean isSub,
                              String segId, String matchRate,
                              PtagString srcAsTw4ptagString, String srcContextUrl,
                              PtagString trgAsTw4ptagString, String rowNotes, boolean modified, boolean locked, boolean secondaryTm, List<SegmentTermHit> segmentTermHits ) throws Exception
    {
        String rtfSrcContent;
        String rtfTrgContent;
        // The protection code is applied to the target text and notes only. The source is
        // converted with level 0 below.
        int defProtLevel = config.getProtectionLevel().getCode();
        boolean toMacro = config.isToReviewCvtPtagToMacroButton();
        // When ptags become macro buttons, the default ptag style is used. Otherwise, tags keep
        // the internal (tw4winInternal-type) style.
        String thisPtagStyle = (toMacro ? defaultPtagStyle : internalStyleStr);
        String rtfNoteContent;
        SegmentTermHighlightResults segmentTermHighlightResults = null;
        // Anchors are inserted into the ptag strings before the RTF conversion, so they pass
        // through the conversion and are swapped for RTF highlighting afterwards.
        if(config.getGlossaryCallback() != null && config.isToReviewTermHighlight() &&
    		glossaryIsAvailable && null !=segmentTermHits) {
    		segmentTermHighlightResults = GlossaryUtils.validateGlossary(
    			srcAsTw4ptagString.getPtagString(), trgAsTw4ptagString.getPtagString(),
    			segmentTermHits, config.isToReviewTermHighlightFuzzy(),
    			config.isToReviewTermHighlightIgnoreCase(), config.isToReviewTermHighlightSubstringEnable(), config.isToReviewTermHighlight() );
    		this.insertInterlinearAnnotationAnchors( srcAsTw4ptagString, segmentTermHighlightResults.getSourceData() );
    		// Target terms are anchored only when target highlighting is configured. Source terms
    		// are always anchored once this block runs.
    		if( config.isToReviewTermHighlightTarget() ) {
                this.insertInterlinearAnnotationAnchors( trgAsTw4ptagString, segmentTermHighlightResults.getTargetData() );
    		}
        }

        // Convert text to RTF.
        rtfSrcContent = rtfUtil.ptagSegmentToRtf( srcAsTw4ptagString.getPtagString(),
                                                  sourceTextStyleStr, (sourceIsRtlLang ? (byte)1 : 0),
                                                  sourceUnknownTextStyleStr,
                                                  toMacro, // macro
                                                  thisPtagStyle,
                                                  0, segment.getTargetLocale() );

        rtfTrgContent = rtfUtil.ptagSegmentToRtf( trgAsTw4ptagString.getPtagString(),
                                                  targetTextStyleStr, (targetIsRtlLang ? (byte)1 : 0),
                                                  targetUnknownTextStyleStr,
                                                  toMacro,
                                                  thisPtagStyle,
                                                  defProtLevel,
                                                  segment.getTargetLocale() );

        String noteCreationID = "";

        // Blank notes, including null, become "" so the conversion below always gets a string.
        rowNotes = StringUtils.isBlank(rowNotes) ? "": rowNotes;
        rtfNoteContent = rtfUtil.ptagSegmentToRtf( rowNotes,
                                                   externalStyleStr, (targetIsRtlLang ? (byte)1 : 0),
                                                   externalStyleStr,
                                                   toMacro,
                                                   thisPtagStyle,
                                                   defProtLevel,
                                                   segment.getTargetLocale()  );
        // The note is wrapped in protection markers only when protection is on, the note has text,
        // and the notes column is excluded from review.
        if( defProtLevel > 0 && StringUtils.isNotBlank(rowNotes) && config.isToReviewExcludeNotesCol() )
        {
            // protect note column
            rtfNoteContent = "{\\*\\protstart ffff010000000000}" + rtfNoteContent + "{\\*\\protend ffff010000000000}";
        }

        // Replace the term anchors with RTF highlighting.
        if( config.getGlossaryCallback() != null && config.isToReviewTermHighlight() ) {
            // The boolean picks the source (true) or target (false) data from the same highlight
            // results.
            rtfSrcContent = replaceTermAnchorsWithRtfTermHighlights( segmentTermHighlightResults, rtfSrcContent, true );
            rtfTrgContent = replaceTermAnchorsWithRtfTermHighlights( segmentTermHighlightResults, rtfTrgContent, false );
        }

        // No note creation id is available here, and this unit is never a header.
        writeTradosTU( isSub, segId, matchRate, rtfSrcContent, srcContextUrl, rtfTrgContent,
                       rtfNoteContent, noteCreationID, false, modified, locked, secondaryTm );
    }


    /*
     *  Write out TRADOS Workbench TransUnit
     */
    private void writeTradosTU( boolean isSub, String segId, String matchValue, String srcSegText,
                                String srcContextUrl, String trgSegText, String noteRtfContent, String noteCreationID,
                                boolean header, boolean modified, boolean locked, boolean secondaryTm )
        throws IOException
    {
        // Writes the unit layout: marker "{0>", then the source in a hidden (\v) group, marker
        // "<}", the match value, marker "{>", the target, and marker "<0}". For a match value of
        // "100", the visible markers read {0>…<}100{>…<0}. Sub-segments use the sub marker style.
        rtfWriter.write( "{" + ( isSub ? markerStyleForSub : markerStyleStr ) + "\\{0>}" );
        rtfWriter.write( "{" );
        rtfWriter.write( sourceTextStyleStr + "\\v " );
        rtfWriter.write( srcSegText );
        rtfWriter.write( "}" );
        rtfWriter.write( "{" + ( isSub ? markerStyleForSub : markerStyleStr ) + "<\\}" + matchValue  + "\\{>}" );
        rtfWriter.write( trgSegText );
        rtfWriter.write( "{" + ( isSub ? markerStyleForSub : markerStyleStr ) + "<0\\}}" );
        // One line per unit keeps the RTF stream readable. The line break is not part of the
        // document text.
        rtfWriter.write( "\n" );
    }

}  // class
