/*
 * Writes the older TXML-based bilingual RTF with the same Trados unit markup as the paragraph
 * view. This view has a leaner start: startDocument opens a US-ASCII writer and emits only the RTF
 * header, with no instructions or document info pages. The caller supplies the target locale per
 * segment instead of reading it from an XLIFF segment. writeParagraphSeparator and writeSegment
 * then append to the writer that startDocument opened, so startDocument must run before either of
 * them.
 */
package org.brarimex.bilingualreview.rtf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.OfrtUtils;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.ptag2.PtagString;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.UserAbortException;

public class OfflineDocumentViewTxml1ToRtf extends OfflineDocumentTableView
{

    public OfflineDocumentViewTxml1ToRtf( String inputFileName,
    		String sourceLocale, String targetLocale, String headerLocale,
    		String AppName, String CompanyName,
    		Hashtable<String, String> docPropData, StdRevAppConfig config )
    {
    	this.config = config;
		this.inputFileName = inputFileName;
		// Relies on inputFileName being set on the line before.
		this.initialRTFOutputFilename = getInitialRTFOutputName();
        this.sourceLocale = sourceLocale;
        this.targetLocale = targetLocale;
        this.headerLocale = headerLocale;
        this.appName = AppName;
        this.companyName = CompanyName;
        this.docPropData = docPropData;
        this.setTxmlRtfDefaults();
    }

    /** @return true if an error occurs */
    @Override
	public boolean startDocument() throws IOException {
    	// Reset per document so ids from a previous run do not carry over.
    	this.compIdMap.clear();
    	hasError = false;

    	try {
    		File outputRTFFile = new File(initialRTFOutputFilename);
    		outputRTFFile.getParentFile().mkdirs();
    		rtfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(initialRTFOutputFilename), "US-ASCII"));
    		// The header is the only content written here. Segments follow directly after it with
    		// no instructions page.
    		startRtf();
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
        rtfWriter.write( "{\\par\\par" + externalStyleStr + "Paragraph " + paraId + "\\par}");
    }


    /**
     * Takes the target locale as an argument and does no glossary highlighting or note handling.
     * Only the source, target and match rate reach the written unit.
     */
    public void writeSegment( boolean isSub,
                              String segId, String matchRate,
                              PtagString srcAsTw4ptagString, String srcContextUrl, PtagString trgAsTw4ptagString, String rowNotes, boolean modified, Locale p_targetLocale )
        throws IOException
    {
        String rtfSrcContent;
        String rtfTrgContent;
        // Set on the shared converter before each pair of conversions, so a configuration change
        // takes effect from the next segment.
        rtfUtil.setDecodeOpenBrace( config.isToReviewDecodeOpenBrace() );

        int defProtLevel = config.getProtectionLevel().getCode();
        boolean toMacro = config.isToReviewCvtPtagToMacroButton();
        String thisPtagStyle = (toMacro ? defaultPtagStyle : internalStyleStr);

        // Convert text to RTF.
        rtfSrcContent = rtfUtil.ptagSegmentToRtf( srcAsTw4ptagString.getPtagString(),
                                                  sourceTextStyleStr, (sourceIsRtlLang ? (byte)1 : 0),
                                                  sourceUnknownTextStyleStr,
                                                  toMacro,
                                                  thisPtagStyle,
                                                  0,
                                                  p_targetLocale 
                                                  ); 
        // The target gets the configured protection level, while the source above uses 0.
        rtfTrgContent = rtfUtil.ptagSegmentToRtf( trgAsTw4ptagString.getPtagString(),
                                                  targetTextStyleStr, (targetIsRtlLang ? (byte)1 : 0),
                                                  targetUnknownTextStyleStr,
                                                  toMacro,
                                                  thisPtagStyle,
                                                  defProtLevel,
                                                  p_targetLocale 
                                                  );

        writeTradosTU( rtfSrcContent, rtfTrgContent, matchRate );
    }


    /*
     *  Write out TRADOS Workbench TransUnit
     */
    private void writeTradosTU( String p_srcSegment, String p_trgSegment, String p_matchValue )
        throws IOException
    {
        // Same layout as the paragraph view: "{0>", the hidden source, "<}" with the match value
        // and "{>", the target, then "<0}". The only difference is that it always uses the normal
        // marker style.
        rtfWriter.write( "{" + markerStyleStr + "\\{0>}" );
        rtfWriter.write( "{" );
        rtfWriter.write( sourceTextStyleStr + "\\v " );
        rtfWriter.write( p_srcSegment );
        rtfWriter.write( "}" );
        rtfWriter.write( "{" + markerStyleStr + "<\\}" + p_matchValue  + "\\{>}" );
        rtfWriter.write( p_trgSegment );
        rtfWriter.write( "{" + markerStyleStr + "<0\\}}" );
        rtfWriter.write( "\n" );
    }

}  // class
