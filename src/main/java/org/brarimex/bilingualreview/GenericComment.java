/*
 * Holds one note's author id, raw date, type and text, and renders them as a single dash-separated
 * line in which null fields appear as empty strings.
 */
package org.brarimex.bilingualreview;

import java.util.Date;

import org.brarimex.foundation3.core.utils.UTC;

public class GenericComment {

	/**
	 * Format of the note text: creation id, creation date, type and comment.
	 */
	private static String noteFmt = "%1s - %2s - %3s - %4s";

	private String creationId;
	private String creationDate;
	private String type;
	private String comment;

	public GenericComment(String creationId, String creationDate, String type, String comment) {
		this.creationId = creationId;
		this.creationDate = creationDate;
		this.type = type;
		this.comment = comment;
	}

	public String getCreationId() {
		return ((creationId == null) ? "" : creationId);
	}

	// The raw date string. See getCreationDateAsStr.
	public String getCreationDate() {
		return creationDate;
	}

	public String getCreationDateAsStr() {
		// Tries the UTC form with separators first, then the form without them; if both fail the
		// result is an empty string rather than an error.
		Date date = UTC.parse(creationDate);
		if (date == null) {
			date = UTC.parseNoSeparators(creationDate);
		}

		return ((date == null) ? "" : date.toString());

	}

	public String getType() {
		return ((type == null) ? "" : type);
	}

	public String getComment() {
		return ((comment == null) ? "" : comment);
	}

	@Override
	public String toString() {
		// The digits in noteFmt are minimum widths, not argument positions, so values fill in
		// order; an empty comment prints as four spaces.
		return String.format(noteFmt, getCreationId(), getCreationDateAsStr(), getType(), getComment());
	}

}
