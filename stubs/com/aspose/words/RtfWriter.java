/* Working replacement of Aspose.Words for this project: serialises the node tree as RTF (ASCII). */
package com.aspose.words;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

final class RtfWriter {

    private final Document doc;
    private final StringBuilder out = new StringBuilder();

    RtfWriter(Document doc) {
        this.doc = doc;
    }

    byte[] write() {
        out.append("{\\rtf1\\ansi\\ansicpg1252\\uc0");
        words(doc.headWords);
        out.append('\n');
        if (doc.fontTable != null) {
            out.append(doc.fontTable).append('\n');
        }
        if (doc.colorTable != null) {
            out.append(doc.colorTable).append('\n');
        }
        out.append("{\\stylesheet");
        for (Style s : doc.styles) {
            out.append("\n{").append(s.character ? "\\*\\cs" + s.index : s.index != 0 ? "\\s" + s.index : "");
            out.append(s.def).append(out.charAt(out.length() - 1) == '{' ? "" : " ");
            escape(out, s.name);
            out.append(";}");
        }
        out.append("}\n{\\info");
        for (Map.Entry<String, Object> e : doc.info.entrySet()) {
            String key = e.getKey();
            out.append(key.equals("company") || key.equals("passwordhash") ? "{\\*\\" : "{\\").append(key);
            if (e.getValue() instanceof Date) {
                Calendar c = new GregorianCalendar();
                c.setTime((Date) e.getValue());
                out.append("\\yr").append(c.get(Calendar.YEAR)).append("\\mo").append(c.get(Calendar.MONTH) + 1)
                        .append("\\dy").append(c.get(Calendar.DAY_OF_MONTH)).append("\\hr")
                        .append(c.get(Calendar.HOUR_OF_DAY)).append("\\min").append(c.get(Calendar.MINUTE))
                        .append("\\sec").append(c.get(Calendar.SECOND));
            } else {
                out.append(' ');
                escape(out, e.getValue().toString());
            }
            out.append('}');
        }
        out.append("}\n{\\*\\userprops");
        for (DocumentProperty p : doc.customProperties.list) {
            Object v = p.getValue();
            out.append("{\\propname ");
            escape(out, p.getName());
            out.append("}\\proptype").append(v instanceof Boolean ? 11 : v instanceof Integer ? 3 : v instanceof Double ? 5 : 30);
            out.append("{\\staticval ");
            escape(out, v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v));
            out.append('}');
        }
        out.append("}\n");
        words(doc.formatWords);
        out.append('\n');
        for (Node n = doc.body().first; n != null; n = n.next) {
            if (n instanceof Paragraph) {
                paragraph((Paragraph) n, false, "\\par");
            } else if (n instanceof Table) {
                table((Table) n);
            }
        }
        out.append("}\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private void words(Map<String, Integer> words) {
        for (Map.Entry<String, Integer> e : words.entrySet()) {
            out.append('\\').append(e.getKey()).append(e.getValue() == null ? "" : e.getValue());
        }
    }

    /** One group per row, as the project's writers do; the row definition is rebuilt if it does not fit. */
    private void table(Table table) {
        for (Node r = table.first; r != null; r = r.next) {
            Row row = (Row) r;
            int cells = row.getCells().getCount();
            out.append("{\\trowd");
            if (row.def.split("\\\\cellx", -1).length - 1 == cells) {
                out.append(row.def);
            } else {
                out.append("\\trgaph108");
                for (int i = 1; i <= cells; i++) {
                    out.append("\\cellx").append(i * 9000 / cells);
                }
            }
            out.append('\n');
            for (Node c = row.first; c != null; c = c.next) {
                for (Node p = ((Cell) c).first; p != null; p = p.next) {
                    if (p instanceof Paragraph) {
                        paragraph((Paragraph) p, true, p.next == null ? "\\cell" : "\\par");
                    }
                }
            }
            out.append("\\row}\n");
        }
    }

