package org.brarimex.bilingualreview.glossary;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.SegmentTermHit;

/**
 * Provide the call-back methods for glossary lookups.
 */
public interface GlossaryCallbackInterface {

	/**
	 * Check if terms are available in the given glossary.
	 * 
	 * @param srcLocale
	 * @param trgLocale
	 * @return the result of the check
	 */
	public boolean isAvailable(Locale srcLocale, Locale trgLocale);

	/**
	 * Submit a segment-search request for multiple segments at once.
	 * 
	 * @param batchQuery
	 * @return a list of segment-term hits
	 * @throws TmException
	 */
	public List<SegmentTermHit> batchSegmentSearchQuery(BatchSegmentSearchQuery batchQuery) throws TmException;
}
