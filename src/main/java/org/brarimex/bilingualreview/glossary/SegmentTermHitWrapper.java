/*
 * Wraps a SegmentTermHit to expose its character range as start and end offsets and to sort hits
 * by position.
 */
package org.brarimex.bilingualreview.glossary;

import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;

public class SegmentTermHitWrapper implements Comparable<Object> {

	SegmentTermHit segmentTermHit;

	public SegmentTermHitWrapper(SegmentTermHit segmentTermHit) {
		this.segmentTermHit = segmentTermHit;
	}

	/**
	 * Orders by start offset, then by end, so hits at (3,5), (3,8) and (4,6) sort in that order.
	 * An argument that is not a wrapper throws ClassCastException.
	 */
	public int compareTo(Object obj) {
		SegmentTermHitWrapper that = (SegmentTermHitWrapper) obj;
		if (this.getStart() == that.getStart()) {
			return this.getEnd() - that.getEnd();
		} else {
			return this.getStart() - that.getStart();
		}
	}

	public int getStart() {
		return segmentTermHit.getRange().getOffset();
	}

	public int getEnd() {
		return segmentTermHit.getRange().getOffset() + segmentTermHit.getRange().getLength();
	}

	public int getLength() {
		return segmentTermHit.getRange().getLength();
	}

	public Term[] getSuggestions() {
		return segmentTermHit.getSuggestions();
	}

	/**
	 * Any suggestion whose fuzzy flag is false counts as exact; an empty array gives false.
	 */
	public boolean hasAtLeastOneExactSuggestion() {
		Term[] terms = getSuggestions();
		for (int i = 0; i < terms.length; i++) {
			if (!terms[i].getFuzzy()) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return segmentTermHit.toString();
	}

}
