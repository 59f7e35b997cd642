/*
 * Holds one imported reviewer comment as author, timestamp and text, all set once in the
 * constructor; each getter returns the stored field itself, so the same Date object is handed out.
 */
package org.brarimex.bilingualreview.rtf;

import java.util.Date;

/**
 * One reviewer comment collected from an offline document on import.
 */
public class OfflineComment {

	private final String author;
	private final Date timestamp;
	private final String text;

	public OfflineComment(String author, Date timestamp, String text) {
		this.author = author;
		this.timestamp = timestamp;
		this.text = text;
	}

	public String getAuthor() {
		return author;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getText() {
		return text;
	}
}
