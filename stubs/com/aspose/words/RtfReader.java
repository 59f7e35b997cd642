/* Working replacement of Aspose.Words for this project: builds the node tree from RTF (lexing by rtfparserkit). */
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.rtfparserkit.parser.IRtfListener;
import com.rtfparserkit.parser.RtfStreamSource;
import com.rtfparserkit.parser.standard.StandardRtfParser;
import com.rtfparserkit.rtf.Command;
import com.rtfparserkit.rtf.CommandType;

final class RtfReader implements IRtfListener {

    // Where the text and words of a group go.
    private static final int BODY = 0;
    private static final int SKIP = 1;
    private static final int RAW = 2;
    private static final int STYLESHEET = 3;
    private static final int STYLE = 4;
    private static final int INFO = 5;
    private static final int TEXT = 6;
    private static final int DATE = 7;
    private static final int USERPROPS = 8;
    private static final int FLDINST = 9;

    private static final Set<String> CHAR_WORDS = words("f fs cf cb highlight lang langfe langnp langfenp noproof"
            + " chcbpat chcfpat chshdng caps scaps chbrdr brdrsh brdrw brdrcf");
    private static final Set<String> PARA_WORDS = words("s ql qc qr qj li ri fi lin rin sb sa sl slmult keepn"
            + " ltrpar rtlpar");
    private static final Set<String> HEAD_WORDS = words("deff deflang deflangfe");
    private static final Set<String> FORMAT_WORDS = words("paperw paperh margl margr margt margb gutter landscape"
            + " viewkind viewscale annotprot readprot formprot revprot revisions");
    private static final Set<String> INFO_TEXT = words("title subject author manager company operator category"
            + " keywords comment doccomm hlinkbase passwordhash");
    private static final Set<String> INFO_DATES = words("creatim revtim printim buptim");
    private static final Set<String> RAW_INLINE = words("protstart protend atrfstart atrfend");
    /** Special characters, as they appear in run text. */
    private static final Map<String, String> SPECIAL = new HashMap<String, String>();
    private static final Map<String, Integer> UNDERLINES = new HashMap<String, Integer>();

    static {
        String[] special = {"line", "\u000b", "tab", "\t", "page", "\f", "_", "\u001e", "-", "\u001f", "~", "\u00a0"};
        for (int i = 0; i < special.length; i += 2) {
            SPECIAL.put(special[i], special[i + 1]);
        }
        UNDERLINES.put("ul", 1);
        UNDERLINES.put("ulw", 2);
        UNDERLINES.put("uldb", 3);
        UNDERLINES.put("uld", 4);
    }

    /** Group state: formatting and destination, saved at '{' and restored at '}'. */
    private static final class Frame {
        int dest = BODY;
        Font font = new Font();
        Map<String, Integer> para = new LinkedHashMap<String, Integer>();
        boolean intbl;
        /** The destination word this group opened, finished at its '}'; null if none. */
        String word;
        StringBuilder text;
        Object ref;

        Frame copy() {
            Frame f = new Frame();
            f.dest = dest;
            f.font = font.copy();
            f.para = new LinkedHashMap<String, Integer>(para);
            f.intbl = intbl;
            f.text = text;
            f.ref = ref;
            return f;
        }
    }

    /** The story being filled: the body, or the text of a comment. */
    private static final class Story {
        final CompositeNode container;
        Paragraph para;
        Table table;
        Row row;
        Cell cell;
        /** Between \trowd and the row's first content: row and cell definition words. */
        boolean rowDef;

        Story(CompositeNode container) {
            this.container = container;
            this.para = new Paragraph(container.doc);
        }

        boolean isComment() {
            return container instanceof Comment;
        }
    }

    private final Document doc;
    private final Deque<Frame> stack = new ArrayDeque<Frame>();
    private Frame frame = new Frame();
    private Story story;
    private Comment lastComment;
    private String atnId = "";
    private String atnAuthor = "";
    private Date atnDate;
    private String propName;
    private int propType;

    RtfReader(Document doc) {
        this.doc = doc;
        this.story = new Story(doc.body());
    }

    private static Set<String> words(String list) {
        return new HashSet<String>(Arrays.asList(list.split(" ")));
    }

    void read(byte[] data) throws Exception {
        new StandardRtfParser().parse(new RtfStreamSource(new ByteArrayInputStream(data)), this);
    }

    @Override
    public void processDocumentStart() {
    }

    /** Adds the last paragraph, and an empty one after a final table (called again at the end: no-op). */
    @Override
    public void processDocumentEnd() {
        if (story.para.hasChildNodes()) {
            endParagraph(false);
        }
        endRow();
        Body body = doc.body();
        if (body.last == null || body.last instanceof Table) {
            body.add(new Paragraph(doc));
        }
    }

