/*
 * Chooses the document writer class from the review format in the application config and builds it
 * with the shared locale, name and property arguments. Every branch first builds an import
 * configuration from the same doc type and the config's hidden-segment flag, so each writer
 * receives the format it was made for. A format with no branch raises a RuntimeException.
 */
package org.brarimex.bilingualreview.rtf;

import java.util.Hashtable;

import org.brarimex.bilingualreview.StdRevAppConfig;

public class OfflineDocumentFactory
{
	public OfflineDocument getDocumentWriter(String inputFileName,
			String sourceLocale, String targetLocale, String headerLocale,
			String AppName, String CompanyName,
			Hashtable<String, String> docPropData, StdRevAppConfig appConfig)
	{

		StdRevAppConfig.DocType docType = appConfig.getReviewFormat();
		OfflineDocumentImportConfiguration importConfig;

		switch (docType)
		{

		case TABLE_N_F_E:
		case TABLE_R_E:
		case TABLE_EXCLUDE_EXACT:
		case EXPORT_ONLY_TABLE_NOTAGS:
		case TABLE_DEFAULT:
			// Five table formats, including the export-only one without tags, share one writer
			// class; the doc type inside this configuration is what tells them apart here.
			importConfig = new OfflineDocumentImportConfiguration(docType, appConfig.isToReviewUseHiddenSegments());
			
			return new OfflineDocumentTableView(inputFileName, sourceLocale,
					targetLocale, headerLocale, AppName, CompanyName,
					importConfig, docPropData, appConfig);

		case EXPORT_ONLY_TRADOS_NORMALTAGS:
		case EXPORT_ONLY_TRADOS_RAWTAGS:
		case EXPORT_ONLY_TRADOS_NOTAGS:
			importConfig = new OfflineDocumentImportConfiguration(docType, appConfig.isToReviewUseHiddenSegments());
			return new ExportOnlyTradosBilingualPlainText(inputFileName,
					sourceLocale, targetLocale, headerLocale, AppName,
					CompanyName, importConfig, docPropData, appConfig);

		case TRADOS_PARAGRAPHS:
			importConfig = new OfflineDocumentImportConfiguration(docType, appConfig.isToReviewUseHiddenSegments());
			return new TradosParagraphView(inputFileName, sourceLocale,
					targetLocale, headerLocale, AppName, CompanyName,
					importConfig, docPropData, appConfig);

		// Gets a writer here even though the UI style list in OfflineDocument has no entry for
		// this type.
		case TABLE_TRADOS_SEGMENTS:
			importConfig = new OfflineDocumentImportConfiguration(docType, appConfig.isToReviewUseHiddenSegments());
			return new TradosTableView(inputFileName, sourceLocale,
					targetLocale, headerLocale, AppName, CompanyName,
					importConfig, docPropData, appConfig);

		default:
			throw new RuntimeException("Unknown review style " + docType);
		}

	}

}
