/*
 * Turns one ptag segment into RTF text. renderPtagSegment resets the shared buffer and styles,
 * wraps ptags in overrides and passes the string to renderParagraph, where ICU Bidi splits it into
 * runs. renderLine and renderDirectionalRun walk those runs, and renderRun hands each slice to
 * RtfUtil, appending or prepending the output to rtfResult. rtfResult, the two run styles and the
 * segment direction are instance fields set per call, so an instance renders one segment at a
 * time, and getRtfResult must be read before the next renderPtagSegment. The ptag style and
 * protection level persist across segments until set again.
 */
package org.brarimex.bilingualreview;

import com.ibm.icu.text.Bidi;
import com.ibm.icu.text.BidiRun;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.brarimex.bilingualreview.rtf.RtfUtil;
import org.brarimex.foundation.locale.Locale;

/*
Renders bi-directional ptag segments as RTF.

Bracketed ptags in a segment are first wrapped in directional overrides
(insertDirectionalOverrides), then ICU's Bidi splits the paragraph into
directional runs, and each run is converted to RTF by RtfUtil.  The
overrides are removed again from the final result.
*/
public class IcuBidiUtil {
    private RtfUtil rtfUtil;
    final static boolean debug = false;
    /**
     * Holds the RTF for the current segment only; renderPtagSegment replaces it with a new buffer.
     */
    private StringBuffer rtfResult = new StringBuffer();
    private String sourceTargetStyle = ""; // passed in in the client's render call
    private String reverseDirectionStyle = "";  // passed in in the client's render call
    private String ptagStyle = "";  // set via setPtagStyle
    private Boolean ptagWrapInField = false;
    private int protectionLevel = 0; // 1 wraps the result in protection marks

    // direction of the segment's language; for non-zero the runs are prepended to the result
    private byte segmentLangDirection;


    // U+202d => LEFT-TO-RIGHT OVERRIDE (LRO)
    public static final String LRO = "\u202D";
    // U+202c => POP DIRECTIONAL FORMATTING (PDF)
    public static final String PDF = "\u202C";

 	/**
 	 * limit is the exclusive end index of a style run; runs sit in ascending order and each starts
 	 * at the previous run's limit, or at 0 for the first.
 	 */
 	static class StyleRun {
 	    int limit;
 	    int style;
 	    
 	    public StyleRun(int limit, int style) {
 	        this.limit = limit;
 	        this.style = style;
 	    }
 	}
 	
    /**
     * Half-open range [start, limit); it is only passed to getLineBreak, which ignores it.
     */
    static class Bounds {
        int start, limit;
        
        public Bounds(int start, int limit) {
            this.start = start;
            this.limit = limit;
        }
    }

    /*
     * One or more of the following flags are set in the style representing
     * a text run.
     */
    final static int      styleNormal               = 0x0000;
    final static int      styleSelected             = 0x0001;
    final static int      styleBold                 = 0x0002;
    final static int      styleItalics              = 0x0004;
    final static int      styleSuper                = 0x0008;
    final static int      styleSub                  = 0x0010;
 	
    public IcuBidiUtil(RtfUtil rtfUtil) {
        this.rtfUtil = rtfUtil;
    }
    
	 // Every character counts as one unit of width.
	 static int getTextWidth(String text, int start, int limit,
	                             StyleRun[] styleRuns, int styleRunCount) {
	    // renderParagraph compares this with a lineWidth of 60000, so only text longer than 60000
	    // characters takes the line-splitting branch.
	    return limit - start;
	 }

	 // No line breaking is done; the width returned is always 0.
	 static int getLineBreak(String text, Bounds line, Bidi para,
	                             StyleRun[] styleRuns, Bounds styleRun) {
	    return 0;
	 }


	  // Nothing needs to be emitted at the start of a line in RTF.
	  private void startLine(byte textDirection, int lineWidth) {
	  }
	

