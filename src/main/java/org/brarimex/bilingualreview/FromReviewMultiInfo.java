/*
 * Holds the shared state for reading several offline review documents back against txlf data: the
 * source and target locales, a map from txlf file to file id, the offline data for each file id,
 * and the sets of duplicate ids and unmatched documents. Both constructors reset the config's
 * message collector and, for a right-to-left target, switch the event log writer to RTL diffs. The
 * offline file-id map must be filled before purgeTxlfMap runs, because the purge keeps only the
 * txlf files whose id has offline data.
 */
package org.brarimex.bilingualreview;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.msg.MessageCollector;
import org.brarimex.bilingualreview.msg.MessageGroup;
import org.brarimex.foundation.locale.Locale;

/**
 * Keeps the locales, txlf files and offline review data for all the files in one place.
 *
 */
public class FromReviewMultiInfo
{
	static Log log = LogFactory.getLog(FromReviewMultiInfo.class);

	private StdRevAppConfig appConfig = null;
	private Locale srcLocale = null;
	private Locale trgLocale = null;
	private Map<File, String> txlfMap = null;
	private File pathToOfflineDocs = null;
	private List<File> pathsToOfflineDocs = null;
	private Hashtable<String, OfflineFID> offlineFidMap = new Hashtable<>();							// Keyed by file id.
	private Set<String> duplicateFileIds = new TreeSet<>();												// Each element is a FID which has at least one duplicate file.
	private List<File> unknownDocFiles = new ArrayList<>();

	/**
	 *
	 * @param appConfig
	 * @param srcLocale
	 * @param trgLocale
	 * @param pathToOfflineDocs
	 * @throws RuntimeException
	 */
	public FromReviewMultiInfo(StdRevAppConfig appConfig, Locale srcLocale, Locale trgLocale, File pathToOfflineDocs) {

		// Only this constructor needs an existing directory; the list form does not check its
		// files.
		if ((appConfig == null) || (srcLocale == null) || (trgLocale == null) || (pathToOfflineDocs == null) || (!pathToOfflineDocs.isDirectory()))
			throw new RuntimeException("Invalid arguments.");

		this.appConfig = appConfig;
		this.srcLocale = srcLocale;
		this.trgLocale = trgLocale;
		this.pathToOfflineDocs = pathToOfflineDocs;

		// An existing collector is reused but emptied, so messages from an earlier run do not
		// carry over; a new WARN-level collector is made only when there is none.
		if (this.appConfig.getMessageCollector() == null) {
			this.appConfig.setMessageCollector(new MessageCollector(Level.WARN));
		}
		else {
			this.appConfig.getMessageCollector().clear();
		}

		if (trgLocale.isRTL()) {
			// This step is skipped when no event log writer is configured.
			if (appConfig.getEventLogReportWriter() != null) {
				this.appConfig.getEventLogReportWriter().setRtlDiff();
			}
		}
	}

	public FromReviewMultiInfo(StdRevAppConfig appConfig, Locale srcLocale, Locale trgLocale, List<File> pathsToOfflineDocs) {
		if ((appConfig == null) || (srcLocale == null) || (trgLocale == null) || (pathsToOfflineDocs == null))
			throw new RuntimeException("Invalid arguments.");

		this.appConfig = appConfig;
		this.srcLocale = srcLocale;
		this.trgLocale = trgLocale;
		this.pathsToOfflineDocs = pathsToOfflineDocs;

		// Unlike the directory constructor, this always installs a fresh WARN collector and
		// replaces any existing one.
		this.appConfig.setMessageCollector(new MessageCollector(Level.WARN));

		if (trgLocale.isRTL()) {
			if (appConfig.getEventLogReportWriter() != null) {
				appConfig.getEventLogReportWriter().setRtlDiff();
			}
		}
	}

	public StdRevAppConfig getAppConfig() {
		return this.appConfig;
	}

	public HashMap<String, MessageGroup> getMessageMap() {
		// Returns null when the config has no collector, otherwise the collector's own map.
		return ((appConfig.getMessageCollector() != null) ? appConfig.getMessageCollector().getMessages() : null);
	}

	public void setTxlfMap(Map<File, String> txlfMap) {
		this.txlfMap = txlfMap;
	}

	public void purgeTxlfMap() {
		// Builds a new table and swaps it in, so a map taken earlier from getTxlfMap keeps all its
		// entries. Example: txlf files a and b mapped to ids 1 and 2, with only id 1 in
		// offlineFidMap, leaves just a.
		Hashtable<File, String> requiredTxlfMap = new Hashtable<>();

		// txlfMap must have been set first; its values are file ids used as offlineFidMap keys.
		for (File key : txlfMap.keySet()) {
			if (offlineFidMap.get(txlfMap.get(key)) != null) {
				requiredTxlfMap.put(key, txlfMap.get(key));
				continue;
			}
			log.info("Purge unnecessary txlf: " + key);
		}
		txlfMap = requiredTxlfMap;
	}

	public Map<File, String> getTxlfMap() {
		return this.txlfMap;
	}

	public Locale getSrcLocale() {
		return this.srcLocale;
	}

	public Locale getTrgLocale() {
		return this.trgLocale;
	}

	public Hashtable<String, OfflineFID> getOfflineFidMap() {
		return this.offlineFidMap;
	}

	public void setOfflineFidMap(Hashtable<String, OfflineFID> offlineFidMap) {
		this.offlineFidMap = offlineFidMap;
	}

	/**
	 * Return the OfflineTu Hashtable for the specified fid.
	 *
	 * @param fid
	 * @return
	 */
	public Hashtable<String, OfflineTu> getOfflineTuMap(String fid) {
		OfflineFID oFid = offlineFidMap.get(fid);
		// Returns null for a fid that is not in the map.
		return ((oFid == null) ? null : oFid.getOfflineTuMap());
	}

	/**
	 *  Return this set of fids.
	 *
	 * @return
	 */
	public Set<String> getFileIds() {
		// A Hashtable key set is backed by the table, so removing a fid from it also drops that
		// fid's data.
		return (offlineFidMap == null) ? null : offlineFidMap.keySet();
	}

	public File getPathToOfflineDocs() {
		return pathToOfflineDocs;
	}

	public List<File> getPathsToOfflineDocs() {
		return pathsToOfflineDocs;
	}

	public Set<String> getDuplicateFileIds() {
		return duplicateFileIds;
	}

	public void addDuplicateFileIds(Set<String> duplicateFileIds) {
		if (!(duplicateFileIds == null)) {
			// A null set is ignored; the TreeSet keeps ids sorted and stores each one once.
			this.duplicateFileIds.addAll(duplicateFileIds);
		}
	}

	public List<File> getUnknownDocFiles() {
		return unknownDocFiles;
	}

	/**
	 * Add a document file which could not be matched to a known file
	 * to this.unknownDocFiles.
	 *
	 * @param unknownDocFile
	 */
	public void addUnknownFile(File unknownDocFile) {
		this.unknownDocFiles.add(unknownDocFile);
	}

	public boolean isTargetRtl() {
		return trgLocale.isRTL();
	}

	/**
	 * Sum of the offline segment counts of all fids.
	 *
	 * @return
	 */
	public int getTotalNumOfflineTus() {
		// An empty map gives 0.
		int result = 0;
		final Set<String> fileIds = offlineFidMap.keySet();

		for (String fileId : fileIds) {
			result += offlineFidMap.get(fileId).getOfflineSegmentCount();
		}
		return result;
	}

}
