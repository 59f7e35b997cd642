package org.brarimex.bilingualreview;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.glossary.GlossaryUtils;
import org.brarimex.bilingualreview.msg.MessageCollector;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.tm3.api.glossary.SegmentTermHit;

public class MultiTxlfIterator implements Iterable<XliffParagraph>, Iterator<XliffParagraph> {

	static Log log = LogFactory.getLog(MultiTxlfIterator.class);

	private StdRevAppConfig appConfig;

	private MessageCollector collector;

	// used for merge count reporting, Map<Original Filename, id>
	private Map<File,String> txlfFileMap;
	private List<File> files;
	private Iterator<File> filesIt;

	private XliffDocument xliff;

	private int xliffVisibleSegmentCnt = 0;				// ignoring hidden & excluded segments, this is the count to export. 
	private int xliffAbsoluteSegmentCnt = 0;			// for reports: whole file, including hidden and excluded segments
	private XliffDocument.XliffParagraphIterator paraIt;

	private int totalFileCnt = 0;
	private boolean isFirstReq = true;
	private int inputFileCnt = 0;
	private int bundleCnt = 0;
	private boolean toReview;
	private int splitOutputAt = -1;
	private Date sessionDate = new Date();
	private File iteratorCurFilename;
	private File boundaryCrossedFilename;
	private String boundaryCrossedFileId;
	private boolean hasError = false;
	private boolean isExport;
	private StdRevAppConfig.DocType offlineDocType;
	private boolean offlineDocUsedHiddenSegments;			// ignored for forReview export

	
	// TERMS based
	private Map<String,List<SegmentTermHit>> segmentTermHitsMap;

	// phase-name: newest phase of the current xliff, looked up once per file
	private boolean isAcquiredXliffPhaseName = false;
	private String currentPhaseName = null;

	
	
	
	/**
	 * Used for export 2 review-bundle
	 * @param appConfig
	 * @param directory
	 * @param splitOutputAt
	 */
	public MultiTxlfIterator(StdRevAppConfig appConfig, String directory, int splitOutputAt) {
		isExport = true;
		this.appConfig = appConfig;
		this.collector = appConfig.getMessageCollector();
		this.toReview = true;
		this.splitOutputAt = splitOutputAt;

		files = new ArrayList<File>();
		
		List<String> oneDir = new ArrayList<String>();
		oneDir.add(directory);
		for (String file: DirectoryUtils.enumerateFiles(oneDir, new String[]{"txlf"}, false)) {
			files.add(new File(file));
		}
		Collections.sort(files);
		filesIt = files.iterator();
		totalFileCnt = files.size();
	}

	
	/**
	 * Used for export 2 review-bundle, from a given set of files
	 * @param appConfig
	 * @param txlfFileMap
	 * @param splitOutputAt
	 */
	public MultiTxlfIterator(StdRevAppConfig appConfig, Map<File,String> txlfFileMap, int splitOutputAt) {
		isExport = true;
		this.appConfig = appConfig;
		this.collector = appConfig.getMessageCollector();
		this.toReview = true;
		this.splitOutputAt = splitOutputAt;

		this.txlfFileMap = txlfFileMap;
		files = new ArrayList<File>(txlfFileMap.keySet());
		Collections.sort(files);
		filesIt = files.iterator();
		totalFileCnt = files.size();
	}
	

	/**
	 * Used for merge for updating from review-bundle
	 * @param appConfig
	 * @param directory
	 */
	public MultiTxlfIterator(StdRevAppConfig appConfig, String directory) {
		isExport = false;
		this.appConfig = appConfig;
		this.collector = appConfig.getMessageCollector();
		this.toReview = false;

		files = new ArrayList<File>();

		List<String> oneDir = new ArrayList<String>();
		oneDir.add(directory);
		List<String> dirList = DirectoryUtils.enumerateFiles(oneDir, new String[]{"txlf"}, false);	// sort files
		Collections.sort(dirList);
		for (String file: dirList) {
			files.add(new File(file));
		}
		Collections.sort(files);	// sort file-objects
		filesIt = files.iterator();
		totalFileCnt = files.size();
	}

