package org.brarimex.bilingualreview.rtf.recognizers;

import com.aspose.words.Document;

/**
 * Decides whether a document matches a particular offline document layout.
 */
public interface InterfaceDocumentRecognizer {

	boolean isMatch(Document doc);
}
