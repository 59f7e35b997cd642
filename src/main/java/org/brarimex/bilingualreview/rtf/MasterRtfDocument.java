/*
 * Writes an RTF master document that links a list of review files as subdocuments. The constructor
 * fills in locale defaults and the custom property table. startDocument then opens masterFile and
 * writes, in order: the RTF header, the info section, the property groups, a file table, style and
 * page defaults, fixed instruction text and one subdocument section per file name. The file table
 * and the subdocument sections walk fileNames in the same order with counters from 0, so section N
 * points at file table entry N. Failures other than a user abort are reported through config and
 * become a true return value.
 */
package org.brarimex.bilingualreview.rtf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.brarimex.bilingualreview.AbstractConverter;
import org.brarimex.bilingualreview.OfrtUtils;
import org.brarimex.bilingualreview.StdRevAppConfig;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.UserAbortException;

public class MasterRtfDocument extends OfflineDocumentTableView {
   /**
    * Output path of the master RTF; the full path is also shown to the user when writing fails.
    */
   File           masterFile;
   /**
    * Paths of the subdocuments; only the last path element of each goes into the file table, and
    * list order fixes each file's id.
    */
   List<String>   fileNames;


   public MasterRtfDocument(File masterFile,
                            List<String> fileNames,
                            String sourceLocale,
                            String targetLocale,
                            String headerLocale,
                            String AppName, String CompanyName,
                            StdRevAppConfig config)
   {
      this.masterFile    = masterFile;
      this.fileNames     = fileNames;

      // A blank or null locale falls back to EN-US, so later code sees a non-blank locale string.
      this.sourceLocale  = StringUtils.isBlank(sourceLocale) ? "EN-US" : sourceLocale;
      this.targetLocale  = StringUtils.isBlank(targetLocale) ? "EN-US" : targetLocale;
      this.headerLocale  = StringUtils.isBlank(headerLocale) ? "EN-US" : headerLocale;
      this.appName       = AppName;
      this.companyName   = CompanyName;
      // Built before config is assigned; it needs only the version constant.
      this.docPropData   = makeCustomDocPropDataForMasterFile();
      this.config        = config;
      // Called last, after the locale, name, property and config fields are set.
      setTxmlRtfDefaults();
   }
   /**
    * Returns a fresh table on each call, holding a single entry: the converter version under
    * WF-OfrtVer.
    */
   public Hashtable<String, String> makeCustomDocPropDataForMasterFile()
   {
      Hashtable<String, String> props = new Hashtable<String, String>();
      props.put("WF-OfrtVer", AbstractConverter.VERSION);
      return props;
   }

   @Override
   public boolean startDocument() throws IOException
   {
      // Set when an exception is caught; the method returns true on error and false when every
      // write succeeded.
      boolean hasError = false;
      try {
         // This writer cannot encode characters outside US-ASCII; file names below go through the
         // RTF codec before they are written.
         rtfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(masterFile), "US-ASCII"));
         // Opens the outer RTF group; this method does not write the matching closing brace.
         rtfWriter.write("{");
         rtfWriter.write("\\rtf1\\ansi\\ansicpg1252\\uc0\\deff0\\stshfdbch0\\stshfloch0\\stshfhich0\\stshfbi0");
         // Both the default language and the East Asian language control words take the target
         // locale id.
         rtfWriter.write("\\lang"+this.targetLcid + "\\langfe" + this.targetLcid);
         rtfWriter.write("\n");
         writeRtfHeader();

         writeRtfInfoSection();
         writeMasterDocProps(masterFile.getAbsolutePath());
         writeFileTable();

         rtfWriter.write(this.defaultStyleStr);
         rtfWriter.write(documentDefaults);
         rtfWriter.write("\n");
         // Page size in twips: 15840 by 12240 is 11 by 8.5 inches, a landscape letter page, with
         // 1440 (1 inch) left and right margins and 1800 (1.25 inch) top and bottom margins.
         rtfWriter.write("\\paperw15840\\paperh12240\\margl1440\\margr1440\\margt1800\\margb1800\\gutter0\\ltrsect");
         rtfWriter.write("\n");
         rtfWriter.write(revisionDefaults);
         rtfWriter.write("\n");

