package org.brarimex.bilingualreview.rtf.visitors;

import com.aspose.words.Body;
import com.aspose.words.Cell;
import com.aspose.words.CellCollection;
import com.aspose.words.Comment;
import com.aspose.words.ControlChar;
import com.aspose.words.DocumentVisitor;
import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.HeaderFooter;
import com.aspose.words.NodeCollection;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.Table;
import com.aspose.words.VisitorAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.InterfaceAppConfiguration;
import org.brarimex.bilingualreview.OfflineFID;
import org.brarimex.bilingualreview.OfflineTu;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.rtf.OfflineComment;
import org.brarimex.bilingualreview.rtf.OfflineDocument;
import org.brarimex.bilingualreview.rtf.OfflineNotesParser;
import org.brarimex.bilingualreview.rtf.RtfCellVisitor;
import org.brarimex.bilingualreview.rtf.RtfUtil;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * This visitor collects trans units from the segment rows of RTF tables into offline FIDs.
 */
public class TableViewDocumentVisitor extends DocumentVisitor implements InterfaceDocumentVisitor {
    
    static Log log = LogFactory.getLog(TableViewDocumentVisitor.class);

    private String documentName;
    // Column number index (0 based)
    private static final int COL_SEGID = 0;
    private static final int COL_SOURCE = 1;
    private static final int COL_TARGET = 2;
    private static final int COL_SCORE = 3;
    private static final int COL_NOTES = 4;
    private static final int INFO_TABLE_CELL_CNT = 2;

    private static final Pattern re_txml_segIdMatcher = Pattern.compile("^(\\d+):(\\d+)(?::[NFER])?$", Pattern.DOTALL);
    private static final Pattern re_txlf_segIdMatcher = Pattern.compile("^([\\w.-]*\\d[\\w.-]*)(?::[NFER])?$",Pattern.DOTALL);
    private static final Pattern re_segIdSequentialMatcher = Pattern.compile("^(\\d+)(?::[NFER])?$",Pattern.DOTALL);

    private boolean debug = false;
    private boolean mIsSkipText;

    private boolean encodeOpenBrace = false;
    private Hashtable<String, OfflineFID> offlineFidMap;

    private String lastSavedBy = "";
    private Date lastSavedDate = null;

    private int requiredNumOfCells=5; // Includes Notes
    private Boolean isNotesExcluded = false;
    private boolean isWrittenInTestMode = false;

    private String segIdType = null;

    private StdRevAppConfig appConfig;

    // Util
    private String activeFileId = null;
    private boolean hasMissingFileId = false;
    private boolean hasDuplicateRow = false;
    private boolean hasError = false;
    private Set<String> duplicateFIDs = null;
    private boolean isDuplicateFid=false;
    private boolean useHiddenSegments;

