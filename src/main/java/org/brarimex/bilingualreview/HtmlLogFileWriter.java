package org.brarimex.bilingualreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2;
import org.brarimex.foundation3.xml.XmlUtils;

public class HtmlLogFileWriter {

  static Log log = LogFactory.getLog(HtmlLogFileWriter.class);
  /** In Java 7 : System.lineSeparator(). */
  private static final String  EOL                        = System.getProperty("line.separator");

  /** Label to indicate changed file. */
  public static String         LABEL_FILE_CHANGED         = "LABEL-ChangedFile:";

  /** Label to indicate unchanged file. */
  public static String         LABEL_FILE_UNCHANGED       = "LABEL-UnchangedFile:";

  /** Label to indicate modified target. */
  public static String         LABEL_TRG_MODIFIED         = "LABEL-ModifiedTarget:";

  /** Label to indicate new target. */
  public static String         LABEL_TRG_NEW              = "LABEL-NewTarget:";

  /** Label to indicate new comment. */
  public static String         LABEL_CMT_NEW              = "LABEL-NewComment:";

  /** Background color for rows indicating an error. */
  private static String        BGCOLOR_ERROR              = "#cc0000";

  /** Background color for rows indicating a warning. */
  private static String        BGCOLOR_WARNING            = "#FFFFCC";

  /** Label for data to be shown as formatted diff */
  public static String         PLACEHOLDER_FORMATTED_DIFF = "PLACEHOLDER-Diff";

  /** Prefix for stack traces. */
  private static String        TRACE_PREFIX               = "<br>&nbsp;&nbsp;&nbsp;&nbsp;";

  /** Pattern for TMX tag indicators (used for coloring). */
  private static Pattern       re_tmxTagIndicator         = Pattern.compile("((&lt)((\\;|[^;&])*?)(&gt;))", Pattern.DOTALL);

  /** Pattern for file names (used for links). */
  private static Pattern       re_filename                = Pattern.compile(".:\\\\([^:]*)(\\.([^\\s:])*)", Pattern.DOTALL);

  /** Default log level for this writer. */
  private Level                defaultLevel               = Level.WARN;

  private boolean              isRtlDiff;

  /** Destination for log entries. */
  private Writer               writer;

  private HtmlHelper           htmlHelper                 = null;

  private boolean              summaryWritten             = false;

  public HtmlLogFileWriter(String ptagFGColor) {
    htmlHelper = new HtmlHelper(ptagFGColor);

  }

  /**
   * Creates a new log file writer using the specified
   * writer as the destination for log entries.
   *
   * @param level default log level for the logger
   * @param writer destination for log entries
   * @param title a string to be used as title of the log document
   * @param ptagFGColor color passed to the HTML helper
   */
  public HtmlLogFileWriter(Level level, Writer writer, String title, String ptagFGColor) {
    defaultLevel = level;
    this.writer = writer;
    htmlHelper = new HtmlHelper(ptagFGColor);
    startLog(level, title);
  }

