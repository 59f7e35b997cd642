package org.brarimex.bilingualreview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.brarimex.bilingualreview.ptag2.AbstractTagConverter;
import org.brarimex.bilingualreview.ptag2.PtagString;
import org.brarimex.bilingualreview.rtf.OfflineComment;
import org.brarimex.foundation.locale.Locale;

/**
 * A unique instance of OfflineTu is created for each translatable unit in the Offline Word file being reviewed.
 */
public class OfflineTu {
	

	public static final String UNKNOWN_USER_NAME = "Unknown";
	
	private String rawId = ""; // The raw ID in offline document
	private final String translatableId = ""; // The unique ID of the translatable unit.
	protected String compositeId = ""; // The generated, service ID Composite ID
	private String blockId  = "";
	private String segId = "";
	private String segIdPhysicalDesc = "";

	// Version of source text as it appears in Offline Document
	private String newSource = ""; // needed to check to see if it changed
	private String newTarget = ""; // needed to check to see if it changed
	private String note = "";

	// Version of text representing the current state
	private PtagString curSourcePtagString;
	private PtagString curTargetPtagString;

	// The RTF Notes in the Notes column
	private final List<OfflineComment> comments;

	// editing check flags
	private Boolean excludeCmtCol = false;

	// revision values from the latest comment (optional)
	private String revisionUser = "";
	private Date revisionTime = null;
	
	// Writeback WF, these fields are for tracking if the input doc was in TEST mode, and if the 
	// user made a change to a source segment and or the target or notes.
	private boolean wasWrittenInTestMode = false;
	private boolean mergeDetectedChangedTarget = false;
	private boolean newTargetEdited = false;
	private boolean newTargetEditPendingMerge = false;
	private boolean newCommentEdited = false;

	private boolean isNewTargetMerged = false;

	private String srcLocale = null;
	private String trgLocale = null;
	
	private boolean ignoreThisTu = false;
	
	public OfflineTu(String rawSegmentId, String compositeId, String newSource,
			String newTarget, String noteText,
			final List<OfflineComment> comments, String rtfCreationUser,
			Date rtfRevTime, Boolean excludeCmtCol, boolean wasWrittenInTestMode) 
					throws OfflineTuException {
		
		if (rawSegmentId == null) {
			throw new OfflineTuException("Offline raw ID = null.");
		}
		if (compositeId == null) {
			throw new OfflineTuException("Offline Composite ID = null.");
		}
		if (newSource == null) {
			throw new OfflineTuException("Offline source text = null.");
		}
		if (newTarget == null) {
			throw new OfflineTuException("Offline new target text = null.");
		}
		if (noteText == null) {
			throw new OfflineTuException("Offline comment text = null.");
		}
		
		this.rawId = rawSegmentId;
		this.compositeId = compositeId;
		this.blockId  = this.getBlockIdFromCompId();
		this.segId = this.getSegIdFromCompId();
		this.newSource = newSource;
		this.newTarget = newTarget;
		this.note = noteText;
		
		if (comments == null) {
			this.comments = new ArrayList<OfflineComment>();
		} else {
			this.comments = comments;
		}

		this.excludeCmtCol = excludeCmtCol;
		this.revisionUser = rtfCreationUser;
		this.revisionTime = rtfRevTime;
		this.wasWrittenInTestMode = wasWrittenInTestMode;
	}

	public boolean isIgnoreSegment() {
		return ignoreThisTu;
	}

	public void setIgnoreSegment(boolean ignoreThisOfflineTu) {
		this.ignoreThisTu = ignoreThisOfflineTu;
	}

	/**
	 * Returns the compositeId form of ID. The "rawId" will be used to display the ID in error messages,
	 * logging, etc. to the reviewer.
	 */
	public String getCompositeId() {
		return this.compositeId;
	}
	
	public String getTranslatableId() {
		return this.translatableId;
	}

	/**
	 * Returns the segment id taken from the composite id.
	 * 
	 * @return the segment id
	 */
	public String getSegmentId() {
		return this.segId;
	}
	
	public String getRawOfflineSegmentId() {
		return StringUtils.isEmpty(this.rawId) ? "" : this.rawId;
	}
	
	/**
	 * @param newSource the newSource to set
	 */
	public void setNewSource(String newSource) {
		this.newSource = newSource;
	}
	
	/**
	 * @return the newSource
	 */
	public String getNewSource() {
		return newSource;
	}
	
	public void setCurrentSource(final PtagString currentSourceAsPtag) {
		this.curSourcePtagString = currentSourceAsPtag;
		if(this.curSourcePtagString != null && currentSourceAsPtag.getLocale() != null) {	// not all docs have locale info!
			this.setSourceLocale(currentSourceAsPtag.getLocale().getCode());
		}
	}
	
	public PtagString getCurrentSource() {
		return this.curSourcePtagString;
	}