    /***
     * Constructor with parameters
     *
     * @param tableViewConfig - Table view visitor configuration
     * @param appConfig - Application configuration used for logging and text clean-up options
     * @param offlineFidMap - Map of offline FIDs together with their rows
     * @param documentName - The name of document such as LoanLetter.docx
     */
    public TableViewDocumentVisitor(TableViewVisitorConfiguration tableViewConfig, StdRevAppConfig appConfig, Hashtable<String, OfflineFID> offlineFidMap, String documentName) {

        this.documentName = documentName;
        mIsSkipText = false;

        lastSavedBy = tableViewConfig.getLastSavedBy();
        lastSavedDate = tableViewConfig.getLastSavedDate();

        // === LOAD CONFIG VARS ==========

        isNotesExcluded = tableViewConfig.isNotesWereExcluded();    // If NotesCol vs no NotesCol
        isWrittenInTestMode = tableViewConfig.isWrittenInTestMode();
        segIdType = tableViewConfig.getSegIdType();
        encodeOpenBrace = tableViewConfig.isEncodeOpenBrace();

        useHiddenSegments = tableViewConfig.getUseHiddenSegments();

        this.appConfig = appConfig;

        this.offlineFidMap = offlineFidMap;
        if (this.offlineFidMap == null) {
            this.offlineFidMap = new Hashtable<String, OfflineFID>();
        }

        if (isNotesExcluded) {
            requiredNumOfCells--;
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public Hashtable<String, OfflineFID> getOfflineFidMap() {
        return offlineFidMap;
    }

    @Override
    public String getSegIdType() {
        return segIdType;
    }

    public int visitRun(Run run) {
        appendText(run.getText());
        return VisitorAction.CONTINUE;
    }

    public int visitFieldStart(FieldStart fieldStart) {
        // Field code follows, don't log its text
        mIsSkipText = true;
        return VisitorAction.CONTINUE;
    }

    public int visitFieldSeparator(FieldSeparator fieldSeparator) {
        // Field result follows, log text again
        mIsSkipText = false;
        return VisitorAction.CONTINUE;
    }

    public int visitFieldEnd(FieldEnd fieldEnd) {
        // The field ended, log text again
        mIsSkipText = false;
        return VisitorAction.CONTINUE;
    }

    public int visitParagraphEnd(Paragraph paragraph) {
        // Log CR + LF when you hit a paragraph ending,
        // unless the current end-of-para node happens to be the same as the end-of-table-cell node
        if (!paragraph.isEndOfCell()) {
            appendText(ControlChar.CR_LF);
        }

        // Check for FIDs in the paragraph text
        Matcher m = OfflineDocument.re_fid.matcher(paragraph.getText());
        if (m.find()) {
            reportOnCurActiveFid();
            activeFileId= m.group(1);

            // Register the FID unless it was already seen
            if (offlineFidMap.get(activeFileId) == null) {
                isDuplicateFid = false;
                offlineFidMap.put(activeFileId, new OfflineFID(documentName, activeFileId,
                        StdRevAppConfig.DocType.TABLE_DEFAULT, useHiddenSegments));
                offlineFidMap.get(activeFileId).setExpectedNotesColumn(!isNotesExcluded);
            } else {
                hasError = true;
                isDuplicateFid=true;
                if (duplicateFIDs == null) {
                    duplicateFIDs = new TreeSet<String>();
                }
                duplicateFIDs.add(activeFileId);

                appConfig.log(Level.ERROR, "Encountered duplicate FID "+activeFileId, null);

            }
            if (log.isDebugEnabled()) {
                log.debug(""+activeFileId,null);
            }
            hasMissingFileId = false;
            hasDuplicateRow = false;
        }
        return VisitorAction.CONTINUE;
    }

    @Override
    public int visitBodyStart(Body body) {
        // Called when the visitor enters the body
        log.debug("*** Body Started ***\r\n");

        // Convert HYPERLINK fields (field type 88) to static text
        try {
            RtfUtil.convertFieldsToStaticText(body, 88);
        } catch (Exception ex) {
            log.debug("Unable to convert HYPERLINK fields to static text",ex);
        }

        return VisitorAction.CONTINUE;
    }

    @Override
    public int visitBodyEnd(Body body) {
        // Called when the visitor exits the body
        if (log.isDebugEnabled())
            log.debug("*** Body Ended ***\r\n");

        reportOnCurActiveFid();
        return VisitorAction.CONTINUE;
    }

    @Override
    public int visitTableStart(Table table) {
        // Called when the visitor enters a table
        if (log.isDebugEnabled())
            log.debug("*** Table Started ***\r\n");
        return VisitorAction.CONTINUE;
    }

    @Override
    public int visitTableEnd(Table table) {

        // Called when the visitor exits a table, collect the segment rows
        boolean isTxlf=false, isTxml=false, isSequential = false;
        int cellCnt = 0;
        OfflineTu tu=null;
        String curCompId = "";String rawId = "";
        String curSrc = "";String curTrg = "";String curNote = "";
        if (log.isDebugEnabled())
            log.debug("*** Table Ended ***\r\n");

        Iterator<Row> itRow = table.getRows().iterator();
        Row row;
        while (itRow.hasNext()) {
            row = itRow.next();
            List<OfflineComment> trgComments = new ArrayList<OfflineComment>();
            CellCollection cells = row.getCells();
            if (cells.getCount() == requiredNumOfCells && segIdType.equalsIgnoreCase(StdRevAppConfig.SegIdType.COMPOSITE.getCodeAsString())) {
                isTxml = isValidTxmlCompId(cells.get(COL_SEGID).getText(),appConfig);
                isTxlf = isValidXliffCompId(cells.get(COL_SEGID).getText(),appConfig);
            } else if(cells.getCount() == requiredNumOfCells && segIdType.equalsIgnoreCase(StdRevAppConfig.SegIdType.SEQUENTIAL.getCodeAsString())) {
                isSequential = isValidSequentialId(cells.get(COL_SEGID).getText(), appConfig);
            }
            if (cells.getCount() == requiredNumOfCells && (isTxlf || isTxml || isSequential)) {
                // This row is one of ours
                if (log.isDebugEnabled())
                    log.debug("*** Valid cell count and composite ID : accepting row as our own ***\r\n");

                try {
                    tu = null;
                    cellCnt = 0;
                    Iterator<Cell> itCell = cells.iterator();
                    Cell cell;

                    while (itCell.hasNext()) {
                        cell = itCell.next();
                        trgComments.addAll(getCellCmts(cell));

                        Cell clone=(Cell) cell.deepClone(true);
                        RtfUtil.clearCmts(clone); // Clean clone for target field use
                        String cellText = xmlEncode(removeDoubleSpace(cvtNewlineToSpace(
                                trimLeadTail(cleanMacroButtonField(clone.getText()),curCompId),
                                curCompId),curCompId));

                        // Col. 0 = CompId, 1 = SourceText, 2 = TargetText, 3 = Score; 4 = Notes
                        switch (cellCnt) {
                            case COL_SEGID:
                                rawId=cellText;
                                if (isSequential) {
                                    curCompId = parseSequentialId(cellText);
                                } else {
                                    curCompId = (isTxml) ? parseCompId(cellText) : parseXliffCompId(cellText);
                                }
                                break;
                            case COL_SOURCE:
                                curSrc= cellText;
                                break;
                            case COL_TARGET:
                                if (encodeOpenBrace) {
                                    // Re-read the target text through the cell visitor
                                    if (log.isDebugEnabled())
                                        log.debug("*** Calling CellVisitor on clone ***\r\n");
                                    RtfCellVisitor cellVisitor = new RtfCellVisitor(curCompId, appConfig);
                                    clone.accept(cellVisitor);
                                    cellText = xmlEncode(removeDoubleSpace(cvtNewlineToSpace(
                                            trimLeadTail(cleanMacroButtonField(cellVisitor.getResult()), curCompId),
                                            curCompId), curCompId));
                                }
                                curTrg = cellText;
                                break;
                            case COL_NOTES:
                                curNote= xmlEncode(OfflineNotesParser.parseNotes(XmlUtils.decodeXmlEntities(cellText), false));
                                break;
                            default:
                                // Score and any other cells are not collected
                                break;
                        }
                        cellCnt++;
                    } // End Cell Loop, Now Still have row obj

                    // Build the trans unit for this row
                    tu = new OfflineTu(rawId, curCompId, curSrc, curTrg, curNote, trgComments,
                            lastSavedBy, lastSavedDate, isNotesExcluded, isWrittenInTestMode);
                } catch (Exception ex) {
                    hasError = true;
                    String msg= "Corrupt table row ignored for FID "+activeFileId+".";
                    appConfig.log(Level.ERROR, msg, ex);
                    if (log.isDebugEnabled()) {
                        log.debug(msg, ex);
                    }
                }

                if (tu != null) {
                    if (StringUtils.isBlank(activeFileId)) {
                        if (!hasMissingFileId) {
                            hasMissingFileId = true;
                            hasError = true;
                            String msg= "FID missing. Skipping rows until next FID.";
                            appConfig.log(Level.ERROR, msg, null);
                            if (log.isDebugEnabled()) {
                                log.debug(msg);
                            }
                        }
                    } else {
                        // Should be completely available
                        offlineFidMap.get(activeFileId).setNoSegmentsFound(false);

                        if (!isDuplicateFid) {
                            if(offlineFidMap.get(activeFileId).getOfflineTuMap().get(tu.getCompositeId()) == null) {
                                offlineFidMap.get(activeFileId).getOfflineTuMap().put(tu.getCompositeId(), tu);

                                if (log.isDebugEnabled()) {
                                    log.debug("Adding oTu for segment " + tu.getSegmentId()+ " under FID "+activeFileId, null);
                                }
                            } else {
                                if (!hasDuplicateRow) {
                                    hasDuplicateRow = true;
                                    hasError = true;
                                    String msg= "Duplicate row ("+tu.getCompositeId()+ ") under FID "
                                            +activeFileId+". Check for missing <FID> or duplicate content.";
                                    appConfig.log(Level.ERROR, msg, null);
                                    if (log.isDebugEnabled()) {
                                        log.debug(msg);
                                    }
                                }
                            }
                        } else {
                            // Segment collection is suspended under a duplicate FID
                            if (log.isDebugEnabled()) {
                                log.debug("Encountered duplicate FID " + activeFileId
                                        + ", segment collection suspended  for segment " + tu.getSegmentId(), null);
                            }
                        }
                    }
                } // if otu valid
                continue;
            } else if (!isHeaderRow(row) && (cells.getCount() == requiredNumOfCells && !isTxlf && !isTxml && !isSequential)) {
                // Case when a row with required cell count doesn't comply with the composite Id format
                hasError = true;
                appConfig.log(Level.ERROR, "Corrupt segment id ("+trimEndOfCellCharAndTrim(cells.get(COL_SEGID).getText())+")", null);
            } else if (!isHeaderRow(row) && (cells.getCount()>INFO_TABLE_CELL_CNT) && StringUtils.isNotBlank(activeFileId)) {
                // Invalid row found in RTF FID section, not the 2 col. instruction section at doc. start
                offlineFidMap.get(activeFileId).addSuspiciousRowCnt();
            }
            if (log.isDebugEnabled()) {
                log.debug("Invalid cell count or segment id: rejecting row as NOT a segment row\nCell count = "+
                            cells.getCount()+ "\nFirst cell's content = "+cells.get(0).getText(),null);
            }
        } // End Row Loop
        return VisitorAction.CONTINUE;
    }

    @Override
    public int visitHeaderFooterStart(HeaderFooter headerFooter) {
        // Returning this value from a visitor method causes visiting of this node's children to be skipped.
        // Skip headers
        return VisitorAction.SKIP_THIS_NODE;
    }

    private void appendText(String text) {
        if (!mIsSkipText && log.isDebugEnabled())
            log.debug(text);
    }


    // Pattern validates txml composite Ids
    public static boolean isValidTxmlCompId( String candidateCompId, InterfaceAppConfiguration appConfig) {
        candidateCompId = candidateCompId.trim();
        Matcher m = re_txml_segIdMatcher.matcher(candidateCompId);

        if (m.find()) {
            String compositeId = m.group(0).trim();

            // The whole candidate must be the matched id
            if (!compositeId.equals(candidateCompId)) {
                if (appConfig != null) {
                    appConfig.log(Level.DEBUG, "A malformed segment id was found. rawId="+candidateCompId, null);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    // Pattern validates xliff composite Ids
    public static boolean isValidXliffCompId( String candidateCompId, InterfaceAppConfiguration appConfig ) {
        candidateCompId = candidateCompId.trim();
        Matcher m = re_txlf_segIdMatcher.matcher(candidateCompId);
        if (m.find()) {
            String compositeId = m.group(0).trim();

            // The whole candidate must be the matched id
            if (!compositeId.equals(candidateCompId)) {
                if (appConfig != null) {
                    appConfig.log(Level.DEBUG, "A malformed segment id was found. rawId="+candidateCompId, null);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public static String parseCompId( String candidateCompId) {
        String compId= "";
        // Capture txml compId
        Matcher m = re_txml_segIdMatcher.matcher(candidateCompId.trim());
        if (m.find()) {
            compId = m.group(1).trim() +":"+ m.group(2).trim();
        }
        return compId;
    }

    public static String parseXliffCompId( String candidateCompId) {
        String compId= "";
        Matcher m = re_txlf_segIdMatcher.matcher(candidateCompId.trim());
        if (m.find()) {
            compId = m.group(1).trim();
        }
        return compId;
    }

    public static String parseSequentialId( String candidateCompId) {
        String compId= "";
        Matcher m = re_segIdSequentialMatcher.matcher(candidateCompId.trim());
        if (m.find()) {
            compId = m.group(1).trim();
        }
        return compId;
    }

    public static boolean isValidSequentialId( String candidateCompId, InterfaceAppConfiguration appConfig ) {
        candidateCompId = candidateCompId.trim();
        Matcher m = re_segIdSequentialMatcher.matcher(candidateCompId);
        if (m.find()) {
            String compositeId = m.group(0).trim();

            // The whole candidate must be the matched id
            if (!compositeId.equals(candidateCompId)) {
                if (appConfig != null) {
                    appConfig.log(Level.DEBUG, "A malformed segment id was found. rawId="+candidateCompId, null);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    // Removes the cell end character below and,
    // if configured, leading and trailing whitespace.
    private String trimLeadTail(String text, String compId) {
        // Remove precise end-of-table cell char \u0007
        if (StringUtils.isNotBlank(text) && text.codePointAt(text.length()-1) == 7) {
            text = text.substring(0,text.length()-1);
        }

        // Trim leading and trailing spaces
        String result = (appConfig.isFromReviewTrim()) ? text.trim():text;
        // Log if trimming changed the text
        if (!text.equals(result)) {
            appConfig.log(Level.INFO, compId+"\ntrimed leading/trailing spaces:\nBefore: '" +
                    text + "'\nAfter: '" + result + "'", null);
        }
        return result;
    }

    private String cvtNewlineToSpace(String text, String compId) {
        String result="";
        if (appConfig.isFromReviewCvtNewlineToSpace()) {
            // Convert all New Line & Carriage Return occurrances to space
            result = text.replaceAll("\n|\r", " ");
            // Notify if there was a change
            if (!text.equals(result)) {
                appConfig.log(Level.INFO, compId+"\nnewline(s) converted to space:\nBefore: " +
                        text + "\nAfter: " + result, null);
            }
        } else {
              result = text;
        }
        return cvtSpecialChars(result, compId);
    }
    private String cvtSpecialChars(String text, String compId) {
        // Vertical Tab to Unicode 000B = \v or what's seen in IntelliJ as [VT]
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // VT becomes a real newline \n
                case 0x000b : // 11 := Vertical Tabulation/VT, aka: Line Tabulation / \v
                    sb.append("\n");
                    appConfig.log(Level.INFO, "'"+compId+"' verticalTab(s) converted to newline (\\n)", null);
                    break; // Do not append this control character
                default:
                    sb.append(c);
            }
        }

        return sb.toString();
    }
    private String removeDoubleSpace(String text, String compId) {
        // Compress runs of spaces into one
        String result = (appConfig.isFromReviewCompressDblSp()) ? text.replaceAll("[ ]+", " "):text;
        if (!text.equals(result)) {
            appConfig.log(Level.INFO, compId+"\ndouble spaces removed:\nBefore: '" +
                    text + "'\nAfter: '" + result + "'", null);
        }
        return result;
    }

    private String xmlEncode(String s) {
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    private String cleanMacroButtonField(String text) {
        // Remove MACROBUTTON tags
        text = text.replaceAll("\u0013", "");
        text = text.replaceAll("\u0014", "");
        text = text.replaceAll("MACROBUTTON tag ", "");
        text = text.replaceAll("\u0015", "");
        return text;
    }

    private String cleanComment(String text) {
        text = text.replaceAll("\u0005", "");

        return text;
    }

    private List<OfflineComment> getCellCmts(Cell cell) {
        // Inspect Comments
        ArrayList<OfflineComment> collectedComments = new ArrayList();
        NodeCollection<Comment> comments = cell.getChildNodes(NodeType.COMMENT, true);
        Iterator<Comment> iterator = comments.iterator();
        while (iterator.hasNext()) {
            Comment comment = iterator.next();
            try {
                // Ignore comments from OFRT
                if (!comment.getInitial().equalsIgnoreCase("OFRT") &&
                        !comment.getInitial().equalsIgnoreCase("OFRT:Msg") &&
                        !comment.getInitial().equalsIgnoreCase("OFRT:Glo") ) {
                    collectedComments.add(new OfflineComment(comment.getAuthor(), comment.getDateTime(),
                                // Xml Encode any collected comments
                                xmlEncode(removeDoubleSpace(cvtNewlineToSpace(
                                    trimLeadTail(cleanMacroButtonField(cleanComment(comment.getText())), ""), ""), ""))
                            )
                    );
                }
            } catch (Exception e) {
            }
        }
        return collectedComments;
    }

    @Override
    public boolean hasError() {
        return hasError;
    }

    @Override
    public boolean hasDuplicateFID() {
        return duplicateFIDs!=null && duplicateFIDs.size()>0;
    }

    @Override
    public Set<String> getDuplicateFIDs() {
        return duplicateFIDs;
    }

    private boolean isHeaderRow(final Row row) {
        CellCollection cells = row.getCells();

        // CellCount match column dependancy
        if (cells.getCount() != requiredNumOfCells)
            return false;

        // Sub Id
        String text = trimEndOfCellCharAndTrim(cells.get(COL_SEGID).getText());
        if ("ID".equals(text) || "Sub ID".equals(text)) {
            // OK
        } else return false;

        // Source
        text = trimEndOfCellCharAndTrim(cells.get(COL_SOURCE).getText());
        if (text.contains("Source")) {
            // OK
        } else return false;

        // Target
        text = trimEndOfCellCharAndTrim(cells.get(COL_TARGET).getText());
        if (text.contains("Target")) {
            // OK
        } else return false;

        // Score
        text = trimEndOfCellCharAndTrim(cells.get(COL_SCORE).getText());
        if ("Score".equals(text)) {
            // OK
        } else return false;

        if (cells.getCount() > 4) {
            // Notes
            text = trimEndOfCellCharAndTrim(cells.get(COL_NOTES).getText());
            if ("Notes".equals(text)) {
                // OK
            } else return false;
        }

        return true;
    }

    private String trimEndOfCellCharAndTrim(String text) {
        // Remove precise end-of-table cell char \u0007
        if (StringUtils.isNotBlank(text) && text.codePointAt(text.length()-1) == 7) {
            text = text.substring(0,text.length()-1);
        }

        return text.trim();
    }

    private void reportOnCurActiveFid() {
        boolean hasMsg=false;
        if (StringUtils.isNotBlank(activeFileId)) {
            OfflineFID oFid=offlineFidMap.get(activeFileId);
            if (oFid != null) {
                StringBuilder sb= new StringBuilder();
                sb.append("Following FID "+activeFileId+" :\n");

                // Suspicion#1: No rows found
                if (oFid.isNoSegmentsFound()) {
                    sb.append("- No segment-rows were found. \n- Check for missing table cells : "
                            +"[ID][Source][Target][Score]" + ((oFid.isExpectedNotesColumn()) ? "[Notes]":"")+"\n");
                    if (oFid.isExpectedNotesColumn()) {
                        sb.append("- The Notes colunm was required for this file (it can be an empty column if need be).\n");
                    }
                    hasMsg=true;
                }

                // Suspicion #2 : Bad rows
                if (oFid.getSuspiciousRowCnt() > 0) {
                    sb.append("- Invalid rows found = "+oFid.getSuspiciousRowCnt());
                    hasMsg=true;
                }

                // Output any worthy user message
                if (hasMsg) {
                    appConfig.log(Level.WARN, sb.toString(), null);
                }

            }
        }
    }
}
