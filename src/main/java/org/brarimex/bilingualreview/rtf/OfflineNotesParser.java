/*
 * Cleans a reviewer's note cell so that only newly added text remains. Four regex passes run in
 * sequence over the text: remove the old-notes block, remove every opening new tag, remove every
 * closing new tag, and remove the "Add new note here." prompt. Each pass feeds its output to the
 * next. A result that is blank after cleaning becomes null for the annotation column and an empty
 * string for the notes column.
 */
package org.brarimex.bilingualreview.rtf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OfflineNotesParser {
    //Constants
    static Log log = LogFactory.getLog( OfflineNotesParser.class );

    /**
     * Greedy and DOTALL, so the match runs from the first <old> to the last </old> across line
     * breaks. Any text between two separate old blocks is removed too.
     */
    public static Pattern re_oldNotes = Pattern.compile( "<old>.*</old>", Pattern.DOTALL ); 
    /**
     * Whitespace is allowed between letters, and case is ignored, so "< New >" and "<n e w>" both
     * match.
     */
    public static Pattern re_newNoteStart = Pattern.compile( "<\\s*n\\s*e\\s*w\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    public static Pattern re_newNoteEnd   = Pattern.compile( "<\\s*/\\s*n\\s*e\\s*w\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    /**
     * Also removes the whitespace around the prompt, so a note holding only the prompt is left
     * blank.
     */
    public static Pattern re_newNoteCmt   = Pattern.compile( "\\s*Add\\s*new\\s*note\\s*here\\s*\\.\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

    
    /** @param isAnnotation true if the Annotation column as opposed to the Notes column. */
    public static String parseNotes( String p_cmt, boolean isAnnotation )
    {
    	String cmt = p_cmt;
          StringBuffer sb = new StringBuffer();
          Matcher m = re_oldNotes.matcher( cmt );
          // The replacement is empty, so each loop simply deletes every match. appendTail then
          // keeps the rest of the text.
          while( m.find() )
          {
                  m.appendReplacement( sb, "" );
          }
          m.appendTail( sb );
          cmt =  sb.toString();
          sb = new StringBuffer();
          m = re_newNoteStart.matcher( cmt );
          while( m.find() )
          {
                  m.appendReplacement( sb, "" );
          }
          m.appendTail( sb );
          cmt =  sb.toString();
          sb = new StringBuffer();
          m = re_newNoteEnd.matcher( cmt );
          while( m.find() )
          {
                  m.appendReplacement( sb, "" );
          }
          m.appendTail( sb );
          cmt =  sb.toString();
          sb = new StringBuffer();
          m = re_newNoteCmt.matcher( cmt );
          while( m.find() )
          {
                  m.appendReplacement( sb, "" );
          }
          m.appendTail( sb );
          // isBlank treats whitespace-only text as empty. For example, "  " returns null when
          // isAnnotation is true and "" when it is false.
          cmt =   StringUtils.isBlank(sb.toString()) ? ( isAnnotation ? null : "" ) : sb.toString();
          if( StringUtils.isNotBlank( sb.toString() ) )
              log.debug( "New comment: " +"'"+cmt+"'" );
        return cmt;
    }    
}
