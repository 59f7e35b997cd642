package org.brarimex.bilingualreview.glossary;

/**
 * The callback for TM index or document management in local solr terminology
 * module.
 */
public interface GlossaryLocalInitCallback {
	/**
	 * Initialize this module
	 * 
	 * @throws Exception
	 */
	public void init() throws Exception;

	/**
	 * Clean up all glossary indexes.
	 * 
	 * @throws Exception
	 */
	public void destroyAllGlossaries() throws Exception;

	/**
	 * Get the number of glossary indexes. Some glossaries may be omitted if they
	 * are defined but are set to disabled.
	 * 
	 * @return the number of glossaries available.
	 */
	public int getNumOfGlossariesToLoad();
}