    @Override
    public void processGroupStart() {
        stack.push(frame);
        frame = frame.copy();
        if (frame.dest == RAW) {
            frame.text.append('{');
        } else if (frame.dest == STYLESHEET) {
            open(STYLE, "style", new StringBuilder());
            frame.ref = new Object[] {Boolean.FALSE, 0, new StringBuilder()};
        } else if (frame.dest == STYLE) {
            frame.dest = SKIP;
        }
    }

    @Override
    public void processGroupEnd() {
        if (stack.size() == 1) {
            processDocumentEnd();
        }
        Frame ended = frame;
        frame = stack.isEmpty() ? new Frame() : stack.pop();
        if (ended.dest == RAW) {
            ended.text.append('}');
        }
        if (ended.word != null) {
            finish(ended);
        }
    }

    @Override
    public void processCharacterBytes(byte[] data) {
    }

    @Override
    public void processBinaryBytes(byte[] data) {
    }

    @Override
    public void processString(String s) {
        switch (frame.dest) {
            case FLDINST:
                frame.text.append(s);
                addText(s);
                break;
            case BODY:
                addText(s);
                break;
            case RAW:
                RtfWriter.escape(frame.text, s);
                break;
            case STYLE:
            case TEXT:
                frame.text.append(s);
                break;
            default:
                break;
        }
    }

    @Override
    public void processCommand(Command command, int param, boolean hasParam, boolean optional) {
        String w = command.getCommandName();
        boolean on = !hasParam || param != 0;
        switch (frame.dest) {
            case SKIP:
                return;
            case RAW:
                frame.text.append(optional ? "\\*\\" : "\\").append(w).append(hasParam ? "" + param : "").append(' ');
                return;
            case STYLE:
                Object[] entry = (Object[]) frame.ref;
                if (w.equals("cs") || w.equals("s")) {
                    entry[0] = w.equals("cs");
                    entry[1] = param;
                } else if (w.equals("ds") || w.equals("ts")) {
                    entry[1] = -1;
                } else if (command != Command.optionalcommand) {
                    ((StringBuilder) entry[2]).append('\\').append(w).append(hasParam ? "" + param : "");
                }
                return;
            case INFO:
                if (INFO_TEXT.contains(w)) {
                    open(TEXT, w, new StringBuilder());
                } else if (INFO_DATES.contains(w)) {
                    open(DATE, w, null);
                    frame.ref = new int[6];
                } else if (command.getCommandType() == CommandType.Destination) {
                    frame.dest = SKIP;
                }
                return;
            case DATE:
                int i = Arrays.asList("yr", "mo", "dy", "hr", "min", "sec").indexOf(w);
                if (i >= 0) {
                    ((int[]) frame.ref)[i] = param;
                }
                return;
            case USERPROPS:
                if (w.equals("propname") || w.equals("staticval")) {
                    open(TEXT, w, new StringBuilder());
                } else if (w.equals("proptype")) {
                    propType = param;
                } else if (command.getCommandType() == CommandType.Destination) {
                    frame.dest = SKIP;
                }
                return;
            case BODY:
            case FLDINST:
                body(command, w, param, hasParam, optional, on);
                return;
            default:
                return;
        }
    }

