/*
 * Builds local Solr glossary indexes from the glossary files listed in the app config and answers
 * term searches against them. init, called directly or through run on another thread, wires one
 * SolrConnectorProvider into a ConnectorProvider and a GlossaryRepositoriesProvider. It then
 * clears the indexes left from the previous glossary list, and for each enabled glossary it
 * recreates the index directory, registers a connection and imports the file's terms. The volatile
 * managerReady flag is set only after all of that succeeds. Until then the search methods return
 * an empty list and isAvailable returns false, without touching the half-built providers.
 */
package org.brarimex.bilingualreview.glossary;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryImporter;
import org.brarimex.tm3.api.glossary.IGlossaryReader;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.commonlayer.GlossaryRepositoriesProvider;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.LocalSolrRepositoryManager;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.GlossaryUrlProtocol;
import org.brarimex.tm3.solr.glossary.bilingual.wf.WfImportReader;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;

/**
 * Manages local Solr glossary indexes built from the configured glossary files
 * and searches them for terms.
 */
public class GlossaryManager2 implements GlossaryCallbackInterface, GlossaryLocalInitCallback, Runnable {

	static Log log = LogFactory.getLog(GlossaryManager2.class);

	/**
	 * Appended directly to a glossary file path to name its index directory, so "terms.txt" gets
	 * "terms.txtindex".
	 */
	private static final String INDEXDIR = "index";
	private StdRevAppConfig appConfig = null;
	/**
	 * Volatile because init may run on a worker thread through run while other threads call the
	 * search methods and read this flag.
	 */
	private volatile boolean managerReady = false;
	private List<ConnectionInfo> connInfos = new ArrayList<ConnectionInfo>();

	/**
	 * Holds the glossary list loaded by the last init. destroyAllGlossaries walks it to delete
	 * those index directories, so it must keep the previous list until the old indexes are gone.
	 */
	private List<GlossaryInfo> glossaryInfos = new ArrayList<GlossaryInfo>();

	// APIs for the local Solr Terminology Module
	private SolrConnectorProvider solrConnProvider;
	private LocalSolrRepositoryManager repoManager;

	private ConnectorProvider connectorProvider;

	private GlossaryRepositoriesProvider gloRepoProvider;

	public GlossaryManager2(StdRevAppConfig appConfig) {
		// we don't set up the glossaries at this moment
		if (appConfig != null) {
			this.appConfig = appConfig;
			this.managerReady = false;
		}
	}