	public void setCurrentTarget(final PtagString currentTargetAsPtag) {
		this.curTargetPtagString = currentTargetAsPtag;
		if(this.curTargetPtagString != null && currentTargetAsPtag.getLocale() != null) { // not all docs have locale info!
			this.setTargetLocale(currentTargetAsPtag.getLocale().getCode());			
		}
	}

	public PtagString getCurrentTarget() {
		return this.curTargetPtagString;
	}
	
	public static String getDecodedTextWithoutTags(String ptagText) {
	    StringBuffer sb = new StringBuffer();
	    Matcher m = AbstractTagConverter.re_ptag.matcher(ptagText);
	    while (m.find()) {
	      String ptagNode = m.group(1);
	      if (ptagNode != null) {
	        m.appendReplacement(sb, "");
	      }
	    }
	    m.appendTail(sb);
	    return AbstractTagConverter.ptagDecode(sb.toString());
	}
	
	/**
	   * Returns list of XML encoded elements matching given Pattern
	   * 
	   * @param ptagText
	   * @return
	   */
	public List<String> getTagList(String ptagText) {
		List<String> tags = new ArrayList<String>();
		Matcher m = AbstractTagConverter.re_ptag.matcher(ptagText);
		while (m.find()) {
			tags.add(m.group(1));
		}
		return tags;
	}
	/**
	 * @param newTarget the newTarget to set
	 */
	public void setNewTarget(String newTarget) {
		this.newTarget = newTarget;
	}
	
	/**
	 * @return the newTarget
	 */
	public String getNewTarget() {
		return newTarget;
	}

	public boolean isNewTargetEdited() {
		return newTargetEdited;
	}

	public void setNewTargetEdited(boolean newTargetEdited) {
		this.newTargetEdited = newTargetEdited;
	}

	/**
	 * @return the newTargetEditPendingMerge
	 */
	public boolean isNewTargetEditPendingMerge() {
		return newTargetEditPendingMerge;
	}

	public void setNewTargetEditedPendingMerge(boolean newTargetEditPendingMerge) {
		this.newTargetEditPendingMerge = newTargetEditPendingMerge;
	}
	/**
	 * @return the newCommentEdited
	 */
	public boolean isNewCommentEdited() {
		return newCommentEdited;
	}

	/**
	 * @param newCommentEdited the newCommentEdited to set
	 */
	public void setIsNewComment(boolean newCommentEdited) {
		this.newCommentEdited  = newCommentEdited;
	}

	public Boolean isNoteExcluded() {
		return excludeCmtCol;
	}

	public String getNote() {
		return note;
	}

	public List<OfflineComment> getRtfComments() {
		return comments;
	}
	
	public boolean isWrittenInTestMode() {
		return wasWrittenInTestMode;
	}
	
	public String getCreationUser() {
		return StringUtils.isBlank(this.revisionUser) ?  UNKNOWN_USER_NAME : this.revisionUser;
	}
	
	public Date getCreationDate() {
		return this.revisionTime;
	}

	public boolean isMergeDetectedChangedTarget() {
		return this.mergeDetectedChangedTarget;
	}
	
	/**
	 * Needed for full merge.
	 * @param targetChanged
	 */
	public void setMergeDetectedChangedTarget(boolean targetChanged) {
		this.mergeDetectedChangedTarget = targetChanged;
	}

	/**
	 * @return the srcLocale
	 */
	public String getSourceLocale() {
		return this.srcLocale;
	}

	/**
	 * @return whether the source locale is right-to-left
	 */
	public Boolean isSourceRtl() {
		return Locale.makeLocale(this.getSourceLocale()).isRTL();
	}
	
	/**
	 * @param srcLocale the srcLocale to set
	 */
	public void setSourceLocale(String srcLocale) {
		this.srcLocale = srcLocale;
	}

	/**
	 * @return the trgLocale
	 */	
	public String getTargetLocale() {
		return this.trgLocale;
	}

	/**
	 * @return whether the target locale is right-to-left
	 */
	public Boolean isTargetRtl() {
		return Locale.makeLocale(this.getTargetLocale()).isRTL();
	}

	/**
	 * @param trgLocale the trgLocale to set
	 */
	public void setTargetLocale(String trgLocale) {
		this.trgLocale = trgLocale;
	}
	
	/**
	 * @return the isNewTargetMerged
	 */
	public boolean isNewTargetMerged() {
		return isNewTargetMerged;
	}

	/**
	 * @param isNewTargetMerged the isNewTargetMerged to set
	 */
	public void setNewTargetMerged(boolean isNewTargetMerged) {
		this.isNewTargetMerged = isNewTargetMerged;
	}
	