	  /*
	   * Converts text[start, limit) to RTF via RtfUtil and adds it to the
	   * result.  The style argument is currently unused.
	   */
	  private void renderRun(String text, int start,
	                             int limit, byte textDirection,
	                             int style, Locale locale) {
	    // Example: in a right-to-left segment (direction 1), a Latin run of direction 0 gets
	    // reverseDirectionStyle, while a run of direction 1 gets sourceTargetStyle.
	    String runStyle;

	    /* A run whose direction differs from the segment's direction
	     * uses the reverse direction style.
	     */  	
	    if (textDirection != segmentLangDirection)
	        runStyle = reverseDirectionStyle;
	    else runStyle = sourceTargetStyle;

	    // Callers produce runs in visual left-to-right order, so prepending reverses them and the
	    // rightmost run comes first in the result; a non-zero textDirection is passed as the
	    // right-to-left flag.
	    if (segmentLangDirection != 0)
	        /* For RTL segments the runs are prepended to the result.
	        */
	        rtfResult.insert(0, rtfUtil.convertIcuRunToRtf(StringUtils.substring(text, start, limit),
	            (textDirection != 0),
	            runStyle,
	            ptagStyle,
	            ptagWrapInField,
	            protectionLevel,
	            locale));
	    else rtfResult.append(rtfUtil.convertIcuRunToRtf(StringUtils.substring(text, start, limit),
            (textDirection != 0),
            runStyle,
            ptagStyle,
            ptagWrapInField,
            protectionLevel,
            locale));
  }
  
  public String getRtfResult() {
  
      // The marks go around the whole buffer, and the buffer itself is changed, so each further
      // call inserts another pair.
      if (protectionLevel == StdRevAppConfig.ProtectionType.STRUCTURE.getCode()) {
          rtfResult.insert(0, "{\\*\\protstart ffff010000000000}");
          rtfResult.append("{\\*\\protend ffff010000000000}");
      }
            
      // The overrides only guide ICU's run splitting and never reach the returned text.
      return removeDirectionalOverrides(rtfResult.toString());
  }

  /*
   * Render a run of text all at the same level, split by the style runs.
   * The level of the run is direction.
   */
  private void renderDirectionalRun(String text, int start,
                                        int limit, byte direction,
                                        StyleRun[] styleRuns, int styleRunCount,
                                        Locale locale) {
      int i, runLimit;

      // Left to right: style runs are walked forward and clipped to [start, limit). Example:
      // limits 5 and 12, start 3, limit 8 renders 3..5, then 5..8, and stops.
      if (direction==0) { //LTR
          for (i=0; i<styleRunCount; i++) {
              runLimit=styleRuns[i].limit;
              // A style run ending at or before start has no part of this range.
              if (start>=runLimit) {
                  continue;
              }
              else if (runLimit>limit) {
                      runLimit=limit;
              }
              renderRun(text, start, runLimit, direction, styleRuns[i].style, locale);
              if (runLimit==limit) {
                  break;
              }
              start=runLimit;
          }
      } else { //RTL
          // Right to left: style runs are walked backward so the rightmost piece is rendered
          // first. Same example: 5..8 first, then 3..5 after runStart is clipped to start.
          for (i=styleRunCount-1; i>=0; i--) {
              int runStart=(i>0) ? styleRuns[i-1].limit : 0;

              if (limit<runStart)
                  continue;
              else if (runStart<start) {
                  runStart=start;
              }
              renderRun(text, runStart, limit, direction, styleRuns[i].style, locale);
              if (runStart==start) {
                  break;
              }
              limit=runStart;
          }
      }
  }

  private void renderLine(Bidi line, String text, int start,
                              int limit, StyleRun[] styleRuns,
                              int styleRunCount, Locale locale) {
      // The line's direction is LTR, RTL or Bidi.MIXED.
      byte direction = line.getDirection();
      // With a single style run the whole range is rendered in one call using styleRuns[0].
      if (direction!=Bidi.MIXED) {
          /*
           * single direction: the whole line is rendered
           * in that direction.
           */
          if (styleRunCount<=1)
              renderRun(text, start, limit, direction, styleRuns[0].style, locale);
          else renderDirectionalRun(text, start, limit, direction,
              styleRuns, styleRunCount, locale);
      }
      else /* mixed directionality: render each visual run */ {
          int ix, nRunCount;
          try {
              // If ICU cannot count runs, this line renders nothing and the result keeps only what
              // was added before.
              nRunCount = line.countRuns();
          }
          catch (IllegalStateException e) {
              e.printStackTrace();
              return;
          }
  
          if (styleRunCount<=1) {
              int style = styleRuns[0].style;
              for (ix = 0; ix<nRunCount; ix++) {
                  // Visual runs come in display order; each carries its own logical start, limit
                  // and direction.
                  BidiRun run = line.getVisualRun(ix);
                  renderRun(text, run.getStart(), run.getLimit(), run.getDirection(), style, locale);
              }
          }
          else {
              for (ix = 0; ix<nRunCount; ix++) {
                  BidiRun run = line.getVisualRun(ix);
                  renderDirectionalRun(text, run.getStart(), run.getLimit(), run.getDirection(),
                      styleRuns, styleRunCount, locale);
              }
          }
      }
  }

