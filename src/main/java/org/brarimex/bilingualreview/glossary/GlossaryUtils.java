/*
 * Collects glossary term hits for every segment of an XLIFF file. presetDocumentTermResults loads
 * the document and converts each segment's source and target tags into ptag form. It passes the
 * whole list to getSegmentTermResults, which sends it to the glossary callback in batches and
 * groups the returned hits by segment id in document order.
 */
package org.brarimex.bilingualreview.glossary;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.ptag2.PtagString;
import org.brarimex.bilingualreview.ptag2.TxlfTagConverter;
import org.brarimex.bilingualreview.ptag2.XliffHelper;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.glossary.SegmentTermHit;

public class GlossaryUtils {

	/**
	 * Sets the number of segments per batch query; 2,500 segments become three queries of 1,000,
	 * 1,000 and 500.
	 */
	private static int BATCHSIZE = 1000;

	public static Map<String, List<SegmentTermHit>> presetDocumentTermResults(File filename,
			StdRevAppConfig appConfig) {

		XliffDocument xliffTmp = null;
		// When no callback is configured or term highlighting is off, the method returns null, not
		// an empty map.
		if (appConfig.getGlossaryCallback() != null && appConfig.isToReviewTermHighlight()) {
			try {
				xliffTmp = new XliffDocument(filename);
				List<XliffSegment> segments = new ArrayList<XliffSegment>();
				XliffDocument.XliffParagraphIterator paraIt = xliffTmp.getParagraphIterator();
				for (XliffParagraph xliffParagraph : paraIt) {
					XliffParagraph.XliffSegmentIterator segIt = xliffParagraph.getSegmentsIterator();
					while (segIt.hasNext()) {
						segments.add(cvtXliffContentToPtagContent(segIt.next()));
					} // while
				}
				return getSegmentTermResults(segments, appConfig.isToReviewTermHighlightFuzzy(),
						appConfig.isToReviewTermHighlightIgnoreCase(), appConfig.isToReviewTermHighlightSubstringEnable(),
						appConfig.isToReviewTermHighlight(), appConfig.getGlossaryCallback(), BATCHSIZE);
			} finally {
				// The document is disposed even when reading or searching throws.
				if (xliffTmp != null)
					xliffTmp.dispose();
			}
		} // if
		return null;
	}

	/**
	 * Rewrites the segment in place: source and target tags are converted to ptag strings and the
	 * segment is updated. If any step throws, the segment is returned as it stands, which can
	 * leave the source converted but not the target.
	 */
	private static XliffSegment cvtXliffContentToPtagContent(XliffSegment segment) {
		try {
			TxlfTagConverter cvt = new TxlfTagConverter();
			XliffHelper xliffHelper = new XliffHelper();
			PtagString pTagSource = cvt.txlfSourceToPtag(segment.getSource().getXliffContent());
			TranslatableContentBuilder.TranslatableContent ptaggedSource = xliffHelper
					.xliffToXliffTranslatableContent(pTagSource.getPtagString());
			// now set the ptagged source string
			segment.getSource().update(ptaggedSource);

			PtagString pTagTarget = cvt.txlfTargetToPtag(segment.getTarget().getXliffContent());
			TranslatableContentBuilder.TranslatableContent ptaggedTarget = xliffHelper
					.xliffToXliffTranslatableContent(pTagTarget.getPtagString());
			// now set the ptagged target string
			segment.updateTarget(ptaggedTarget);
			segment.update();
			return segment;
		} catch (Exception e) {
			return segment;
		}
	}

	/**
	 * Get the list of terminology matches for a given list of segments.
	 * 
	 * @param segments
	 * @param fuzzy
	 * @param ignorecase
	 * @param substringEnable
	 * @param terminologyHighlight
	 * @param glossaryCallback
	 * @param batchSize
	 * @return a Map where Key is the segment-id, and Value is the list of terms
	 *         matched.
	 */
	private static Map<String, List<SegmentTermHit>> getSegmentTermResults(List<XliffSegment> segments, boolean fuzzy,
			boolean ignorecase, boolean substringEnable, boolean terminologyHighlight,
			GlossaryCallbackInterface glossaryCallback, int batchSize) {

		// LinkedHashMap keeps the segment ids in the order the segments were given.
		Map<String, List<SegmentTermHit>> segmentTermHitsMap = new LinkedHashMap<String, List<SegmentTermHit>>();

		if (glossaryCallback == null) {
			return segmentTermHitsMap;
		}

		try {
			int max = segments.size();
			for (int i = 0; i < max; i += batchSize) {
				// subList is a view, so the batch needs no copying. The last batch is shorter when
				// the size is not a multiple of batchSize.
				List<XliffSegment> batch = segments.subList(i, Math.min(i + batchSize, max));

				BatchSegmentSearchQuery query = new BatchSegmentSearchQuery();
				query.setSegments(batch);
				query.setLocation(QueryMatchLocation.SOURCE);
				query.setFuzzySearchEnabled(fuzzy);
				// Case differences are marked as fuzzy only when case is not ignored.
				query.setMarkCaseDiffFuzzy(!ignorecase);

				List<SegmentTermHit> hits = glossaryCallback.batchSegmentSearchQuery(query);
				for (XliffSegment segment : batch) {
					String segmentId = segment.getId();

					// Segments that share an id share one list in the map.
					List<SegmentTermHit> segmentHits = segmentTermHitsMap.get(segmentId);
					if (segmentHits == null) {
						segmentHits = new ArrayList<SegmentTermHit>();
						segmentTermHitsMap.put(segment.getId(), segmentHits);
					}

					Iterator<SegmentTermHit> iterator = hits.iterator();
					while (iterator.hasNext()) {
						SegmentTermHit segmentHit = iterator.next();
						if (segmentId.equals(segmentHit.getSegmentId())) {
							segmentHits.add(segmentHit);
							// Removing each assigned hit shrinks the list that later segments of
							// this batch scan. It also stops a hit from being added twice when
							// segment ids repeat.
							iterator.remove();
						}
					}
					segmentTermHitsMap.put(segment.getId(), segmentHits);
				}
			}
			return segmentTermHitsMap;
		} catch (Exception ex) {
			// Any exception here is rethrown unchecked, and no partial map is returned.
			throw new RuntimeException(ex);
		}
	}
}