	/**
	 * Used for merge for updating from review-bundle
	 * @param appConfig
	 * @param txlfFileMap
	 */
	public MultiTxlfIterator(StdRevAppConfig appConfig, Map<File,String> txlfFileMap) {
		isExport = false;
		this.appConfig = appConfig;
		this.collector = appConfig.getMessageCollector();
		this.toReview = false;

		this.txlfFileMap = txlfFileMap;
		files = new ArrayList<File>(txlfFileMap.keySet());
		Collections.sort(files);
		filesIt = files.iterator();
		totalFileCnt = files.size();
	}
	
	
	public Iterator<XliffParagraph> iterator() {
		return this;
	}

	public boolean hasNext() {

		if (paraIt == null) {
			// Progress to next xliff-file, keep thru...(return only if xliff has segments)

			while (filesIt.hasNext()) {

				iteratorCurFilename = filesIt.next();
				boundaryCrossedFilename = new File(iteratorCurFilename.getParent(), iteratorCurFilename.getName());
				boundaryCrossedFileId = (txlfFileMap != null) ? txlfFileMap.get(iteratorCurFilename) : "";
				isAcquiredXliffPhaseName = false;
				inputFileCnt++;

				try {

					if (isExport) {
						segmentTermHitsMap = GlossaryUtils.presetDocumentTermResults(iteratorCurFilename, appConfig);
					}

					xliff = new XliffDocument(iteratorCurFilename);

					if (isExport) {
						setVisibleSegmentCountForExport();
					}

					if (isExport && xliffVisibleSegmentCnt < 1) {

						// Skipped file: There are no visible segments for export.
						appConfig.log(Level.WARN, "Skipped file: There are no visible segments for export in "+iteratorCurFilename, null);
						xliff.dispose();
						continue;
					}

					paraIt = xliff.getParagraphIterator(); 

				} catch(Throwable Ex) {
					if (xliff != null) {
						xliff.dispose();
					}
					if (collector != null) {
						collector.setActiveQue(iteratorCurFilename.getAbsolutePath());
					}
					appConfig.log(Level.ERROR, "Cannot read txlf: "+iteratorCurFilename, Ex);
					hasError = true;
					continue;
				}

				if (paraIt.hasNext()) {
					// this file has paragraphs
					bundleCnt++;
					if (collector != null) {
						collector.setActiveQue(iteratorCurFilename.getAbsolutePath());
					}
					return true;
				}

				// No paragraphs: reset the out-for-review flag if the format can be imported
				if (appConfig.getReviewFormat().canBeImported() && !appConfig.isIgnoreOutForReviewFlag()) {
					xliff.setOutForReview(toReview);
				}

				// Note: xliff-controlled save is appropriate in both (toReview,fromReview)
				try {
					controlledSave();

				} finally {
					xliff.dispose();
				}
				paraIt = null;
			}

		} else {
			// Current xliff-file is still active
			if (paraIt.hasNext()) {
				return true;

			} else {
				if (!appConfig.isIgnoreOutForReviewFlag()) {
					xliff.setOutForReview(toReview);
				}

				// Note: xliff-controlled save is appropriate in both (toReview,fromReview)
				try {
					controlledSave();

				} finally {
					xliff.dispose();
				}
				paraIt = null;

				// Progress to next xliff-file, keep thru...

				while (filesIt.hasNext()) {

					iteratorCurFilename = filesIt.next();
					boundaryCrossedFilename = new File(iteratorCurFilename.getParent(), iteratorCurFilename.getName());
					boundaryCrossedFileId = (txlfFileMap != null) ? txlfFileMap.get(iteratorCurFilename) : "";
					isAcquiredXliffPhaseName = false;
					inputFileCnt++;

					try {

						segmentTermHitsMap = GlossaryUtils.presetDocumentTermResults(iteratorCurFilename, appConfig);

						xliff = new XliffDocument(iteratorCurFilename);

						if (isExport) {
							setVisibleSegmentCountForExport();
						}

						if (isExport && xliffVisibleSegmentCnt < 1) {

							// Skipped file: There are no visible segments for export.
							appConfig.log(Level.WARN, "Skipped file: There are no visible segments for export in "+iteratorCurFilename, null);
							xliff.dispose();
							continue;
						}

						paraIt = xliff.getParagraphIterator(); 

					} catch(Throwable Ex) {
						if (xliff != null) {
							xliff.dispose();
						}
						if (collector != null) {
							collector.setActiveQue(iteratorCurFilename.getAbsolutePath());
						}
						appConfig.log(Level.ERROR, "Cannot read txlf: "+iteratorCurFilename, Ex);
						hasError = true;
						continue;
					}

					if (paraIt.hasNext()) {
						// this file has paragraphs
						bundleCnt++;
						if (collector != null) {
							collector.setActiveQue(iteratorCurFilename.getAbsolutePath());
						}
						return true;
					} else {


						if (!appConfig.isIgnoreOutForReviewFlag()) {
							xliff.setOutForReview(toReview);
						}

						// Note: xliff-controlled save is appropriate in both (toReview,fromReview)
						try {
							controlledSave();

						} finally {
							xliff.dispose();
						}
						paraIt = null;
					}
				}

				// No more files
				return false;
			}
		}

		// No more files
		return false;
	}