	public String getNewCommentsForDisplay(OfflineTu oTu) {
		StringBuffer sb = new StringBuffer();
		// NOTE
		if (! oTu.isNoteExcluded()) {
			if (oTu.isNewCommentEdited()) {
				sb.append("[" + oTu.getCreationUser() + "] "  + oTu.getNote());
			}
		}
		// RTF
		if (oTu.isNewCommentEdited()) {
			if (oTu.getRtfComments() != null && oTu.getRtfComments().size() > 0) {
				List<OfflineComment> cmts = oTu.getRtfComments();
				for (OfflineComment cmt : cmts) {
					sb.append("[" + cmt.getAuthor() + "] "  + cmt.getText());
				}
			}
		}
		return sb.toString();
	}
	
	private String getBlockIdFromCompId() {
		// CompositeId such as BlockId:SegId
		String[] values = StringUtils.split(this.compositeId, ":");
		if (values.length > 2) {
			// No OfflineTu handler yet for work with sequentialId:blockId:segId
			throw new RuntimeException("OfflineTu is intended work with sequential ids or at " +
					"a composite (blockId:segId)");
		} 
		if (values.length <= 1) {
			// no block part in the composite id
			return null;
		}
		
		return values[0];
	}
	
	private String getSegIdFromCompId() {
		// CompositeId such as BlockId:SegId
		String[] values = StringUtils.split(this.compositeId, ":");
		if (values.length > 2) {
			// No OfflineTu handler yet for work with sequentialId:blockId:segId
			throw new RuntimeException("OfflineTu is intended work with sequential ids or at a composite (blockId:segId)");
		} 
		if (values.length <= 1) {
			// the whole composite id is the segment id
			return this.compositeId; 
		}
		
		return values[1];
	}
	
	/*
	 * Set field with something more human like <chapter.section.para_nbr>
	 */
	public void setSegIdPhysicalDesc(String segIdPhysicalDesc) {
		this.segIdPhysicalDesc = segIdPhysicalDesc;
	}	

	public String getSegIdPhysicalDesc() {
		if (StringUtils.isNotBlank(segIdPhysicalDesc)) {
			return segIdPhysicalDesc;
		} 

		switch (this.getCurrentSource().getFilterFormat()) {
			case TXML:
				return "blockId=" + (StringUtils.isNotBlank(blockId) ? blockId : "??")  
					+ ", segmentId=" + (StringUtils.isNotBlank(segId) ? segId : "??") ;

			case TXLF:
				return "<trans-unit id=\"" + (StringUtils.isNotBlank(segId) ? segId : "??") + "\">" ;
		}
		return segIdPhysicalDesc;

	}

	
	@Override
	public String toString() {
		String value = null;
	    StringBuffer sb = new StringBuffer();
	    sb.append(super.toString());
	    sb.append("\n");

	    sb.append("rawId=");
	    value = getRawOfflineSegmentId();
	    sb.append(StringUtils.isBlank(value) ? "" : getRawOfflineSegmentId());
	    sb.append("\n");

	    sb.append("ignore=");
	    sb.append(isIgnoreSegment());
	    sb.append("\n");

	    sb.append("filteredCompositeId=");	    
	    value = getCompositeId() ;
	    sb.append(StringUtils.isBlank(value) ? "" : getCompositeId());
	    sb.append("\n");
	    
	    sb.append("mergeDetectedChangedTarget=");
	    sb.append(this.mergeDetectedChangedTarget);
	    sb.append("\n");
	    
	    sb.append("SrcLocale=");
	    sb.append(srcLocale + " / "  + ((curSourcePtagString == null) ? "null" : this.curSourcePtagString.getLocale()) ); 
	    sb.append("\n");
		
	    sb.append("CurSource=");
	    sb.append(curSourcePtagString == null ? "null" : curSourcePtagString.getPtagString());
	    sb.append("\n");
	    
	    sb.append("NewSource=");
	    sb.append(newSource == null ? "null" : newSource);
	    sb.append("\n"); 
	    
	    sb.append("TrgLocale=");
	    sb.append(trgLocale + " / "  + ((curTargetPtagString == null) ? "null" : this.curTargetPtagString.getLocale()) ); 
	    sb.append("\n");

	    sb.append("CurTarget=");
	    sb.append(curTargetPtagString == null ? "null" : curTargetPtagString.getPtagString());
	    sb.append("\n"); 
	    
	    sb.append("NewTarget=");
	    sb.append(newTarget == null ? "null" :  newTarget);
	    sb.append("\n");

	    sb.append("Note=");
	    sb.append(note == null ? "null" : note);
	    sb.append("\n");
	    
	    if (comments != null && comments.size() > 0) {
	    	for (OfflineComment cmt : comments) {
	    		String author = cmt.getAuthor() == null ? "null" : cmt.getAuthor();
	    		String date = cmt.getTimestamp() == null ? "null" : cmt.getTimestamp().toString();
	    		String text = cmt.getText() == null ? "null" : cmt.getText();
	    		sb.append("RtfComment= ");
	    	    sb.append("Author:" + author  + ", " + date + ", " + text);
	    		sb.append("\n");
	    	}
	    }
	    return sb.toString();
	}

}