  /*
   * Render a paragraph of bidirectional text.
   */
  private void renderParagraph(String text, byte textDirection, 
                               StyleRun[] styleRuns, int styleRunCount,
                               int lineWidth, Locale locale) {
      int length = text.length();
      int width, start, limit, ix;
      Bidi para = new Bidi();
      try {
          // textDirection is used as the paragraph level (0 left to right, 1 right to left) with
          // no embedding levels; on failure nothing is rendered and the result stays empty.
          para.setPara(text, textDirection, null);
      }
      catch (Exception e) {
          e.printStackTrace();
          return;
      }

      // Keeping the lowest bit maps an even level to 0 and an odd one to 1; startLine ignores it.
      byte paraLevel = (byte)(1&para.getParaLevel());
      StyleRun styleRun = new StyleRun(length, 0);
      // renderPtagSegment passes no style runs, so one run with style 0 covers the whole text.
      if (styleRuns==null || styleRunCount<=0) {
          styleRuns = new StyleRun[1];
          styleRunCount = 1;
          styleRuns[0] = styleRun;
      }

      width = getTextWidth(text, 0, length, styleRuns, styleRunCount);
      // Width equals the character count, so a 100-character segment against 60000 goes to the
      // single-line branch.
      if (width>lineWidth) {
          Bidi line = new Bidi(length, 0);

          start = 0;
          ix = 0;
          while (true) {
              // getLineBreak never moves limit, so the first line spans the whole text and the
              // loop exits after one pass.
              limit = length;
  
              width = getLineBreak(text, new Bounds(start, limit),
                  para, styleRuns, new Bounds(ix, styleRunCount));
              try {
                  line = para.setLine(start, limit);
              }
              catch (Exception e) {
                  e.printStackTrace();
                  return;
              }
  
              startLine(paraLevel, width);

              // pass only the style runs from the current one onwards
              if (ix>0) {
                  // Copying from ix makes index 0 the current style run for renderLine.
                  StyleRun styleRunsBlock[] =
                      new StyleRun[styleRuns.length-ix];
                  System.arraycopy(
                      styleRuns, ix, styleRunsBlock, 0, styleRunsBlock.length);
                  renderLine(line, text, start, limit,
                      styleRunsBlock, styleRunCount-ix, locale);
              }
              else {
                  renderLine(line, text, start, limit,
                      styleRuns, styleRunCount-ix, locale);
              }

              if (limit==length) {
                  break;
              }
  
              start = limit;
              /*
               * continue from the last style run, or the one after it
               * if it ends before the new start.
               */
              ix = styleRunCount-1;
              if (start>=styleRuns[ix].limit) {
                  ix++;
              }
          }
      }
      else /* Since this is a single line anyway ...*/ {
          startLine(paraLevel, width);
          // The paragraph object itself serves as the single line.
          renderLine(para, text, 0, length, styleRuns, styleRunCount, locale);
      }
  }