	public XliffParagraph next() {
		return paraIt.next(); 
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public void dispose() {
		files = null;
		filesIt = null;
		paraIt = null;
		if (xliff != null) {
			xliff.dispose();
			xliff = null;
		}
	}

	public String getPhasename() {
		if (!isAcquiredXliffPhaseName) {
			currentPhaseName = null;
			List<XliffPhase> phases = PhaseHelper.getPhases(xliff.getHeader());
			if (phases != null && phases.size() > 0) {

				Collections.sort(phases, XliffUtils.s_phaseComparatorNewestOnTop);

				currentPhaseName = phases.get(0).getPhaseName();
			}
			isAcquiredXliffPhaseName = true;
		}

		return currentPhaseName;
	}

	public Date getSessionDate() {
		return sessionDate;
	}

	public File hasBoundaryCrossingFilename() {
		File result = boundaryCrossedFilename;
		if (result != null) {
			boundaryCrossedFilename = null;
		}
		return result;
	}

	public String hasBoundaryCrossingFileId() {
		String result = boundaryCrossedFileId;
		if (result != null) {
			boundaryCrossedFileId = null;
		}
		return result;
	}

	public boolean hasRequestForNewOutput() {
		boolean newReq = false;
		if (isFirstReq || (bundleCnt > 0 && bundleCnt == splitOutputAt)) {
			newReq = true;
			bundleCnt = 0;
		}
		if (newReq) {
			if (log.isDebugEnabled()) {
				log.debug("Signaling new output-file request. (splitOutputAt="+splitOutputAt+", cnt="+bundleCnt+")");
			}
			isFirstReq = false;
		}

		return newReq;
	}

	public int getTotalBundleCnt() {
		int total = (splitOutputAt == 0) ? 1 : ((splitOutputAt == 1) ? totalFileCnt : (totalFileCnt / splitOutputAt) + ((totalFileCnt % splitOutputAt > 0) ? 1 : (totalFileCnt % splitOutputAt)));
		return (splitOutputAt == 0) ? 1 : total;
	}

	public int getInputFileCount() {
		return inputFileCnt;
	}

	public int getTotalInputFileCount() {
		return totalFileCnt;
	}

	public boolean hasError() {
		return hasError;
	}

	/**
	 * Returns the term hits preset for the given segment of the current file (may include excluded segments).
	 * @param segmentId
	 * @return the hits, or null if none were preset
	 */
	public List<SegmentTermHit> getSegmentTermHits(String segmentId) {
		if (segmentTermHitsMap != null) {
			return segmentTermHitsMap.get(segmentId);
		} else { 
			return null;
		}
	}

	/**
	 * Sets the offline format used for import and recounts the visible segments of the current xliff
	 * @param activeOfflineDocType
	 * @param offlineDocUsedHiddenSegments
	 */
	public void setActiveOfflineDocTypeForImport(StdRevAppConfig.DocType activeOfflineDocType, boolean offlineDocUsedHiddenSegments) {
		this.offlineDocType = activeOfflineDocType;
		this.offlineDocUsedHiddenSegments = offlineDocUsedHiddenSegments;
		setVisibleSegmentCountForImport();
	}

	private void setVisibleSegmentCountForExport() {
		if (xliff== null) {
			throw new RuntimeException("Inactive xliff.");
		} else {
			setSegmentCounts(xliff, appConfig.getReviewFormat(), appConfig.isToReviewUseHiddenSegments());
		}
	}

	private void setVisibleSegmentCountForImport() {
		if (xliff== null || offlineDocType == null) {
			throw new RuntimeException("Inactive xliff, DocType");
		} else {
			setSegmentCounts(xliff, offlineDocType, offlineDocUsedHiddenSegments);
		}
	}
	
	public int getActiveXliffVisibleSegmentCnt() {
		return xliffVisibleSegmentCnt;
	}

	public int getActiveXliffTotalSegmentCnt() {
		return xliffAbsoluteSegmentCnt;
	}

	private void controlledSave() {
		// Note: xliff-controlled save's are appropriate in both (toReview,fromReview)
		if (toReview) {
			xliff.save();
		} else  {
			// Import
			File outputFile = new File(iteratorCurFilename + "_merged." + FilenameUtils.getExtension(iteratorCurFilename.getName()));

			if (appConfig.getFromReviewCopyOriginalParentFile() == StdRevAppConfig.CopyType.DO_NOT_COPY) {
				// Just merge
				xliff.save();
			} else if (appConfig.getFromReviewCopyOriginalParentFile() == StdRevAppConfig.CopyType.MERGE_THEN_COPY) {
				// Merge
				xliff.save();
				try {
					FileUtils.copyFile(iteratorCurFilename, outputFile);
				} catch (IOException e) {
					appConfig.log(Level.ERROR, "Unable to make a copy of the merged txlf: "+iteratorCurFilename, e);
					hasError = true;
				}
			} else if (appConfig.getFromReviewCopyOriginalParentFile() == StdRevAppConfig.CopyType.COPY_THEN_MERGE) {
				// Copy, then merge
				
				// merged content goes to the copy; the original only gets its out-for-review flag reset
				xliff.save(outputFile);
				xliff.dispose();
				XliffDocument origTxlf = new XliffDocument(iteratorCurFilename);	// reload the original from disk
				origTxlf.setOutForReview(false);
				origTxlf.save();
				origTxlf.dispose();
			}
		}
	}

	private void setSegmentCounts(XliffDocument xliff, StdRevAppConfig.DocType offlineDocType, boolean useHiddenSegments) {

		int visibleCount = 0;		// ignoring excluded segments (and hidden-override to not use hidden)
		int absoluteCount = 0;		// report: whole file, including hidden (and excluded)
		Iterator<XliffParagraph> paragraphIt = xliff.getParagraphIterator().iterator();
		while (paragraphIt.hasNext()) {
			XliffParagraph paragraph = paragraphIt.next();

			Iterator<XliffSegment> segmentIt = paragraph.getSegmentsIterator().iterator();
			while (segmentIt.hasNext()) {
				XliffSegment segment = segmentIt.next();

				absoluteCount++;
				visibleCount++;

				// special-check for segment state excluded (see what offline format we used)
				if (offlineDocType.hasReadableSegmentIds()) {
					XliffTarget target = segment.getTarget();
					if (target != null && target.getState() == XliffTargetStateEnum.EXCLUDED) {
						visibleCount--;
						continue;
					}
				}

				// hidden segments are not counted unless hidden segments are used
				if (segment.isHidden() && !useHiddenSegments) {
					visibleCount--;
				}
			}
		}

		this.xliffVisibleSegmentCnt = visibleCount;
		this.xliffAbsoluteSegmentCnt = absoluteCount;

		if (log.isDebugEnabled()) {
			log.debug("xliffAbsoluteSegmentCnt="+xliffAbsoluteSegmentCnt+", xliffVisibleSegmentCnt="+xliffVisibleSegmentCnt);
		}
	}


}