	@Override
	public void init() {

		solrConnProvider = new SolrConnectorProvider();

		repoManager = solrConnProvider.createLocalRepositoryManager();

		List<IConnectorProvider> glossaryConnectorProviders = new ArrayList<IConnectorProvider>();

		glossaryConnectorProviders.add(solrConnProvider);

		connectorProvider = new ConnectorProvider(glossaryConnectorProviders);

		try {
			// If this constructor fails, gloRepoProvider stays null and the error is logged. The
			// loading block below is then skipped and the manager stays not ready.
			gloRepoProvider = new GlossaryRepositoriesProvider(connectorProvider, connInfos);
		} catch (TmException ex) {
			appConfig.log(Level.ERROR, "Cannot initialize GlossaryManager", ex);
			managerReady = false;
		}

		// Then drop the old indexes and add all enabled glossaries.
		if (gloRepoProvider != null) {
			try {
				// Must run before glossaryInfos is replaced, because it disconnects the provider
				// and deletes the index directories of the previously loaded list. On the first
				// init that list is empty, so nothing is deleted.
				destroyAllGlossaries();
				glossaryInfos = appConfig.getGlossaryInfos();
				gloRepoProvider.connect();
				for (GlossaryInfo glossaryInfo : glossaryInfos) {
					// Same filter as getNumOfGlossariesToLoad, so the count reported there matches
					// the number of indexes built here. With term highlighting off, no glossary is
					// loaded but the manager still becomes ready.
					if (appConfig.isToReviewTermHighlight() && glossaryInfo.isEnabled()) {
						createGlossary(glossaryInfo);
					}
				}
				this.managerReady = true;

			} catch (Exception ex) {
				// A failure on any glossary aborts the rest of the list, leaves managerReady false
				// and reaches the caller as a RuntimeException.
				log.error(ex, ex);
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Rebuilds one glossary's index from scratch: it deletes any existing index directory, creates
	 * a repository for the locale pair, registers a connection named after the file's base name,
	 * connects it and imports the file's terms in APPEND mode. Any exception is rethrown
	 * unchecked, which stops init.
	 */
	private void createGlossary(GlossaryInfo glossaryInfo) {
		try {

			String filename = glossaryInfo.getPath();
			Locale srcLocale = glossaryInfo.getSrcLocale();
			Locale trgLocale = glossaryInfo.getTrgLocale();

			SolrConnectorProvider solrConnProvider = new SolrConnectorProvider();

			// For example, the path "glos/en-de.txt" gives the local protocol prefix followed by
			// "glos/en-de.txtindex".
			String instanceDir = GlossaryUrlProtocol.LOCAL.getProtocol() + filename + INDEXDIR;

			LocalSolrRepositoryManager repoManager = solrConnProvider.createLocalRepositoryManager();

			repoManager.deleteByDirectory(instanceDir, true);

			repoManager.createRepository(glossaryInfo.getPath(), instanceDir, srcLocale, trgLocale,
					SolrServerType.LOCAL_GLOSSARY, false, null);

			List<IConnectorProvider> glossaryConnectorProviders = new ArrayList<IConnectorProvider>();

			glossaryConnectorProviders.add(solrConnProvider);

			LocalSolrGlossaryConnectionInfo conn = new LocalSolrGlossaryConnectionInfo(instanceDir);

			conn.setName(FilenameUtils.getName(filename));
			conn.setSource(srcLocale);
			conn.setTarget(trgLocale);
			conn.setWriteToWf(false);

			IGlossaryConnector gliCon = connectorProvider.getConnector(conn);

			this.repoManager.deleteByDirectory(instanceDir, true);
			this.repoManager.createRepository(glossaryInfo.getPath(), instanceDir, glossaryInfo.getSrcLocale(),
					glossaryInfo.getTrgLocale(), SolrServerType.LOCAL_GLOSSARY, false, null);

			// Registers the connection with gloRepoProvider, whose searcher and connection list
			// the search and availability methods use.
			gloRepoProvider.addConnector(conn);

			gliCon = connectorProvider.getConnector(conn);

			gliCon.connect();

			// import the data from file

			importGlossary(gliCon.getImporter(), glossaryInfo.getPath());

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Guesses the file's character encoding first, then reads the file as a WF import file and
	 * appends its terms to the glossary. Try-with-resources closes the stream even on failure, and
	 * any error is rethrown unchecked.
	 */
	private static IGlossaryReader importGlossary(IGlossaryImporter importer, String filename) {
		log.info("GLBR importing local glossary: " + filename);
		File file = new File(filename);
		try (FileInputStream fis = new FileInputStream(file)) {
			String encoding = new CharsetPrinter().guessEncoding(file);
			IGlossaryReader reader = new WfImportReader(fis, encoding);
			importer.importTerms(reader, UpdateOption.APPEND, null);
			return reader;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Search the glossaries for terms in a single source segment.
	 * 
	 * @param sourceString
	 * @param srcLocale
	 * @param targetString
	 * @param trgLocale
	 * @return the term hits, never null
	 * @throws TmException
	 */
	public List<SegmentTermHit> sourceSegmentSearch(String sourceString, Locale srcLocale, String targetString,
			Locale trgLocale) throws TmException {
		// This list is returned as it is, empty, when the manager is not ready or the search
		// throws, so callers get a list rather than an exception.
		List<SegmentTermHit> termHits = new ArrayList<SegmentTermHit>();
		if (!this.managerReady) {
			return termHits;
		}

		if (gloRepoProvider != null) {
			try {
				SegmentSearchQuery query = new SegmentSearchQuery();
				query.setFuzzySearchEnabled(appConfig.isToReviewTermHighlightFuzzy());
				query.setMarkCaseDiffFuzzy(appConfig.isToReviewTermHighlightIgnoreCase());
				query.setLocation(QueryMatchLocation.SOURCE);
				// Caps the hits for one segment at 50.
				query.setMaxResults(50);
				query.setSegment(new XliffTmSegment(sourceString, srcLocale, targetString, trgLocale));
				termHits = this.gloRepoProvider.getSearcher().searchSegmentTerms(query);
			} catch (Exception Ex) {
				appConfig.log(Level.WARN, "Glossary search error:\n" + sourceString, Ex);
			}
		}
		return termHits != null ? termHits : new ArrayList<SegmentTermHit>();
	}

	@Override
	public List<SegmentTermHit> batchSegmentSearchQuery(BatchSegmentSearchQuery query) throws TmException {
		// Handles not-ready and errors the same way as sourceSegmentSearch: an empty list comes
		// back, and search failures are only logged.
		List<SegmentTermHit> termHits = new ArrayList<SegmentTermHit>();
		if (!this.managerReady) {
			return termHits;
		}
		if (gloRepoProvider != null) {
			try {
				termHits = gloRepoProvider.getSearcher().batchSegmentTermsSearch(query);
			} catch (Exception Ex) {
				appConfig.log(Level.WARN, "Glossary batch-search error.", Ex);
			}
		}
		return termHits;
	}

	@Override
	public void destroyAllGlossaries() throws Exception {

		// Disconnects the provider before deleting the index directories it was connected to.
		if (gloRepoProvider != null) {
			gloRepoProvider.disconnect();
		}
		for (GlossaryInfo glossaryInfo : this.glossaryInfos) {
			disposeGlossary(glossaryInfo);
		}
	}

	private void disposeGlossary(GlossaryInfo glossaryInfo) {

		if (glossaryInfo == null) {
			return;
		}
		try {
			// Builds the same index directory name as createGlossary. The existence check uses the
			// plain path, and the delete uses the protocol-prefixed form.
			String path = glossaryInfo.getPath() + INDEXDIR;
			String instanceDir = GlossaryUrlProtocol.LOCAL.getProtocol() + path;
			if (new File(path).exists()) {
				log.info("Disposing of directory: " + instanceDir);
				repoManager.deleteByDirectory(instanceDir, true);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Lower-cases with Locale.ROOT so the key does not change with the JVM's default locale; a
	 * Turkish default, for example, would otherwise turn "I" into a dotless i.
	 */
	public String getProviderKey(Locale srcLocale, Locale trgLocale) {
		return srcLocale.toString().toLowerCase(java.util.Locale.ROOT) + "-"
				+ trgLocale.toString().toLowerCase(java.util.Locale.ROOT);
	}

	/**
	 * Returns true when any registered glossary connection has the same source and target codes,
	 * compared ignoring case, so "en-US" matches "en-us" but not "en".
	 */
	@Override
	public boolean isAvailable(Locale srcLocale, Locale trgLocale) {
		if (!this.managerReady) {
			appConfig.log(Level.WARN, "Glossary manager has not been initialized:\n", null);
			return false;
		}

		try {
			List<ConnectionInfo> infos = gloRepoProvider.getConnectionInfos();
			// Iterate through the existing glossaries
			for (ConnectionInfo connectionInfo : infos) {
				if (connectionInfo.getSource().getCode().equalsIgnoreCase(srcLocale.getCode())
						&& connectionInfo.getTarget().getCode().equalsIgnoreCase(trgLocale.getCode())) {
					return true;
				}
			}
			return false;
		} catch (TmException ex) {
			log.warn("could not get getConnectionInfos", ex);
			return false;
		}
	}

	@Override
	public int getNumOfGlossariesToLoad() {
		int cnt = 0;
		// Reads the current config, not the list loaded by init, so this works before init has
		// run.
		List<GlossaryInfo> glossaryInfos = appConfig.getGlossaryInfos();
		for (GlossaryInfo glossaryInfo : glossaryInfos) {
			if (appConfig.isToReviewTermHighlight() && glossaryInfo.isEnabled()) {
				cnt++;
			}
		}
		return cnt;
	}

	@Override
	public void run() {
		init();
	}

	// just here for debug/testing
	public static void main(String[] argv) {
		// Builds an in-memory config with three test glossaries, loads them and then deletes their
		// indexes again.
		StdRevAppConfig config = new StdRevAppConfig(new PropertiesConfiguration());
		config.setToReviewTermHighlight(true);
		config.setGlossaryValues(new GlossaryInfo(true, "UnitTest-en-de", Locale.makeLocale("en-US"),
				Locale.makeLocale("de-de"), "target/test-classes/Terminology_en-de.txt"));
		config.setGlossaryValues(new GlossaryInfo(true, "UnitTest-en-it", Locale.makeLocale("en-us"), Locale.makeLocale("it"),
				"target/test-classes/Terminology_en-it.txt"));
		config.setGlossaryValues(new GlossaryInfo(true, "UnitTest-ko-no", Locale.makeLocale("ko"), Locale.makeLocale("no"),
				"target/test-classes/Glossaries/2COL_KO_no.txt"));

		GlossaryManager2 glossMgr = new GlossaryManager2(config);
		glossMgr.init();
		try {
			glossMgr.destroyAllGlossaries();

		} catch (Exception Ex) {
			System.err.println(Ex);
		} finally {
			System.exit(0);
		}
	}
}
