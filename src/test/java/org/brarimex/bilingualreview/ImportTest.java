package org.brarimex.bilingualreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.aspose.words.Comment;
import com.aspose.words.CompositeNode;
import com.aspose.words.Document;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Run;

/** FromReviewMultiTxlf: documents exported by ToReviewMultiTxlf, reviewed, merged back into the TXLF files. */
public class ImportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String K = "org.brarimex.offlinereviewtool.";

	File dir;
	File cfg;
	String trg = "de-DE";
	/** Pairs (from, to) replaced in each TXLF file before the export. */
	String[] edits = {};

	/** Copies the sample TXLF files into a new directory and exports one document per file (host config plus keys). */
	void export(String keys, String... opts) throws Exception {
		dir = tmp.newFolder();
		FileUtils.copyDirectory(TxlfConversionTest.TXLF_DIR, dir);
		for (File f : dir.listFiles()) {
			String xml = read(f.getName()).replace("\"de-DE\"", "\"" + trg + "\"");
			for (int i = 0; i < edits.length; i += 2) {
				xml = xml.replace(edits[i], edits[i + 1]);
			}
			FileUtils.writeStringToFile(f, xml, StandardCharsets.UTF_8);
		}
		cfg = tmp.newFile();
		FileUtils.writeStringToFile(cfg, FileUtils.readFileToString(new File("src/test/resources/host.properties"),
				StandardCharsets.UTF_8) + "\n" + keys + "\n", StandardCharsets.UTF_8);
		List<String> args = new ArrayList<String>(Arrays.asList("-c", cfg.getPath(), "-l", "en-US", "-p", trg, "-s", "1"));
		args.addAll(Arrays.asList(opts));
		args.add(dir.getPath());
		assertEquals(0, ToReviewMultiTxlf.main2(args.toArray(new String[0])));
	}

	int importDir(String... opts) {
		List<String> args = new ArrayList<String>(Arrays.asList("-c", cfg.getPath(), "-l", "en-US", "-p", trg));
		args.addAll(Arrays.asList(opts));
		args.add(dir.getPath());
		return FromReviewMultiTxlf.main2(args.toArray(new String[0]));
	}

	/**
	 * Reviews sample1's document through the Aspose replacement: in the table row whose ID is id (the whole
	 * document when id is null) replaces text in the runs (pairs from, to), and adds a Word comment by Rita
	 * to the row's target cell unless comment is null.
	 */
	void review(String id, String comment, String... fromTo) throws Exception {
		File f = new File(dir, "sample1.txlf.doc");
		Document doc;
		try (InputStream in = new FileInputStream(f)) {
			doc = new Document(in);
		}
		CompositeNode scope = doc;
		if (id != null) {
			for (Object o : doc.getChildNodes(NodeType.ROW, true)) {
				if (((Row) o).getCells().get(0).getText().replace("\u0007", "").trim().equals(id)) {
					scope = (Row) o;
				}
			}
			assertTrue("no row " + id, scope != doc);
		}
		for (Object o : scope.getChildNodes(NodeType.RUN, true)) {
			Run run = (Run) o;
			for (int i = 0; i < fromTo.length; i += 2) {
				run.setText(run.getText().replace(fromTo[i], fromTo[i + 1]));
			}
		}
		if (comment != null) {
			Comment c = new Comment(doc, "Rita", "RR", new Date(1599999960000L));
			c.setText(comment);
			Paragraph target = (Paragraph) ((Row) scope).getCells().get(2).getChildNodes(NodeType.PARAGRAPH, false).get(0);
			target.insertAfter(c, null);
		}
		doc.save(f.getPath());
	}

	/** Replaces the first match of regex in the RTF of sample1's document as the Aspose replacement saves it. */
	void editRtf(String regex, String to) throws Exception {
		String rtf = read("sample1.txlf.doc");
		assertTrue(regex, Pattern.compile(regex).matcher(rtf).find());
		FileUtils.writeStringToFile(new File(dir, "sample1.txlf.doc"), rtf.replaceFirst(regex, Matcher.quoteReplacement(to)),
				StandardCharsets.UTF_8);
	}

	String read(String name) throws Exception {
		return FileUtils.readFileToString(new File(dir, name), StandardCharsets.UTF_8);
	}

	/** The trans-unit element of that id in sample1 (or the named file). */
	String tu(String id, String... file) throws Exception {
		Matcher m = Pattern.compile("<trans-unit id=\"" + id + "\".*?</trans-unit>", Pattern.DOTALL)
				.matcher(read(file.length > 0 ? file[0] : "sample1.txlf"));
		assertTrue(m.find());
		return m.group();
	}

	@Test
	public void tableImportMergesChangedTargets() throws Exception {
		export("", "-g", "1");
		review("2:F", null, "hier", "genau hier");
		review(null, null, "Maschinentext", "Maschinentext \uD83C\uDF0D"); // a character beyond the basic plane stays
		assertEquals(0, importDir());
		assertTrue(tu("7"), tu("7").contains("Maschinentext \uD83C\uDF0D.</target>"));
		String tu = tu("2");
		assertTrue(tu, tu.contains("gs4tr:edit-status=\"modified\""));
		assertTrue(tu, tu.matches("(?s).*<target state=\"translated\"[^>]* phase-name=\"review1\" gs4tr:timestamp=\"[^\"]+\""
				+ "[^>]* gs4tr:tool=\"GLBR\"[^>]*>Klicken Sie <ph id=\"1\" ctype=\"lb\">&lt;br/&gt;</ph>genau hier für 25 Artikel.</target>.*"));
		assertTrue(tu("1").contains("gs4tr:edit-status=\"leveraged\""));
		assertTrue(read("log-from-review.html").contains("<span class=\"diffInsert\" id=\"null\">genau </span>hier"));
		assertFalse(read("log-from-review.html").contains("dir=\"rtl\""));
		// a right-to-left target gets its diffs wrapped
		trg = "he-IL";
		export("", "-g", "1");
		review("2:F", null, "hier", "כאן");
		assertEquals(0, importDir());
		assertTrue(read("log-from-review.html").contains("<p dir=\"rtl\">"));
		// tags paired by id alone, and a lone space between two tags, are kept
		trg = "de-DE";
		edits = new String[] { " rid=\"1\"", "", "<ept id=\"2\"", "<ept id=\"1\"", "</ept>!", "</ept> <ph id=\"3\"/>!" };
		export("");
		review("1", null, "Welt", "Erde");
		assertEquals(0, importDir());
		assertTrue(tu("1"), tu("1").contains("Erde<ept id=\"1\" rid=\"1\">&lt;/b&gt;</ept> <ph id=\"3\"/>!</target>"));
	}

	@Test
	public void tradosParagraphImportMergesChangedTargets() throws Exception {
		export("", "-g", "4");
		// segment 7 follows the hidden segment 5, which the document leaves out
		review(null, null, "Maschinentext.", "Maschineller Text.");
		// a line typed before the first segment; the configuration of an older document, holding a Windows path
		editRtf(Pattern.quote("\\pard\\plain\\s15 \\par"), "\\pard\\plain\\s15 Checked by Rita.\\par");
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(("<map><entry><string>doctype</string><string>4</string></entry><entry><string>usehiddensegments</string>"
					+ "<string>false</string></entry><entry><string>path</string><string>C:\\jobs\\sample1.txlf</string></entry></map>")
					.getBytes(StandardCharsets.UTF_8));
		}
		editRtf("\\\\doccomm [^}]*", "\\doccomm " + Base64.getEncoder().encodeToString(gz.toByteArray()));
		assertEquals(0, importDir());
		assertTrue(tu("7").contains("<target state=\"translated\""));
		assertTrue(tu("7").contains("Maschineller Text.</target>"));
		assertFalse(read("log-from-review.html").contains("source text is different"));
	}

	@Test
	public void bracketsTypedInANewerVersionsDocumentStayText() throws Exception {
		export(K + "toreview.decodeopenbrace=true");
		review("2", null, "Klicken Sie", "Siehe [1]: Klicken Sie");
		editRtf("staticval " + Pattern.quote(AbstractConverter.VERSION), "staticval 4.0"); // WF-OfrtVer
		assertEquals(0, importDir());
		assertTrue(tu("2"), tu("2").contains(">Siehe [1]: Klicken Sie <ph id=\"1\""));
	}

	@Test
	public void commentsAndNewNotesBecomeReviewNotes() throws Exception {
		export(K + "toreview.segIdType=0");
		review("1", "Größer & fetter?");
		review("2", null, "Add new note here.", "Zahl prüfen.");
		assertEquals(0, importDir());
		String tu = tu("1");
		assertTrue(tu, tu.contains("<note from=\"Rita\" gs4tr:timestamp=\"2020-09-13T12:26:00Z\" gs4tr:type=\"review\">"
				+ "Größer &amp; fetter?"));
		assertEquals(tu, 2, tu.split("<note").length - 1); // the exported note is not added again
		assertTrue(tu("2"), tu("2").contains("gs4tr:type=\"review\">Zahl prüfen.</note>"));
		assertFalse(tu("3").contains("<note"));
	}

	@Test
	public void lockedAndHiddenSegmentsFollowTheirSettings() throws Exception {
		for (boolean allowHidden : new boolean[] { false, true }) {
			export(K + "toreview.usehiddensegments=true\n" + K + "fromreview.allowhiddensegmentupdate=" + allowHidden);
			review("4", null, "Gesperrter", "Offener");
			review("5", null, "Versteckter", "Sichtbarer");
			assertEquals(0, importDir());
			assertTrue(tu("4").contains(">Gesperrter Text.</target>"));
			assertEquals(allowHidden, tu("5").contains(">Sichtbarer Text.</target>"));
			assertTrue(read("log-from-review.html").contains("either locked, hidden or excluded"));
		}
	}

	@Test
	public void changedSourceIsRefusedUnlessAllowed() throws Exception {
		export("");
		review("2", null, "items", "articles", "Artikel", "Sachen");
		assertEquals(0, importDir());
		assertTrue(tu("2").contains("hier für 25 Artikel.</target>"));
		assertTrue(read("log-from-review.html").contains("Segment skipped because source text is different."));
		assertEquals(0, importDir("-a"));
		assertTrue(tu("2").contains("hier für 25 Sachen.</target>"));
	}

	@Test
	public void copyModesSaveAsTheySay() throws Exception {
		for (int mode : new int[] { 0, 1, 3 }) {
			export(K + "fromreview.copyoriginalfile=" + mode);
			review("1", null, "Welt", "Erde");
			assertEquals(0, importDir());
			File merged = new File(dir, "sample1.txlf_merged.txlf");
			assertEquals(mode != 0, merged.exists());
			assertEquals(mode != 1, tu("1").contains("Erde"));
			assertTrue(read("sample1.txlf").contains("gs4tr:out-for-review=\"false\""));
			if (mode != 0) {
				assertTrue(tu("1", merged.getName()).contains("Erde"));
			}
		}
	}

	@Test
	public void corruptIdUnknownFidAndUnknownDocumentAreErrors() throws Exception {
		export("");
		review("2", null, "2", "2:X");
		assertEquals(-1, importDir());
		assertTrue(read("log-from-review.html").contains("Corrupt segment id (2:X)"));

		export("");
		FileUtils.deleteQuietly(new File(dir, "sample2.txlf"));
		assertEquals(-1, importDir());
		assertTrue(read("log-from-review.html").contains("Missing txlf files for FIDs 6f1c2a9e-0000-4000-8000-000000000002"));

		export("");
		FileUtils.writeStringToFile(new File(dir, "letter.rtf"), "{\\rtf1 Dear reviewer\\par}", StandardCharsets.US_ASCII);
		assertEquals(-1, importDir());
		assertTrue(read("log-from-review.html").contains("Unable to recognize this document"));
	}

	String err;

	int mainWithStderr(String... args) {
		PrintStream old = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true));
		try {
			return FromReviewMultiTxlf.main2(args);
		} finally {
			System.setErr(old);
			err = bytes.toString();
		}
	}

	@Test
	public void argumentErrorsPrintTheUsage() throws Exception {
		String d = tmp.getRoot().getPath();
		for (String[] args : new String[][] { { "-h" }, { "-p", "de-DE", d }, { "-l", "en-US", d },
				{ "-l", "en-US", "-p", "de-DE" }, { "-l", "en-US", "-p", "de-DE", d + "/none" } }) {
			assertEquals(-1, mainWithStderr(args));
			assertTrue(err, err.contains("Usage: java ImportTxlfFromBilingualReview -l srcLocale -p trgLocale directory"));
		}
		File props = new File("glbr.properties");
		try {
			assertEquals(0, mainWithStderr("-d"));
			assertTrue(FileUtils.readFileToString(props, StandardCharsets.UTF_8).contains(K + "fromreview.copyoriginalfile"));
		} finally {
			props.delete();
		}
	}

	@Test
	public void mergeStopsAtTheLicenceCheck() throws Exception {
		export("");
		assertEquals(-1, mainWithStderr("-l", "en-US", "-p", "de-DE", dir.getPath()));
		assertTrue(err, err.contains("Cannot initialize aspose."));
		assertTrue(read("sample1.txlf").contains("gs4tr:out-for-review=\"true\""));
	}
}