    /** A word in the document text. */
    private void body(Command command, String w, int param, boolean hasParam, boolean optional, boolean on) {
        Font font = frame.font;
        Integer value = hasParam ? param : null;
        if (story.rowDef && (w.startsWith("cl") || w.startsWith("tr") && !w.equals("trowd") || w.startsWith("brdr")
                || w.equals("brsp") || w.equals("cellx") || w.startsWith("irow") || w.endsWith("row")
                && !w.equals("row"))) {
            story.row.def += "\\" + w + (hasParam ? "" + param : "");
            return;
        }
        if (SPECIAL.containsKey(w)) {
            addText(SPECIAL.get(w));
            return;
        }
        if (UNDERLINES.containsKey(w)) {
            font.underline = on ? UNDERLINES.get(w) : 0;
            return;
        }
        if (RAW_INLINE.contains(w) || w.equals("fonttbl") || w.equals("colortbl")) {
            open(RAW, w, new StringBuilder(optional ? "{\\*\\" : "{\\").append(w).append(' '));
            return;
        }
        switch (w) {
            case "rtf":
                return;
            case "stylesheet":
                frame.dest = STYLESHEET;
                return;
            case "info":
                frame.dest = INFO;
                return;
            case "userprops":
                frame.dest = USERPROPS;
                return;
            case "field":
                FieldStart start = new FieldStart(doc);
                story.para.add(start);
                frame.word = w;
                frame.ref = start;
                return;
            case "fldinst":
                open(FLDINST, w, new StringBuilder());
                return;
            case "fldrslt":
                story.para.add(new FieldSeparator(doc));
                return;
            case "bkmkstart":
            case "bkmkend":
            case "atnid":
            case "atnauthor":
                open(TEXT, w, new StringBuilder());
                return;
            case "atndate":
                open(TEXT, w, new StringBuilder(hasParam ? "" + param : ""));
                return;
            case "annotation":
                if (!story.isComment()) {
                    Comment comment = lastComment != null ? lastComment : addComment();
                    lastComment = null;
                    frame.word = w;
                    frame.ref = story;
                    story = new Story(comment);
                    return;
                }
                break;
            case "chatn":
                if (story.isComment()) {
                    addText("\u0005");
                } else {
                    lastComment = addComment();
                }
                return;
            case "par":
            case "sect":
            case "nestcell":
                endParagraph(false);
                return;
            case "cell":
                endParagraph(true);
                return;
            case "row":
                endRow();
                return;
            case "trowd":
                startRow(true);
                return;
            case "intbl":
                frame.intbl = true;
                story.rowDef = false;
                return;
            case "pard":
                frame.para.clear();
                frame.intbl = false;
                story.rowDef = false;
                return;
            case "plain":
                frame.font = new Font();
                return;
            case "cs":
                font.styleName = doc.charStyleName(param);
                return;
            case "b":
                font.bold = on;
                return;
            case "i":
                font.italic = on;
                return;
            case "ulnone":
                font.underline = 0;
                return;
            case "sub":
                font.subscript = on;
                font.superscript = false;
                return;
            case "super":
                font.superscript = on;
                font.subscript = false;
                return;
            case "nosupersub":
                font.subscript = false;
                font.superscript = false;
                return;
            case "strike":
                font.strikeThrough = on;
                return;
            case "v":
                font.hidden = on;
                return;
            case "rtlch":
            case "ltrch":
                font.bidi = w.equals("rtlch");
                return;
            case "ab":
                font.boldBi = on;
                return;
            case "ai":
                font.italicBi = on;
                return;
            case "revised":
                font.revision = on ? Font.INSERTED : 0;
                return;
            case "deleted":
                font.revision = on ? Font.DELETED : 0;
                return;
            default:
                break;
        }
        if (command == Command.optionalcommand || command.getCommandType() == CommandType.Destination) {
            frame.dest = SKIP;
        } else if (CHAR_WORDS.contains(w)) {
            font.other.put(w, value);
        } else if (PARA_WORDS.contains(w)) {
            if (w.startsWith("q") || w.endsWith("par")) {
                frame.para.keySet().removeAll(w.startsWith("q") ? words("ql qc qr qj") : words("ltrpar rtlpar"));
            }
            frame.para.put(w, value);
        } else if (stack.size() == 1 && HEAD_WORDS.contains(w)) {
            doc.headWords.put(w, value);
        } else if (stack.size() == 1 && FORMAT_WORDS.contains(w)) {
            doc.formatWords.put(w, value);
        }
    }

    /** This group opens a destination, finished when the group ends. */
    private void open(int dest, String word, StringBuilder text) {
        frame.dest = dest;
        frame.word = word;
        frame.text = text;
    }

    private void finish(Frame f) {
        String text = f.text == null ? "" : f.text.toString();
        switch (f.word) {
            case "fonttbl":
                doc.fontTable = text;
                break;
            case "colortbl":
                doc.colorTable = text;
                break;
            case "style":
                Object[] entry = (Object[]) f.ref;
                String name = text.replaceFirst(";.*$", "").trim();
                if ((Integer) entry[1] >= 0 && !name.isEmpty()) {
                    doc.styles.add(new Style(name, (Boolean) entry[0], (Integer) entry[1], entry[2].toString()));
                }
                break;
            case "propname":
                propName = text;
                break;
            case "staticval":
                if (propName != null) {
                    doc.customProperties.put(propName, propValue(text));
                }
                propName = null;
                break;
            case "field":
                story.para.add(new FieldEnd(doc));
                break;
            case "fldinst":
                String code = text.trim().split("\\s+")[0];
                if (f.ref instanceof FieldStart) {
                    ((FieldStart) f.ref).fieldType = code.equalsIgnoreCase("HYPERLINK") ? 88
                            : code.equalsIgnoreCase("MACROBUTTON") ? 51 : 0;
                }
                break;
            case "bkmkstart":
                story.para.add(new BookmarkStart(doc, text.trim()));
                break;
            case "bkmkend":
                story.para.add(new BookmarkEnd(doc, text.trim()));
                break;
            case "atnid":
                atnId = text.trim();
                break;
            case "atnauthor":
                atnAuthor = text.trim();
                break;
            case "atndate":
                Date date = text.trim().matches("\\d+") ? fromDttm(Long.parseLong(text.trim())) : null;
                if (story.isComment()) {
                    ((Comment) story.container).dateTime = date;
                } else {
                    atnDate = date;
                }
                break;
            case "annotation":
                if (story.para.hasChildNodes() || !story.container.hasChildNodes()) {
                    story.para.props = props(f.para);
                    story.container.add(story.para);
                }
                story = (Story) f.ref;
                break;
            default:
                if (RAW_INLINE.contains(f.word)) {
                    story.para.add(new RawRtf(doc, text));
                } else if (f.dest == TEXT) {
                    doc.info.put(f.word, text);
                } else if (f.dest == DATE) {
                    int[] d = (int[]) f.ref;
                    if (d[0] > 0) {
                        doc.info.put(f.word, new GregorianCalendar(d[0], d[1] - 1, d[2], d[3], d[4], d[5]).getTime());
                    }
                }
                break;
        }
    }