    private void paragraph(Paragraph p, boolean inTable, String end) {
        out.append("\\pard\\plain").append(inTable ? "\\intbl" : "").append(p.props).append(' ');
        for (Node n = p.first; n != null; n = n.next) {
            if (n instanceof Run) {
                int start = out.append('{').length();
                font(((Run) n).getFont());
                out.append(out.length() > start ? " " : "");
                escape(out, n.getText());
                out.append('}');
            } else if (n instanceof FieldStart) {
                out.append("{\\field{\\*\\fldinst ");
            } else if (n instanceof FieldSeparator) {
                out.append("}{\\fldrslt ");
            } else if (n instanceof FieldEnd) {
                out.append("}}");
            } else if (n instanceof BookmarkStart || n instanceof BookmarkEnd) {
                out.append(n instanceof BookmarkStart ? "{\\*\\bkmkstart " : "{\\*\\bkmkend ");
                escape(out, n instanceof BookmarkStart ? ((BookmarkStart) n).name : ((BookmarkEnd) n).name);
                out.append('}');
            } else if (n instanceof Comment) {
                comment((Comment) n);
            } else if (n instanceof RawRtf) {
                out.append(((RawRtf) n).rtf);
            }
        }
        out.append(end).append('\n');
    }

    private void comment(Comment c) {
        out.append("{\\*\\atnid ");
        escape(out, c.initial);
        out.append("}{\\*\\atnauthor ");
        escape(out, c.author);
        out.append('}');
        if (c.dateTime != null) {
            out.append("{\\*\\atndate ").append(RtfReader.toDttm(c.dateTime)).append('}');
        }
        out.append("\\chatn{\\*\\annotation ");
        for (Node p = c.first; p != null; p = p.next) {
            if (p instanceof Paragraph) {
                paragraph((Paragraph) p, false, "\\par");
            }
        }
        out.append('}');
    }

    private void font(Font f) {
        Style style = f.styleName == null ? null : doc.charStyle(f.styleName);
        if (style != null) {
            out.append("\\cs").append(style.index);
        }
        words(f.other);
        out.append(f.bold ? "\\b" : "").append(f.italic ? "\\i" : "");
        out.append(f.underline == 0 ? "" : f.underline == 2 ? "\\ulw" : f.underline == 3 ? "\\uldb"
                : f.underline == 4 ? "\\uld" : "\\ul");
        out.append(f.subscript ? "\\sub" : "").append(f.superscript ? "\\super" : "");
        out.append(f.strikeThrough ? "\\strike" : "").append(f.hidden ? "\\v" : "").append(f.bidi ? "\\rtlch" : "");
        out.append(f.boldBi ? "\\ab" : "").append(f.italicBi ? "\\ai" : "");
        out.append(f.revision == Font.INSERTED ? "\\revised" : f.revision == Font.DELETED ? "\\deleted" : "");
    }

    /** Appends text as RTF: escapes, special characters as words, non-ASCII as \\uN (\\uc0). */
    static void escape(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\\':
                case '{':
                case '}':
                    sb.append('\\').append(ch);
                    break;
                case '\t':
                    sb.append("\\tab ");
                    break;
                case '\u000b':
                    sb.append("\\line ");
                    break;
                case '\f':
                    sb.append("\\page ");
                    break;
                case '\u001e':
                    sb.append("\\_");
                    break;
                case '\u001f':
                    sb.append("\\-");
                    break;
                case '\u00a0':
                    sb.append("\\~");
                    break;
                case '\u0005':
                    sb.append("\\chatn ");
                    break;
                default:
                    if (ch < 0x20 || ch == 0x7f) {
                        sb.append(String.format("\\'%02x", (int) ch));
                    } else if (ch < 0x7f) {
                        sb.append(ch);
                    } else {
                        sb.append("\\u").append((int) (short) ch).append(' ');
                    }
                    break;
            }
        }
    }
}