  /**
   * Creates a new log file writer using the specified
   * file as the destination for log entries.
   *
   * @param level default log level for the logger
   * @param file destination for log entries
   * @param title a string to be used as title of the log document
   * @param ptagFGColor color passed to the HTML helper
   */
  public HtmlLogFileWriter(Level level, File file, String title, String ptagFGColor) {
    htmlHelper = new HtmlHelper(ptagFGColor);
    try {
      writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    startLog(level, title);
  }

  /**
   * Set the RTL for diff contents
   */
  public void setRtlDiff() {
    isRtlDiff = true;
  }

  /**
   * Closes the current log.
   *
   */
  public void close() {
    try {
      if (writer != null) {
        writer.write("<script> document.getElementById('summaryDestination').appendChild(document.getElementById('summary'));</script>");
        writer.write("</body></html>");
        writer.write(EOL);
        writer.close();
        writer = null;
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Writes the specified log message.
   *
   * @param level logging level for the given message
   * @param message log message to be written to the log
   * @param t exception
   * @param showStackTrace true: the stack trace is included,
   *    false: only the message part of the exception is included
   */
  public void log(Level level, String message, Throwable t, boolean showStackTrace) {
    log(level, message, null, t, showStackTrace);
  }

  /**
   * Writes the specified log message.
   *
   * @param level logging level for the given message
   * @param message log message to be written to the log
   * @param diffs list of diffs
   * @param t exception
   * @param showStackTrace true: the stack trace is included,
   *    false: only the message part of the exception is included
   */
  public void log(Level level, String message, List<DiffMatchPatch2.Diff> diffs, Throwable t, boolean showStackTrace) {
    log(level, message, diffs, t, showStackTrace, false);
  }

  /**
   * Writes the specified log message.
   * 
   * @param level logging level for the given message
   * @param message log message to be written to the log
   * @param diffs list of diffs
   * @param t exception
   * @param showStackTrace true: the stack trace is included,
   *            false: only the message part of the exception is included
   * @param raw send message as it is
   */
  public void log(Level level, String message, List<DiffMatchPatch2.Diff> diffs, Throwable t, boolean showStackTrace, boolean raw) {
    if (!level.isMoreSpecificThan(defaultLevel)) { return; }
    // anything logged after a summary will be ignored
    if (summaryWritten) {
      log.warn("Summary has already been written, ignoring additional request");
      return;
    }
    // write the message
    try {
      if (writer != null) {
        writer.write(format(level, message, diffs, t, showStackTrace, raw));
      }
      if (writer != null) {
        writer.flush();
      }
    } catch (Throwable t2) {
      throw new RuntimeException(t2);
    }
  }

  /**
   * Logs a summary of the export operation
   *
   * @param txlfExportSuccess number of txlf files exported successfully
   * @param txlfExportSuccessWithWarning number of txlf files exported with warning
   * @param txlfExportFailed number of txlf file exports failed
   */
  public void logExportSummary(int txlfExportSuccess, int txlfExportSuccessWithWarning, int txlfExportFailed) {
    if (writer == null) { return; }
    // anything logged after a summary will be ignored
    if (summaryWritten) {
      log.warn("Summary has already been written, ignoring additional request");
      return;
    }
    // now write the summary
    StringBuilder sb = new StringBuilder();
    sb.append("</table>" + EOL);
    sb.append("<div id='summary'>");
    sb.append("<table>" + EOL);
    sb.append("<tr>" + EOL);
    sb.append("<td>Number of TXLF files exported successfully:</td>" + EOL);
    sb.append("<td>" + txlfExportSuccess + "</td>" + EOL);
    sb.append("</tr>" + EOL);
    sb.append("<tr>" + EOL);
    String style = (txlfExportSuccessWithWarning > 0) ? "style=\"background-color: " + BGCOLOR_WARNING + "\"" : "";
    sb.append("<td " + style + ">Number of TXLF files exported with warnings</td>" + EOL);
    sb.append("<td " + style + ">" + txlfExportSuccessWithWarning + "</td>" + EOL);
    sb.append("</tr>" + EOL);
    sb.append("<tr>" + EOL);
    style = (txlfExportFailed > 0) ? "style=\"background-color: " + BGCOLOR_ERROR + "\"" : "";
    sb.append("<td " + style + ">Number of TXLF file exports failed:</td>" + EOL);
    sb.append("<td " + style + ">" + txlfExportFailed + "</td>" + EOL);
    sb.append("</tr>" + EOL);
    sb.append("</table>" + EOL);
    sb.append("</div>" + EOL);

    // write the summary
    try {
      writer.write(sb.toString());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    summaryWritten = true;
  }

  /**
   * Logs a summary of the import operation
   *
   * @param docSuccess number of doc files read successfully
   * @param docSuccessWithWarning number of doc files read with warning
   * @param docFailed number of doc files failed
   * @param txlfUpdateSuccess number of txlf files updated successfully
   * @param txlfUpdateSuccessWithWarning number of txlf files updated with warning
   * @param txlfUpdateFailed number of txlf files update failed
   */
  public void logImportSummary(int docSuccess, int docSuccessWithWarning, int docFailed, int txlfUpdateSuccess,
      int txlfUpdateSuccessWithWarning, int txlfUpdateFailed) {
    if (writer == null) { return; }
    // anything logged after a summary will be ignored
    if (summaryWritten) {
      log.warn("Summary has already been written, ignoring additional request");
      return;
    }
    // now write the summary
    StringBuilder sb = new StringBuilder();
    sb.append("</table>" + EOL);
    sb.append("<div id='summary'>");
    sb.append("<table>" + EOL);
    sb.append("<tr>" + EOL);
    sb.append("<td>Number of DOC files read successfully:</td>" + EOL);
    sb.append("<td>" + docSuccess + "</td>" + EOL);
    sb.append("</tr>" + EOL);
    sb.append("<tr>" + EOL);
    String style = (docSuccessWithWarning > 0) ? "style=\"background-color: " + BGCOLOR_WARNING + "\"" : "";
    sb.append("<td " + style + "> Number of DOC files read with warnings</td>" + EOL);
    sb.append("<td " + style + ">" + docSuccessWithWarning + "</td>" + EOL);
    sb.append("</tr>" + EOL);
    sb.append("<tr>" + EOL);
    style = (docFailed > 0) ? "style=\"background-color: " + BGCOLOR_ERROR + "\"" : "";
    sb.append("<td " + style + ">Number of DOC files failed:</td>" + EOL);
    sb.append("<td " + style + ">" + docFailed + "</td>" + EOL);
    sb.append("</tr>" + EOL);
    sb.append("<tr>" + EOL);
    sb.append("<td>Number of TLXF files updated successfully:</td>" + EOL);
    sb.append("<td>" + txlfUpdateSuccess + "</td>" + EOL);
    sb.append("</tr>" + EOL);
    sb.append("<tr>" + EOL);
    style = (txlfUpdateSuccessWithWarning > 0) ? "style=\"background-color: " + BGCOLOR_WARNING + "\"" : "";
    sb.append("<td " + style + ">Number of TXLF files updated with warnings</td>" + EOL);
    sb.append("<td " + style + ">" + txlfUpdateSuccessWithWarning + "</td>" + EOL);
    sb.append("</tr>" + EOL);
    sb.append("<tr>" + EOL);
    style = (txlfUpdateFailed > 0) ? "style=\"background-color: " + BGCOLOR_ERROR + "\"" : "";
    sb.append("<td " + style + ">Number of TXLF file updates failed:</td>" + EOL);
    sb.append("<td " + style + ">" + txlfUpdateFailed + "</td>" + EOL);
    sb.append("</tr>" + EOL);
    sb.append("</table>" + EOL);
    sb.append("</div>" + EOL);

    // write the summary
    try {
      writer.write(sb.toString());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    summaryWritten = true;
  }

  /**
   * Starts the log.
   *
   * @param level default log level
   * @param title title of the log document
   */
  private void startLog(Level level, String title) {

    defaultLevel = level;
    try {
      if (writer != null) {
        writer.write(getHeader((StringUtils.isEmpty(title)) ? "TxmlToRtfReview " + "Change Report" : title));
        writer.flush();
      }
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   *  Formats the output for this entry.
   *
   * @param level logging level
   * @param message log message
   * @param diffs list of diffs, may be null
   * @param t exception, may be null
   * @param showStackTrace whether the stack trace is included
   * @param raw send message as it is
   * @return HTML table row(s) for the entry
   */
  private String format(Level level, String message, List<DiffMatchPatch2.Diff> diffs, Throwable t, boolean showStackTrace, boolean raw) {
    StringBuffer sb = new StringBuffer();
    String bgColor = getRowBgColor(level, message);
    sb.append(EOL).append("<tr " + bgColor + ">").append(EOL);
    sb.append("<td title=\"Level\">");
    if (level.equals(Level.DEBUG)) {
      sb.append("<font ");
      sb.append(getLevelFgColor(level));
      sb.append(">");
      sb.append(XmlUtils.encodeXmlEntitiesFull(String.valueOf(level)));
      sb.append("</font>");
    } else if (level.equals(Level.WARN)) {
      sb.append("<font ");
      sb.append(getLevelFgColor(level));
      sb.append("><strong>");
      sb.append(XmlUtils.encodeXmlEntitiesFull(String.valueOf(level)));
      sb.append("</strong></font>");
    } else if (level.isMoreSpecificThan(Level.ERROR)) {
      sb.append("<font ");
      sb.append(getLevelFgColor(level));
      sb.append("><strong>");
      sb.append(XmlUtils.encodeXmlEntitiesFull(String.valueOf(level)));
      sb.append("</strong></font>");
    } else {
      sb.append(XmlUtils.encodeXmlEntitiesFull(String.valueOf(level)));
    }
    sb.append("</td>").append(EOL);
    sb.append("<td title=\"Message\">");
    sb.append("<font " + getMsgFgColor(level) + ">");
    if (raw) {
      sb.append("Warning: Unable to format log message\n");
      sb.append(message);
    } else if (diffs == null) {
      sb.append(formatMessage(message));
    } else {
      sb.append(formatMessageDiff(message, diffs));
    }
    sb.append("</font>");
    sb.append("</td>").append(EOL);
    sb.append("</tr>").append(EOL);
    if (t != null) {
      String[] lines = (showStackTrace) ? ExceptionUtils.getStackFrames(t) : new String[] { ExceptionUtils.getMessage(t) };
      if (lines != null) {
        sb.append("<tr><td bgcolor=\"#993300\" style=\"color:White; font-size : xx-small;\" colspan=\"6\">");
        appendThrowableAsHTML(lines, sb);
        sb.append("</td></tr>").append(EOL);
      }
    }
    return sb.toString();
  }

  /**
   * Returns a string containing an HTML representation
   * of the specified raw data.
   *
   * @param message raw log message
   * @return string representation of the data
   */
  public String formatMessage(String message) {
    String tmp = htmlHelper.encodeNewlines(message);
    tmp = XmlUtils.encodeXmlEntitiesFull(tmp);
    tmp = formatLabels(tmp);
    tmp = htmlHelper.decodeNewlines(tmp);
    return htmlHelper.colorTags(tmp);
  }

  /**
   * Returns a string containing an HTML representation
   * of the specified a list of diffs
   *
   * @param message to be formatted
   * @param diffs list of diffs
   * @return formatted message
   */
  private String formatMessageDiff(String message, List<DiffMatchPatch2.Diff> diffs) {
    String msg = htmlHelper.encodeNewlines(message);

    msg = XmlUtils.encodeXmlEntitiesFull(msg);

    if (message.indexOf(PLACEHOLDER_FORMATTED_DIFF) == -1) {
      msg = msg + XmlUtils.encodeXmlEntitiesFull(diffs.toString());
    } else {
      msg = msg.replace(PLACEHOLDER_FORMATTED_DIFF, htmlHelper.diffsToHTML(diffs, isRtlDiff));
    }
    msg = formatLabels(msg);

    msg = htmlHelper.decodeNewlines(msg);

    return msg;
  }

  /**
   * Gets the HTML header string.
   *
   * @param title title of the log document
   * @return header string
   */
  private String getHeader(String title) {
    StringBuffer sb = new StringBuffer();
    sb.append(
        "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
    sb.append(EOL);
    sb.append("<html>").append(EOL);
    sb.append("<head >").append(EOL);
    sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;" + "charset=UTF-8\" />");
    sb.append("<title>").append(title).append("</title>").append(EOL);
    sb.append("<style type=\"text/css\">").append(EOL);

    sb.append(".diffInsert { background-color: #CCFFCC; }");
    sb.append(".diffDelete { background-color: #FFCCCC; }");

    sb.append(".alignerAdd { background-color: #99FF00; }");
    sb.append(".alignerDelete { background-color: #FF0000; }");
    // General styles
    sb.append("<!--").append(EOL);
    sb.append("body, table {font-family: arial,sans-serif; font-size: x-small;}").append(EOL);
    sb.append("th {background: #336699; color: #FFFFFF; text-align: left;}").append(EOL);
    sb.append("-->").append(EOL);
    sb.append("</style>").append(EOL);

    sb.append("</head>").append(EOL);
    sb.append("<body bgcolor=\"#FFFFFF\" topmargin=\"6\" leftmargin=\"6\">").append(EOL);
    sb.append("<hr size=\"1\" noshade>").append(EOL);
    sb.append("Log session start time ").append(new Date()).append("<br>").append(EOL);
    sb.append("<br>").append(EOL);

    sb.append("<div id='summaryDestination' > </div>");
    // table header
    sb.append("<table cellspacing=\"0\" cellpadding=\"4\" " + "border=\"1\" bordercolor=\"#224466\" width=\"100%\">");
    sb.append(EOL);
    sb.append("<tr>").append(EOL);
    sb.append("<th>Level</th>").append(EOL);
    sb.append("<th>Message</th>").append(EOL);
    sb.append("</tr>").append(EOL);
    return sb.toString();
  }

  /**
   * Adds a row with a message containing stack trace of an exception.
   *
   * @param lines strings describing the exception, the
   * first element of the array is the message, all others are the error
   * stack trace
   * @param sb HTML destination buffer
   */
  private void appendThrowableAsHTML(String[] lines, StringBuffer sb) {
    if (lines == null) { return; }
    int len = lines.length;
    if (len == 0) { return; }
    // first line: message
    sb.append(XmlUtils.encodeXmlEntitiesFull(lines[0]));
    sb.append(EOL);
    // remaining lines: stack trace
    for (int i = 1; i < len; i++) {
      sb.append(TRACE_PREFIX);
      sb.append(XmlUtils.encodeXmlEntitiesFull(lines[i]));
      sb.append(EOL);
    }
  }

  /**
   * Replaces special label string with HTML representations for
   * better visualization. Changes file names to clickable links.
   *
   * @param text text to be reformatted
   * @return reformatted text
   */
  private String formatLabels(String text) {
    StringBuffer sb = new StringBuffer();
    Matcher m = null;
    // file names become links
    m = re_filename.matcher(text);
    while (m.find()) {
      try {
        m.appendReplacement(sb, "<a href='file:////" + m.group(0).replace("MY-br-MY", "").replace("\\", "\\\\") + "'>"
            + m.group(0).replace("\\", "\\\\") + "</a>");
      } catch (Exception e) {
        // do nothing
      }
    }
    m.appendTail(sb);
    text = sb.toString();
    sb.setLength(0);
    // tmx tag indicators are blue
    m = re_tmxTagIndicator.matcher(text);
    try {
      while (m.find()) {
        m.appendReplacement(sb, "<font color=\"#0000FF\">" + m.group(0).replaceAll("\\$", "\\\\\\$") + "</font>");
      }
    } catch (Throwable t) {
      // ignore
    }
    m.appendTail(sb);
    text = sb.toString();
    sb.setLength(0);

    // replace labels
    text = text.replaceFirst(LABEL_FILE_CHANGED, "<font color=\"#000000\">File changed:</font>");
    text = text.replaceFirst(LABEL_FILE_UNCHANGED, "<font color=\"#000000\">File unchanged:</font>");
    text = text.replaceFirst(LABEL_TRG_MODIFIED, "<font color=\"#000000\">Modified target:</font>");
    text = text.replaceFirst(LABEL_TRG_NEW, "<font color=\"#000000\">New target:</font>");
    text = text.replaceFirst(LABEL_CMT_NEW, "<font color=\"#000000\">New comment:</font>");

    return text;
  }

  /**
   * Returns a string describing the background color of a row.
   *
   * @param level status level of a record
   * @param message message to be logged
   * @return background color as string
   */
  private String getRowBgColor(Level level, String message) {
    if (level.isMoreSpecificThan(Level.ERROR)) {
      return "bgcolor=\"" + BGCOLOR_ERROR + "\"";
    }
    if (level.isMoreSpecificThan(Level.WARN)) {
      return "bgcolor=\"" + BGCOLOR_WARNING + "\"";
    }
    if (message.contains("Merging:") || message.contains("Extracting:")) { return "bgcolor=\"#E3E4FA\""; }
    return "";
  }

  /**
   * Returns a string describing the foreground color of
   * the message.
   *
   * @param level status level of a record
   * @return foreground color as a string
   */
  private String getMsgFgColor(Level level) {
    if (level.isMoreSpecificThan(Level.ERROR)) { return "color=\"#000000\""; }
    return "color=\"#000000\"";
  }

  /**
   * Returns a string describing the foreground color of
   * the status (level).
   *
   * @param level status level of a record
   * @return foreground color as a string
   */
  private String getLevelFgColor(Level level) {
    if (level.equals(Level.DEBUG)) { return "color=\"#339933\""; }
    if (level.equals(Level.WARN)) { return "color=\"#993300\""; }
    if (level.isMoreSpecificThan(Level.ERROR)) { return "color=\"#000000\""; }
    return "color=\"#000000\"";
  }

  /**
   * Releases resources allocated by this class.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      close();
    } finally {
      super.finalize();
    }
  }
}
