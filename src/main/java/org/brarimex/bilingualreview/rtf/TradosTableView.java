/*
 * Writes each segment as one row of a bordered RTF table with ID, source, target and score cells,
 * plus an optional notes cell. writeParagraphSeparator runs at paragraph boundaries: it can end
 * the current table with \par and emits header rows by calling writeTableRow with header set and
 * no segment. writeTableRow builds the row definition from the notes-column setting, the locked
 * and modified flags and the segment's match state, then writes the cell contents to the inherited
 * rtfWriter, which must already be open. Unlike the paragraph view, the constructor leaves the
 * table-break setting as configured.
 */
package org.brarimex.bilingualreview.rtf;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;

public class TradosTableView
    extends OfflineDocumentTableView
{
    public TradosTableView(String inputFileName, String sourceLocale, String targetLocale, String headerLocale,
            String AppName, String CompanyName, OfflineDocumentImportConfiguration thisDocImportConfig,
            Hashtable<String, String> docPropData, StdRevAppConfig config)
    {
        this.config = config;
        this.inputFileName = inputFileName;
        // Called once config and inputFileName are assigned but before the locale and name fields
        // are set.
        this.initialRTFOutputFilename = getInitialRTFOutputName();
        this.sourceLocale = sourceLocale; // should be format like en-us
        this.targetLocale = targetLocale; // should be format like ar
        this.headerLocale = headerLocale;
        this.appName = AppName;
        this.companyName = CompanyName;
        this.thisDocImportConfig = thisDocImportConfig;
        this.docPropData = docPropData;
        setTxmlRtfDefaults();
    }

    @Override
    public void writeParagraphSeparator( String paraId, Boolean isFirst, boolean isSub, String contextUrl )
            throws IOException
    {

        // End of a table, \par starts formating outside of table
        if ( config.isToReviewBreakTableOnParaBoundary() )
        {
            rtfWriter.write( "\\par" );
        }

        // This writes out the table header

        if ( !config.isToReviewInsertOneHeader() && config.isToReviewInsertParaHeader()
                || ( config.isToReviewInsertOneHeader() && isFirst ) )
        {
            // A header row appears before every paragraph when one-header is off and paragraph
            // headers are on, or only before the first paragraph when one-header is on. The labels
            // combine into one target-cell text such as 'Source (en-us) / Target (ar)', while the
            // source cell stays empty.
            String srcHdr = new StringBuffer( "Source" ).append( " (" ).append( sourceLocale ).append( ")" )
                    .toString();
            String trgHdr = new StringBuffer( "Target" ).append( " (" ).append( targetLocale ).append( ")" )
                    .toString();

            // A null segment with header set selects ROW_HEADER and a literal 'Score', so no
            // segment data is read; sub-paragraph headers label the ID column 'Sub ID'.
            writeTableRow( null, isSub, isSub ? "Sub ID" : "ID", "", contextUrl, srcHdr + " / " + trgHdr, "Notes", "",
                    true, false, false, false );
        }
    }

    @Override
    public void writeTableRow( XliffSegment segment, boolean isSub, String segId, String srcContent,
            String srcContextUrl, String trgContent, String noteContent, String noteCreationID, boolean header,
            boolean modified, boolean locked, boolean secondaryTm )
                    throws IOException
    {
        StringBuffer result = new StringBuffer();

        // Every cell in the row definition gets a border spec and a \clcbpat shading index before
        // its right edge.
        String ROW_START = "{\\trowd\\trgaph144\n";
        String CELL_BORDERS_HEADER = "\\clbrdrt\\brdrnone\\clbrdrl\\brdrnone\\clbrdrb\\brdrnone\\clbrdrr\\brdrnone\n";
        String CELL_BORDERS_ID = "\\clbrdrt\\brdrnone\\clbrdrl\\brdrnone\\clbrdrb\\brdrnone\\clbrdrr\\brdrnone\n";
        String CELL_BORDERS_SRC = "\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs\n";
        String CELL_BORDERS_TRG = "\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs\n";
        String CELL_BORDERS_SCORE = "\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs\n";
        String CELL_BORDERS_NOTES = "\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs\n";
        String CELL_COLOR_HEADER_NORMAL = "\\clcbpat" + COLORIDX_ORT_TABLE_HEADER_BG + "\n";
        String CELL_COLOR_HEADER_SUB = "\\clcbpat" + COLORIDX_ORT_TABLE_SUB_HEADER_BG + "\n";
        String CELL_COLOR_LOCKED = "\\clcbpat" + COLORIDX_ORT_CELL_LOCKED + "\n";
        String CELL_COLOR_MODIFIED = "\\clcbpat" + COLORIDX_ORT_CELL_SEG_MODIFIED + "\n";
        String CELL_COLOR_FUZZY = "\\clcbpat" + COLORIDX_ORT_CELL_FUZZY + "\n";
        String CELL_COLOR_IN_CONTEXT_EXACT = "\\clcbpat" + COLORIDX_ORT_CELL_IN_CONTEXT_EXACT + "\n";
        String CELL_COLOR_EXACT = "\\clcbpat" + COLORIDX_ORT_CELL_EXACT_MATCH + "\n";
        String CELL_COLOR_NOMATCH = "\\clcbpat" + COLORIDX_ORT_CELL_NOMATCH + "\n";
        String CELL_COLOR_MACHINE_TRANS = "\\clcbpat" + COLORIDX_ORT_CELL_MACHINE_TRANS + "\n";
        String CELL_COLOR_NORMAL = "\\clcbpat" + COLORIDX_ORT_CELL_NORMAL + "\n";
        // A locked row also shades its notes cell with the locked color.
        String CELL_COLOR_NOTES = locked ? CELL_COLOR_LOCKED : "\\clcbpat" + COLORIDX_ORT_CELL_NOTES + "\n";

        // Note - these need to be twips!
        String CELL_ID_RIGHT = isSub ? "\\cellx1050" : "\\cellx720\n";
        String CELL_SRC_RIGHT = ( config.isToReviewExcludeNotesCol() ? "\\cellx5600" : "\\cellx5060" ) + "\n";
        String CELL_TRG_RIGHT = ( config.isToReviewExcludeNotesCol() ? "\\cellx12000" : "\\cellx9678" ) + "\n";
        String CELL_SCORE_RIGHT = ( config.isToReviewExcludeNotesCol() ? "\\cellx13300" : "\\cellx10790" ) + "\n";
        String CELL_NOTE_RIGHT = ( config.isToReviewExcludeNotesCol() ? "" : "\\cellx13530" ) + "\n";

        // Source and target cells are shaded only by the lock state; the match type affects just
        // the score cell.
        String CELL_COLOR = locked ? CELL_COLOR_LOCKED : CELL_COLOR_NORMAL;

        String CELL_COLOR_HEADER = isSub ? CELL_COLOR_HEADER_SUB : CELL_COLOR_HEADER_NORMAL;

        // Header rows use borderless cells, all shaded with the header color, or the sub-header
        // color for sub-paragraphs.
        String ROW_HEADER = ROW_START + CELL_BORDERS_HEADER + CELL_COLOR_HEADER + CELL_ID_RIGHT + CELL_BORDERS_HEADER
                + CELL_COLOR_HEADER + CELL_SRC_RIGHT + CELL_BORDERS_HEADER + CELL_COLOR_HEADER + CELL_TRG_RIGHT
                + CELL_BORDERS_HEADER + CELL_COLOR_HEADER + CELL_SCORE_RIGHT + CELL_BORDERS_HEADER + CELL_COLOR_HEADER
                + CELL_NOTE_RIGHT;

        // In every data row the score-cell shading is chosen in this order: locked, then modified,
        // then the match-type color.
        String ROW_FUZZY = ROW_START + CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + CELL_BORDERS_SRC
                + CELL_COLOR + CELL_SRC_RIGHT + CELL_BORDERS_TRG + CELL_COLOR + CELL_TRG_RIGHT
                + CELL_BORDERS_SCORE + ( locked ? CELL_COLOR : ( modified ? CELL_COLOR_MODIFIED : CELL_COLOR_FUZZY ) )
                + CELL_SCORE_RIGHT
                + CELL_BORDERS_NOTES + CELL_COLOR_NOTES + CELL_NOTE_RIGHT;

        String ROW_IN_CONTEXT_EXACT = ROW_START + CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT
                + CELL_BORDERS_SRC + CELL_COLOR + CELL_SRC_RIGHT + CELL_BORDERS_TRG + CELL_COLOR + CELL_TRG_RIGHT
                + CELL_BORDERS_SCORE
                + ( locked ? CELL_COLOR : ( modified ? CELL_COLOR_MODIFIED : CELL_COLOR_IN_CONTEXT_EXACT ) )
                + CELL_SCORE_RIGHT
                + CELL_BORDERS_NOTES + CELL_COLOR_NOTES + CELL_NOTE_RIGHT;

        String ROW_EXACT = ROW_START + CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + CELL_BORDERS_SRC
                + CELL_COLOR + CELL_SRC_RIGHT + CELL_BORDERS_TRG + CELL_COLOR + CELL_TRG_RIGHT + CELL_BORDERS_SCORE
                + ( locked ? CELL_COLOR : ( modified ? CELL_COLOR_MODIFIED : CELL_COLOR_EXACT ) ) + CELL_SCORE_RIGHT
                + CELL_BORDERS_NOTES + CELL_COLOR_NOTES + CELL_NOTE_RIGHT;

        String ROW_NOMATCH = ROW_START + CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT + CELL_BORDERS_SRC
                + CELL_COLOR + CELL_SRC_RIGHT + CELL_BORDERS_TRG + CELL_COLOR + CELL_TRG_RIGHT + CELL_BORDERS_SCORE
                + ( locked ? CELL_COLOR : ( modified ? CELL_COLOR_MODIFIED : CELL_COLOR_NOMATCH ) ) + CELL_SCORE_RIGHT
                + CELL_BORDERS_NOTES + CELL_COLOR_NOTES + CELL_NOTE_RIGHT;

        // When set, machine-translation score cells are shaded as modified; the same flag also
        // goes to the score text below.
        boolean hideMtIndicators = config.isToReviewHideMtIndicators();
        String ROW_MACHINE_TRANS = ROW_START + CELL_BORDERS_ID + CELL_COLOR_HEADER + CELL_ID_RIGHT
                + CELL_BORDERS_SRC + CELL_COLOR + CELL_SRC_RIGHT + CELL_BORDERS_TRG + CELL_COLOR + CELL_TRG_RIGHT
                + CELL_BORDERS_SCORE + ( locked ? CELL_COLOR
                                : ( modified || hideMtIndicators ? CELL_COLOR_MODIFIED : CELL_COLOR_MACHINE_TRANS ) )
                + CELL_SCORE_RIGHT + CELL_BORDERS_NOTES + CELL_COLOR_NOTES + CELL_NOTE_RIGHT;

        String ROW = null;

        // Choose a row color/style based on match type
        if ( ( segment == null ) || ( segment.getTarget() == null )
                || ( segment.getTarget().getStateQualifier() == null ) )
            ROW = ROW_NOMATCH;
        else
        {
            // A null segment, target or state qualifier already fell back to ROW_NOMATCH. Here
            // golden and in-context matches share one shading, MT suggestions and leveraged MT
            // share another, and any other qualifier gets the no-match row.
            switch ( segment.getTarget().getStateQualifier() )
            {
            case EXACT_MATCH:
                ROW = ROW_EXACT;
                break;
            case FUZZY_MATCH:
                ROW = ROW_FUZZY;
                break;
            case GOLDEN_MATCH:
            case IN_CONTEXT_MATCH:
                ROW = ROW_IN_CONTEXT_EXACT;
                break;
            case MT_SUGGESTION:
            case LEVERAGED_MT:
                ROW = ROW_MACHINE_TRANS;
                break;
            case NO_MATCH:
                ROW = ROW_NOMATCH;
                break;
            default:
                ROW = ROW_NOMATCH;
                break;
            }
        }

        // header overrides the match-based row and bolds the text in the header foreground color.
        result.append( header ? ROW_HEADER : ROW );
        result.append( header ? "\\b " : "" );
        result.append( header ? COLOR_ORT_TABLE_HEADER_FGN : "" );

        // Column for "ID"
        result.append( "{\\cs5 " + segId + "}" );
        // Each cell ends with \intbl\cell, and cells must be written in the same order as the
        // edges defined above.
        result.append( "\\intbl\\cell\n" );

        // Column for "Source"
        result.append( sourceIsRtlLang ? "\\rtlpar " : "\\ltrpar " );
        switch ( 2 )
        {
        case 1:
        {
            if ( StringUtils.isNotBlank( srcContextUrl ) )
            {
                String rtfLink = rtfUtil.makeRTF_msWordHyperLink( srcContextUrl, "p_anchorName",
                        "This is a context link to the source document.", srcContent, CSTYLE_TW4WIN_EXTERNAL, COLOR_TERM_TRADOS );
                result.append( "{" + rtfLink + "}" );
            }
            else
            {
                result.append( "{" + ( header ? "\\cs5 " : "" ) + srcContent + "}" );
            }
            break;
        }
        case 2:
        {
            // The source text opens the group; a non-blank context URL adds a paragraph break and
            // a 'Context link' hyperlink inside the same cell.
            result.append( "{" + ( header ? "\\cs5 " : "" ) + srcContent );
            if ( StringUtils.isNotBlank( srcContextUrl ) )
            {
                String rtfLink = rtfUtil.makeRTF_msWordHyperLink( srcContextUrl, "p_anchorName",
                        "This is a context link to the source document.", "Context link", CSTYLE_TW4WIN_EXTERNAL, COLOR_TERM_TRADOS );
                result.append( "\\par" + rtfLink );
            }
            result.append( "}" );
            break;
        }
        default:
            break;
        }
        result.append( "\\intbl\\cell\n" );

        // Column for "Target"
        result.append( targetIsRtlLang ? "\\rtlpar " : "\\ltrpar " );
        // Only header text is wrapped in the cs5 style; data target RTF is written as given.
        result.append( ( header ? "{\\cs5 " : "" ) + trgContent + ( header ? "}" : "" ) );

        // Without a notes column, a non-blank note is written as an issue annotation inside the
        // target cell.
        if ( !header && config.isToReviewExcludeNotesCol() && StringUtils.isNotBlank( noteContent ) )
            result.append( "{\\cs5 " + makeSegmentIssueAnnotation( "OFRT:Msg", noteContent, noteCreationID ) + "}" );

        result.append( "\\intbl\\cell\n" );

        // Column for "Score"
        String score = header ? "Score"
                : XliffUtils.getXliffScoreAsDecoratedString( segment, hideMtIndicators );
        // Header rows show 'Score'; data rows show the segment's decorated score text.
        result.append( ( header ? "{\\cs5 " : "" ) + score + ( header ? "}" : "" ) );
        result.append( "\\intbl\\cell\n" );

        // The notes cell is written only when the notes column is on, matching the fifth edge in
        // the row definition.
        if ( !config.isToReviewExcludeNotesCol() )
        {
            // Add the new-note placeholder unless header or locked
            if ( !header && !locked )
                noteContent = noteContent + "{ " + externalStyleStr + "<new> }  Add new note here.  { "
                        + externalStyleStr + "</new> }";

            // Column for "Notes"
            result.append( sourceIsRtlLang ? "\\rtlpar " : "\\ltrpar " );
            result.append( "{\\cs5 " + noteContent + "}" );
            result.append( "\\intbl\\cell\n" );
        }

        // End of the table row
        result.append( "\\row}\n" );

        // The whole row is built in memory and written in a single call.
        rtfWriter.write( result.toString() );
    }

}
