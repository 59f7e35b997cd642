/*
 * Declares what the application exposes to bilingual-review code: an HTML event log writer, speech
 * and progress output, logging with or without a translation unit, message collection and
 * grouping, host name and description, and flags for tag checks, ptag dropping, merge retry and
 * preview, and the handling of text from review.
 */
package org.brarimex.bilingualreview;

import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.msg.Message;
import org.brarimex.bilingualreview.msg.MessageCollector;
import org.brarimex.bilingualreview.msg.MessageGroup;

public interface InterfaceAppConfiguration {
	
	public HtmlLogFileWriter getEventLogReportWriter();
	public void speak(String utterance); 
	/**
	 * Reports progress as an entry count and the percentage complete, with a message.
	 */
	public void speakProgress(int entryCount, int percentageComplete, String message);

	/** logs a message for the given translation unit and returns it */
	Message log(Level level, String msgStr, Throwable error, OfflineTu tu);
	
	public void log(Level level, String msgStr, Throwable error);
	
	public boolean isOfrtTagCheck();
	public void setDropAllPtags(boolean dropAllPtagsIn);
	public boolean isDropAllPtags();
 	public boolean isFromReviewTransCheck();
 	public String getFromReviewTransCheckConfigTXLF();
	public boolean isExcludeExacts();
	public boolean isToReviewTESTMode();
	public boolean isViewLogUponError();
	
	public MessageCollector getMessageCollector();
	public void setMergeRetry(Boolean isMergeRetry);
	public Boolean isMergeRetry();
 	public void setMergePreview(boolean b); 	
 	public boolean isMergePreview();
 	
 	public MessageGroup getMessageGroup(String storageKey);
 	public MessageGroup getCurrentMessageGroup();
 	
	public void setFromReviewCopyParentFile(StdRevAppConfig.CopyType typeValue);
	public StdRevAppConfig.CopyType getFromReviewCopyOriginalParentFile();
	public void setFromReviewReplaceControlChars(boolean b);
	public boolean getFromReviewReplaceControlChars();
	public boolean isFromReviewCompressDblSp();
	public boolean isFromReviewCvtNewlineToSpace();
	public boolean isFromReviewTrim();
	/**
	 * Name and description are set together but read back separately.
	 */
	public void setHostName(String host, String desc);
	public String getHostName();
	public String getHostDesc();

	public void setHostWillInitAspose(boolean b);
	public boolean getHostWillInitAspose();

	public void setOutputDirectory(String outputDir);
	public String getOutputDirectory();
	public void redirectOutputDirectoryFilenameReset();
	public java.util.List<String> getOutputDirectoryUniqueFilenames();
	public String getRGBPtagFG();
	
}
