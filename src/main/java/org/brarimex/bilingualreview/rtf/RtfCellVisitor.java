/*
 * Collects the text of a table cell while an Aspose document is traversed with this visitor. Each
 * cell start creates a fresh buffer. Runs inside a cell are appended to it, and paragraph breaks
 * inside the cell add CR/LF. getResult therefore returns the text of the most recent cell. Every
 * run visited is also re-encoded in place with the ptag encoder, except runs in the internal tag
 * style whose whole text is a ptag. Encoding failures are logged with the segment id and leave the
 * run unchanged.
 */
package org.brarimex.bilingualreview.rtf;

import com.aspose.words.Cell;
import com.aspose.words.ControlChar;
import com.aspose.words.DocumentVisitor;
import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.aspose.words.VisitorAction;

import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.InterfaceAppConfiguration;
import org.brarimex.bilingualreview.ptag2.AbstractTagConverter;

public class RtfCellVisitor extends DocumentVisitor {
	// Static Fields
	static Log log = LogFactory.getLog(RtfCellVisitor.class);
	// Fields
	private boolean inFieldCode;
	/**
	 * True only between visitCellStart and visitCellEnd. Run text is collected only while it is
	 * true.
	 */
	private boolean inCell;
    private StringBuilder sbResult;
    private final InterfaceAppConfiguration appConfig;
    private String segId;
	
	
	public RtfCellVisitor(String segId, InterfaceAppConfiguration appConfig){
		this.inFieldCode =false;
		this.inCell=false;
		// Stays null until the first cell starts.
		this.sbResult=null;
		this.appConfig=appConfig;
		this.segId=segId;
	} 
	
	
	// Visit a Run.
    public int visitRun(Run run) {
    	String styName = null;
    	try { 
    	   styName = run.getFont().getStyle().getName();
    	} catch (Exception ex) {
    		styName = ex.toString();
    	}

		if (log.isDebugEnabled()) {
			log.debug("Run style : " + styName);
			log.debug("Run text : " + run.getText());
		}
		// Runs for every run, inside a cell or not, and rewrites the run's text in the document
		// itself. Text collected below is therefore already encoded.
		encodeOpenBracket( run);
		// Only collect text inside a cell.
		if (inCell) {

			appendText(run.getText());
		}
        return VisitorAction.CONTINUE;
    }

	private void appendText(String text) {
        sbResult.append(text);
		if (log.isDebugEnabled()) {
			log.debug("Results buffer : " + sbResult);
		}
	}

    public String getResult() {
        return sbResult.toString();
    }
    
    // *** Field Code ***

    //Visit a field start.
    public int visitFieldStart(FieldStart fieldStart) {
        	inFieldCode = true;
        return VisitorAction.CONTINUE;
    }

    //Visit a Field Separator.
    public int visitFieldSeparator(FieldSeparator fieldSeparator) {
    	 inFieldCode = false;
        return VisitorAction.CONTINUE;
    }

    //Visit a Field End.
    public int visitFieldEnd(FieldEnd fieldEnd) {    	 
    		 inFieldCode = false;

        return VisitorAction.CONTINUE;
    }

    /**
     * Adds CR/LF after each paragraph except the last one in its cell, so a two-paragraph cell
     * yields "a\r\nb" with no trailing break.
     */
    public int visitParagraphEnd(Paragraph paragraph) {
		if (!paragraph.isEndOfCell()) {

			appendText(ControlChar.CR_LF);
		}
        return VisitorAction.CONTINUE;
    }
    
    public int visitCellStart(Cell cell) {
		if (log.isDebugEnabled()) {

			log.debug("*** Cell Started ***\r\n");
		}
		inCell = true;
		// A new buffer per cell means a later cell's text replaces an earlier cell's result.
		sbResult = new StringBuilder();
        return VisitorAction.CONTINUE;
    }

	public int visitCellEnd(Cell cell) {
		if (log.isDebugEnabled()) {
			log.debug("*** Cell Ended ***\r\n");
		}
		inCell = false;
        return VisitorAction.CONTINUE;
    }
	
	  private void encodeOpenBracket(Run run) {
	    		String styName = "";
		    	try { 
		    	   styName = run.getFont().getStyle().getName();
		    	} catch (Exception ex) {
		    		styName = ex.toString();
		    	}
	    	  Matcher m = AbstractTagConverter.re_ptag.matcher(run.getText());
		      // The style name is compared without regard to case, and the whole run text must
		      // match the ptag pattern. A partial match is still encoded.
		      if (styName.equalsIgnoreCase("tw4winInternal") && m.matches()) {
		    	  //do not encode
		    	  return;
		      }
		      try{
		    	  // On failure the run keeps its original text, and the warning includes the
		    	  // segment id.
		    	  run.setText(AbstractTagConverter.ptagEncode(run.getText()));
		      } catch(Exception ex) {
		    	  String msg = segId+"\nUnable to re-encode segment:\n"+run.getText();
		    	  appConfig.log(Level.WARN, msg, ex);
		    	  log.warn(msg);
		      }

		      if (log.isDebugEnabled()) {
		    	  log.debug("Encoded after: "+run.getText());
		      }	  
	 }
}