    private Object propValue(String text) {
        try {
            switch (propType) {
                case 3:
                    return Integer.valueOf(text.trim());
                case 5:
                    return Double.valueOf(text.trim());
                case 11:
                    return text.trim().equals("1") || text.trim().equalsIgnoreCase("true");
                default:
                    return text;
            }
        } catch (NumberFormatException ex) {
            return text;
        }
    }

    /** Date from a Word DTTM number (minute, hour, day, month, year - 1900 in bit fields). */
    static Date fromDttm(long v) {
        return new GregorianCalendar((int) (v >> 20 & 511) + 1900, (int) (v >> 16 & 15) - 1, (int) (v >> 11 & 31),
                (int) (v >> 6 & 31), (int) (v & 63)).getTime();
    }

    static long toDttm(Date date) {
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        return c.get(Calendar.MINUTE) | c.get(Calendar.HOUR_OF_DAY) << 6 | c.get(Calendar.DAY_OF_MONTH) << 11
                | (c.get(Calendar.MONTH) + 1) << 16 | (long) (c.get(Calendar.YEAR) - 1900) << 20
                | (long) (c.get(Calendar.DAY_OF_WEEK) - 1) << 29;
    }

    private Comment addComment() {
        Comment comment = new Comment(doc);
        comment.initial = atnId;
        comment.author = atnAuthor;
        comment.dateTime = atnDate;
        atnId = "";
        atnAuthor = "";
        atnDate = null;
        story.para.add(comment);
        return comment;
    }

    /** Appends text to the last run when its formatting is the same, else starts a run. */
    private void addText(String s) {
        if (s.isEmpty()) {
            return;
        }
        story.rowDef = false;
        Node last = story.para.last;
        if (last instanceof Run && ((Run) last).getFont().same(frame.font)) {
            ((Run) last).setText(last.getText() + s);
        } else {
            story.para.add(new Run(doc, s, frame.font.copy()));
        }
    }

    /**
     * Ends the current paragraph (\par, or \cell when cellEnd). From \trowd to \row, after \intbl or
     * at \cell it goes into the current cell, else into the story after any table.
     */
    private void endParagraph(boolean cellEnd) {
        Story s = story;
        Paragraph p = s.para;
        p.props = props(frame.para);
        s.para = new Paragraph(doc);
        s.rowDef = false;
        if (!s.isComment() && (cellEnd || s.row != null || frame.intbl)) {
            startRow(false);
            if (s.cell == null) {
                s.cell = new Cell(doc);
                s.row.add(s.cell);
            }
            s.cell.add(p);
            if (cellEnd) {
                s.cell = null;
            }
        } else {
            s.table = null;
            s.container.add(p);
        }
    }

    private static String props(Map<String, Integer> para) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : para.entrySet()) {
            sb.append('\\').append(e.getKey()).append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }

    /** Opens a row (in the current table or a new one) unless one is open; def: a \trowd follows. */
    private void startRow(boolean def) {
        Story s = story;
        if (s.isComment()) {
            return;
        }
        if (s.row == null) {
            if (s.table == null) {
                s.table = new Table(doc);
                s.container.add(s.table);
            }
            s.row = new Row(doc);
            s.table.add(s.row);
        }
        if (def) {
            s.row.def = "";
            s.rowDef = true;
        }
    }

    private void endRow() {
        Story s = story;
        if (s.row != null) {
            if (s.para.hasChildNodes()) {
                endParagraph(true);
            }
            s.row = null;
            s.cell = null;
            s.rowDef = false;
        }
    }
}