  /**
   * Each '[' not followed by '[' starts a ptag copied through the next ']' and wrapped in LRO and
   * PDF, so ICU treats the tag as left to right. Example: "ab[1]c" becomes "ab", LRO, "[1]", PDF,
   * "c". A trailing '[' or an unclosed tag runs past the end, and that exception is printed and
   * rethrown as a RuntimeException.
   */
  private String insertDirectionalOverrides(String ptagSegment) {

    StringBuffer run = new StringBuffer();
    char ch;
    int i_at = 0;
    int i_max = ptagSegment.length();
    try {
        while (i_at < i_max) {
            ch = ptagSegment.charAt(i_at);
            // The if has no braces; both inner branches continue, so only characters other than
            // '[' reach the plain copy below.
            if (ch == '[')
            /* A doubled "[[" is copied unchanged; any other bracketed
             * ptag is wrapped in LRO ... PDF.
             */
                if (ptagSegment.charAt(i_at + 1) == ch) {
                    i_at++;
                    run.append(ch);
                    i_at++;
                    run.append(ch);
                    continue;
                }
                else {
                    run.append(LRO);
                    run.append(ch);
                    i_at++;

                    // Copies up to and including the closing ']'.
                    do {
                        ch = ptagSegment.charAt(i_at);
                        run.append(ch); i_at++;
                    } while (ch != ']');

                    run.append(PDF);
                    continue;
                }

            run.append(ch);
            i_at++;
        }
    }
    catch (Throwable ex) {
        String msg = "Unable to insert directional overrides: ";
        System.err.println(msg + ExceptionUtils.getMessage(ex));
        throw new RuntimeException(msg, ex);
    }

    return run.toString();
  }

 
  /**
   * Neither character is special in a regex, so both patterns match literally; every occurrence is
   * removed, including any present in the original input.
   */
  public static String removeDirectionalOverrides(String text) {
      return text.replaceAll(Matcher.quoteReplacement(LRO), "")
          .replaceAll(Matcher.quoteReplacement(PDF), "");
  }
  
  /**
   * icuSegmentDirection sets the ICU paragraph level and also drives run style choice and the
   * prepending in renderRun. The ptag style and protection level are left as they were.
   */
  public void renderPtagSegment(String ptagSegment,
                                String sourceTargetStyle,
                                byte icuSegmentDirection,
                                String reverseDirectionStyle,
                                Locale locale) {

      this.rtfResult = new StringBuffer();
      this.sourceTargetStyle = sourceTargetStyle;
      this.reverseDirectionStyle = reverseDirectionStyle;
      this.segmentLangDirection = icuSegmentDirection;
      
      ptagSegment = insertDirectionalOverrides(ptagSegment);
      renderParagraph(ptagSegment, icuSegmentDirection,
            null, 0, 60000,
          locale);
  }

  public void setPtagStyle(String ptagStyle, boolean wrap) {
      this.ptagStyle = ptagStyle;
	  this.ptagWrapInField = wrap;
  }
  
  public void setProtectionLevel(int protectionLevel) {
      this.protectionLevel = protectionLevel;
  }
  
  /**
   * Renders two right-to-left segments, the second with a long tag that becomes one
   * override-wrapped piece, and prints each result.
   */
  public static void main(String[] args) {
	  String loc_str_he = "he";
  
      IcuBidiUtil icu = new IcuBidiUtil(new RtfUtil());
	  icu.setPtagStyle("\\ptagStyle", false);

      String hebrew_segm="[1]את הגירסת המועברת בע\"פ של SDMT ניתן ללמד רק באופן אישי כי הבוחן צריך לתעד את תשובות הנבחן.";
      icu.renderPtagSegment(hebrew_segm, "\\sourceTargetStyle", (byte)1, "\\reverseDirectionStyle",
    		  Locale.makeLocale(loc_str_he));
      
      // Read before the next render, because renderPtagSegment replaces the buffer.
      String out_str = icu.getRtfResult();
      System.out.println("Final-1=" + out_str);
      
      String hebrew_ptag_segm="[&lt;fontformat color=\"0#0#0\" highlight=\"0#0#0\" backgroundShadow=\"0#0#0\" " +
    		  "foregroundShadow=\"0#0#0\" name=\"Times New Roman\" biName=\"Times New Roman\" size=\"11.0\" hidden=\"false\"&gt;]את הגירסת " +
    		  "המועברת בע\"פ של SDMT ניתן ללמד רק באופן אישי כי הבוחן צריך לתעד את תשובות הנבחן.";
      icu.renderPtagSegment(hebrew_ptag_segm, "\\sourceTargetStyle", (byte)1, "\\reverseDirectionStyle",
    		  Locale.makeLocale(loc_str_he));
      
      String out_str_2 = icu.getRtfResult();
      System.out.println("Final-2=" + out_str_2);
  }
}
