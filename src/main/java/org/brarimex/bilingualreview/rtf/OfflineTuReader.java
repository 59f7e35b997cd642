/*
 * Reads a reviewed bilingual document back with Aspose.Words and collects its segments.
 * processInput loads the file and picks a visitor by trying the known layouts. It accepts tracked
 * revisions if configured, rejects a document that still has revisions, and then walks the
 * document with the visitor. The shared FromReviewMultiInfo receives the results: unknown files,
 * duplicate file ids, and the fid map and configuration passed to the visitors. getSegIdType reads
 * from the visitor, so it is valid only after processInput has chosen one.
 */
package org.brarimex.bilingualreview.rtf;

import com.aspose.words.Document;
import com.aspose.words.DocumentVisitor;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.FromReviewMultiInfo;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.bilingualreview.rtf.recognizers.TableViewRecognizer;
import org.brarimex.bilingualreview.rtf.recognizers.TradosParagraphViewRecognizer;
import org.brarimex.bilingualreview.rtf.visitors.InterfaceDocumentVisitor;
import org.brarimex.bilingualreview.rtf.visitors.TableViewDocumentVisitor;
import org.brarimex.bilingualreview.rtf.visitors.TradosParagraphViewVisitor2;

public class OfflineTuReader {

	// Constants
	static Log log = LogFactory.getLog(OfflineTuReader.class);
	// Member Variables
	private Document offlineDocument;
	private String fromReviewFilename = null;
	private FromReviewMultiInfo fromReviewInfo = null;
	private InterfaceDocumentVisitor visitor;
	
	// Constructor
	public OfflineTuReader(String fromReviewFilename, FromReviewMultiInfo fromReviewInfo) {
    	this.fromReviewInfo = fromReviewInfo;
    	this.fromReviewFilename = fromReviewFilename;  	
    }

	/**
	 * Returns true on any error. Every failure path logs the error and returns true instead of
	 * throwing.
	 */
	public boolean processInput() {
		StdRevAppConfig appConfig = fromReviewInfo.getAppConfig();
		log.debug("Reading offlineTus from: "+fromReviewFilename);
		try (FileInputStream fis = new FileInputStream(new File(fromReviewFilename))){
			offlineDocument = new Document(fis);
			boolean hasError;
			// Detection runs before revisions are accepted, so the layout is recognized on the
			// document as loaded.
			visitor = detectDocumentInput();
			if (visitor == null) {
				String message = "Unable to recognize this document "+fromReviewFilename;
				appConfig.log(Level.ERROR, message, null);
				fromReviewInfo.addUnknownFile(new File(fromReviewFilename));
				log.error(message);
				return true;
			}
			// Revisions are accepted only when configured. If accepting them fails, the file is
			// recorded as unknown.
			if (appConfig.isFromReviewAcceptAllRevisions()) {
				try {
					offlineDocument.acceptAllRevisions();
				} catch (Exception ex) {
					String message = "Unable to accept revisons.";
					appConfig.log(Level.ERROR, message, ex);
					fromReviewInfo.addUnknownFile(new File(fromReviewFilename));
					log.error(message);
					return true;
				}
			}
			// Unaccepted revisions make this an error, but unlike the other failure paths, the
			// file is not added to the unknown list.
			if (offlineDocument.hasRevisions()) {
				String message = "Document has unaccepted revisons.";
				appConfig.log(Level.ERROR, message, null);
				log.error(message);
				return true;
			}
			// process the file
			try {
				// The visitor is cast to the Aspose DocumentVisitor so the document can traverse
				// itself with it.
				offlineDocument.accept((DocumentVisitor) visitor);
				fromReviewInfo.addDuplicateFileIds(visitor.getDuplicateFIDs());
				hasError = visitor.hasError();
			} catch (Exception ex) {
				String message = "Unable to collect segments from "+fromReviewFilename;
				appConfig.log(Level.ERROR, message, ex);
				fromReviewInfo.addUnknownFile(new File(fromReviewFilename));
				log.error(message, ex);
				return true;
			}
			return hasError;
		} catch (Exception ex) {
			String message = "Unable to open "+fromReviewFilename;
			appConfig.log(Level.ERROR, message, ex);
			fromReviewInfo.addUnknownFile(new File(fromReviewFilename));
			log.error(message);
			return true;
		}
	}

	/**
	 * Tries the paragraph-view recognizer before the table recognizer, so a document matching both
	 * is read as a paragraph view. Returns null when neither matches.
	 */
	private InterfaceDocumentVisitor detectDocumentInput() {
		log.info("Searching for document type...");
		//Each visitor+recognizer pair will be tried
		TradosParagraphViewRecognizer tradosParagraphViewRecognizer = new TradosParagraphViewRecognizer();
		if (tradosParagraphViewRecognizer.isMatch(offlineDocument)) {
			log.info("DocType is "+tradosParagraphViewRecognizer.getVisitorConfiguration().getImportConfig().getDocType());
			return new TradosParagraphViewVisitor2(tradosParagraphViewRecognizer.getVisitorConfiguration(), fromReviewInfo.getAppConfig(), fromReviewInfo.getOfflineFidMap(), offlineDocument.getOriginalFileName());
		}
		
		TableViewRecognizer tableViewRecognizer = new TableViewRecognizer(fromReviewInfo);
		if (tableViewRecognizer.isMatch(offlineDocument)) {
			log.info("DocType is TABLE_DEFAULT.");
			return new TableViewDocumentVisitor(tableViewRecognizer.getVisitorConfiguration(), fromReviewInfo.getAppConfig(), fromReviewInfo.getOfflineFidMap(),offlineDocument.getOriginalFileName());
		}
		
		log.info("DocType not found...");
		return null;
	}

	/**
	 * Throws NullPointerException if processInput has not set a visitor, for example when the
	 * document was not recognized.
	 */
	public String getSegIdType() {

		return visitor.getSegIdType();
	}
}