         // The instruction text comes before the subdocument sections, so it is the first body
         // content of the master.
         writeHardcodedMasterDocInstructions();
         writeSubDocuments();

              }
      catch (UserAbortException ex) {
         hasError =true;
         throw new UserAbortException();
      }
      catch (Exception ex) {
         hasError =true;
         config.speak("Could not create master document: \n"+ this.masterFile.getAbsolutePath() +": \n" + ex.getMessage());
         config.log(Level.FATAL, "Could not create master document: \n"  +
             OfrtUtils.shortPath(masterFile.getAbsolutePath(), config.getMaxPath()), ex);
      }
      // the writer is left open here
      return hasError;
   }
   /**
    * Writes one file table entry per file name with ids fid0, fid1, ... in list order. For
    * example, the paths a/x.rtf and b/y.rtf give ids 0 and 1 with the encoded names x.rtf and
    * y.rtf. An empty list gives an empty table.
    */
   private void writeFileTable() throws IOException
   {
      RtfCodecTEMPORARY codec = new RtfCodecTEMPORARY(true, Locale.makeLocale(targetLocale));
      File f;
      int cnt = 0;
      rtfWriter.write("{\\*\\filetbl ");
      for (String filename : fileNames) {
         f = new File(filename);
         rtfWriter.write("{\\file \\fid" + cnt + "\\frelative0 \\fvalidntfs " + codec.encode(f.getName()) + "}\n");
         ++cnt;
      }
      rtfWriter.write("}");
   }
   /**
    * Writes one section per file name holding a subdocumentN reference, with N counted exactly as
    * in writeFileTable; only the list size and order matter here.
    */
   private void writeSubDocuments() throws IOException
   {
      int cnt = 0;
      for (String filename : fileNames) {
         rtfWriter.write("{\\par\\sect \\subdocument" + cnt + "\\sectd\\par}\n");
                 ++cnt;
      }
   }
   /**
    * Writes a property group that marks the file as a master document, then the inherited custom
    * property output.
    */
   private void writeMasterDocProps(String fullPath) throws IOException
   {
      Hashtable<String, String> props = new Hashtable<String, String>();
      props.put("WF-OfrtIsMasterDoc", "yes");
      rtfWriter.write(rtfUtil.makeCustomDocProps(props));
      writeRtfCustomDocProps();

   }
   /**
    * Builds all instruction paragraphs in one buffer and writes it with a single call. Each
    * paragraph sits in its own brace group so the bold and underline toggles inside it stay local;
    * \par ends lines and \tab indents the numbered steps.
    */
   private void writeHardcodedMasterDocInstructions() throws IOException 
   {
      StringBuffer result = new StringBuffer();
      result.append("{\\par\\b\\ul INSTRUCTIONS\\ul0\\b0}\\par\\par");
      result.append("\n");

      result.append("{This document is a master document. A master document includes links");
      result.append(" to all files that need to be reviewed.}\\par ");

      result.append("\n");
      result.append("{Changes made to the master document are stored in the corresponding sub-documents");
      result.append(" whenever you \\b SAVE the master\\b0.}\\par ");

      result.append("\n");
      result.append("{Changes are \\b NOT \\b0 stored in the master document, therefore, you");
      result.append(" must \\b return ALL files.\\b0}\\par\\par ");

      result.append("\n");
      result.append("{To use this master file,");
      result.append("\\b \"Expand Subdocuments\" must be turned on \\b0");
      result.append(" as follows:}\\par\\par ");

      result.append("\n");
      result.append("{Word 2007, 2010:}\\par ");

      result.append("\n");
      result.append("{\\tab\\b 1. \\b0 Click View.}\\par ");

      result.append("\n");
      result.append("{\\tab\\b 2. \\b0 On the View ribbon, click Outline.}\\par ");

      result.append("\n");
      result.append("{\\tab\\b 3. \\b0 On the Outline Ribbon, click Show Document. This will expose the Expand Subdocuments button.}\\par ");

      result.append("\n");
      result.append("{\\tab\\b 4. \\b0 Click Expand Subdocuments.}\\par ");

      result.append("\n");
      result.append("{\\tab\\b 5) \\b0 Now you can switch to Draft view or another view.}\\par\\par ");

      result.append("\n");
      result.append("{Word 2002, 2003:}\\par ");

      result.append("\n");
      result.append("{\\tab\\b 1) \\b0 Click View, then Outline.}\\par ");

      result.append("\n");
      result.append("{\\tab\\b 2) \\b0 Click Expand Subdocuments on the outline toolbar.}\\par ");

      result.append("\n");
      result.append("{\\tab\\b 3) \\b0 Now you can switch to Draft view or another view.}\\par\\par");

      result.append("\n");
      result.append("{\\b Note: \\b0 The above settings are not remembered by ms-word.");
      result.append(" They must be repeated whenever the master file is closed and re-opened.}\\par\\par ");

      result.append("\n");
      result.append("{After completing the steps above, scroll down to begin reviewing each file.}\\par\\par ");

      result.append("\n");

      rtfWriter.write( result.toString());
      return;
   }
}
