package org.brarimex.bilingualreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.brarimex.bilingualreview.rtf.RtfUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.aspose.words.Cell;
import com.aspose.words.Document;
import com.aspose.words.NodeType;
import com.aspose.words.Row;
import com.aspose.words.Run;

/** ToReviewMultiTxlf: TXLF directories exported to review documents through main2, as the host. */
public class ExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final File HOST = new File("src/test/resources/host.properties");
	static final String FID1 = "<FID>6f1c2a9e-0000-4000-8000-000000000001</FID> sample1.txlf";
	static final String FID2 = "<FID>6f1c2a9e-0000-4000-8000-000000000002</FID> sample2.txlf";

	File txlfDir() throws Exception {
		File dir = tmp.newFolder();
		FileUtils.copyDirectory(TxlfConversionTest.TXLF_DIR, dir);
		return dir;
	}

	/** A copy of host.properties with further keys. */
	File config(String... lines) throws Exception {
		File f = tmp.newFile();
		FileUtils.writeStringToFile(f, FileUtils.readFileToString(HOST, StandardCharsets.UTF_8) + "\n"
				+ String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
		return f;
	}

	/** Exports dir as the host, into dir/out unless args hold "-s 1"; returns dir/out. */
	File export(File dir, String... args) throws Exception {
		return export(HOST, dir, args);
	}

	File export(File cfg, File dir, String... args) throws Exception {
		File out = new File(dir, "out");
		List<String> all = new ArrayList<>(Arrays.asList("-c", cfg.getPath(), "-l", "en-US", "-p", "de-DE"));
		if (Collections.indexOfSubList(Arrays.asList(args), Arrays.asList("-s", "1")) < 0) {
			all.addAll(Arrays.asList("-o", out.getPath()));
		}
		all.addAll(Arrays.asList(args));
		all.add(dir.getPath());
		assertEquals(0, ToReviewMultiTxlf.main2(all.toArray(new String[0])));
		return out;
	}

	static Document load(File f) throws Exception {
		try (FileInputStream in = new FileInputStream(f)) {
			return new Document(in);
		}
	}

	/** Cell texts of the rows whose first cell matches firstCell. */
	static List<List<String>> rows(Document doc, String firstCell) {
		List<List<String>> rows = new ArrayList<>();
		for (Object r : doc.getChildNodes(NodeType.ROW, true)) {
			List<String> cells = new ArrayList<>();
			for (Object c : ((Row) r).getChildNodes(NodeType.CELL, true)) {
				cells.add(((Cell) c).getText().replace("\u0007", "").trim());
			}
			if (cells.get(0).matches(firstCell)) {
				rows.add(cells);
			}
		}
		return rows;
	}

	/** Cell texts of the segment rows (first cell is an ID). */
	static List<List<String>> segRows(Document doc) {
		return rows(doc, "\\d+(:\\w)?");
	}

	static List<String> ids(Document doc) {
		List<String> ids = new ArrayList<>();
		for (List<String> row : segRows(doc)) {
			ids.add(row.get(0));
		}
		return ids;
	}

	static String read(File f) throws Exception {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	/** Runs main2 without a host configuration, returning its exit code and what it printed to stderr. */
	static String[] runCapturingErr(String... args) {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			return new String[] { String.valueOf(ToReviewMultiTxlf.main2(args)), buf.toString() };
		} finally {
			System.setErr(err);
		}
	}

	@Test
	public void tableExportWritesOneRowPerShownSegmentAndMarksTheTxlf() throws Exception {
		File dir = txlfDir();
		Document doc = load(new File(export(dir), "ToReviewBundle.txlf.doc"));

		// hidden 5 and excluded 6 are left out; sequential ids restart in the second file
		assertEquals(Arrays.asList("1", "2", "3", "4", "7", "1", "2"), ids(doc));
		List<List<String>> rows = segRows(doc);
		assertEquals(Arrays.asList("1", "Hello [g1]world[/g1]!", "Hallo [g1]Welt[/g1]!", "100%"), rows.get(0).subList(0, 4));
		assertTrue(rows.get(0).get(4), rows.get(0).get(4).matches("<old>alice - .* - REVIEW - Check the greeting\\.</old> <new>.*</new>"));
		assertEquals(Arrays.asList("Click [1]here & now for 25 items.", "Klicken Sie [1]hier für 25 Artikel.", "75%*"),
				rows.get(1).subList(1, 4));
		assertEquals(Arrays.asList("Untranslated sentence.", "", ""), rows.get(2).subList(1, 4));
		assertEquals(Arrays.asList("Locked text.", "Gesperrter Text.", "100+%", "<old></old>"), rows.get(3).subList(1, 5));
		assertEquals(Arrays.asList("[3]Machine text.", "[3]Maschinentext.", "MT"), rows.get(4).subList(1, 4));

		List<String> fids = new ArrayList<>();
		for (Run run : RtfUtil.runsByStyleName(doc, "tw4winExternal")) {
			if (run.getText().startsWith("<FID>")) {
				fids.add(run.getText());
			}
		}
		assertEquals(Arrays.asList(FID1, FID2), fids);
		assertEquals("1", doc.getCustomDocumentProperties().get("WF-OfrtSegIdType").getValue().toString());

		assertTrue(read(new File(dir, "sample1.txlf")).contains("gs4tr:out-for-review=\"true\""));
		assertTrue(read(new File(dir, "sample2.txlf")).contains("gs4tr:out-for-review=\"true\""));
		String log = read(new File(dir, "log-to-review.html"));
		assertTrue(log.contains("7 tus written."));
		assertEquals(log.split("<font", -1).length, log.split("</font>", -1).length);
	}

	@Test
	public void tradosParagraphsHoldHiddenSourceScoreAndTarget() throws Exception {
		Document doc = load(new File(export(txlfDir(), "-g", "4"), "ToReviewBundle.txlf.doc"));
		String text = doc.getText();
		assertTrue(segRows(doc).isEmpty());
		assertTrue(text, text.contains(FID1) && text.contains(FID2));
		assertTrue(text, text.contains("{0>Hello [g1]world[/g1]!<}100{>Hallo [g1]Welt[/g1]!<0}"
				+ "{0>Click [1]here & now for 25 items.<}75{>Klicken Sie [1]hier für 25 Artikel.<0}"
				+ "{0>Untranslated sentence.<}0{><0}"));
		// positional format: the excluded segment stays, the hidden one does not
		assertTrue(text, text.contains("{0>Locked text.<}100{>Gesperrter Text.<0}{0>Excluded text.<}0{>Ausgeschlossen.<0}"));
	}

	@Test
	public void exportOnlyPlainTextDropsOrRawsTheTags() throws Exception {
		String noTags = load(new File(export(txlfDir(), "-g", "7"), "ToReviewBundle.txlf.doc")).getText();
		assertTrue(noTags, noTags.contains("{0>Hello world!<}100{>Hallo Welt!<0}{0>Click here & now for 25 items.<}75"));
		String rawTags = load(new File(export(txlfDir(), "-g", "6"), "ToReviewBundle.txlf.doc")).getText();
		assertTrue(rawTags, rawTags.contains("{0>Hello [<b>]world[</b>]!<}100{>Hallo [<b>]Welt[</b>]!<0}"));
	}

	@Test
	public void reviewTypesLabelFilterAndLayoutTheTableRows() throws Exception {
		assertEquals(Arrays.asList("1:E", "2:F", "3:N", "4:E", "7:N", "1:F", "2:E"),
				ids(load(new File(export(txlfDir(), "-g", "1"), "ToReviewBundle.txlf.doc"))));
		assertEquals(Arrays.asList("1:E", "2:R", "3:R", "4:E", "7:R", "1:R", "2:E"),
				ids(load(new File(export(txlfDir(), "-g", "2"), "ToReviewBundle.txlf.doc"))));
		assertEquals(Arrays.asList("2:F", "3:N", "7:N", "1:F"),
				ids(load(new File(export(txlfDir(), "-g", "3"), "ToReviewBundle.txlf.doc"))));
		List<List<String>> rows = segRows(load(new File(export(txlfDir(), "-g", "8"), "ToReviewBundle.txlf.doc")));
		assertEquals(Arrays.asList("Hello world!", "Hallo Welt!"), rows.get(0).subList(1, 3));
		Document trados = load(new File(export(txlfDir(), "-g", "9"), "ToReviewBundle.txlf.doc"));
		assertTrue(trados.getText().contains("Source (en-US) / Target (de-DE)"));
		assertEquals(Arrays.asList("Hallo [g1]Welt[/g1]!", "100%"), segRows(trados).get(0).subList(2, 4));
	}

	@Test
	public void optionsChooseFilesFormatAndTableLayout() throws Exception {
		// -s 1 without -o: one document beside each input
		File dir = txlfDir();
		export(dir, "-s", "1");
		String one = load(new File(dir, "sample1.txlf.doc")).getText();
		assertTrue(one.contains(FID1) && !one.contains(FID2));
		assertTrue(new File(dir, "sample2.txlf.doc").isFile());

		// -b, -f docx
		assertEquals(Arrays.asList("Part.txlf.docx"), Arrays.asList(export(txlfDir(), "-b", "Part", "-f", "docx").list()));
		// a bundle name at the file-name limit: the docx cannot be saved, the RTF stays as the output
		File dir2 = txlfDir(), out = new File(dir2, "out");
		String longName = StringUtils.repeat('B', 255 - ".txlf.rtf".length());
		assertEquals(-1, ToReviewMultiTxlf.main2(new String[] { "-c", HOST.getPath(), "-l", "en-US", "-p", "de-DE", "-o",
				out.getPath(), "-b", longName, "-f", "docx", dir2.getPath() }));
		assertEquals(Arrays.asList(longName + ".txlf.rtf"), Arrays.asList(out.list()));
		// useasposewords=false keeps the RTF
		File rtfOut = export(config("org.brarimex.offlinereviewtool.toreview.useasposewords=false"), txlfDir());
		assertEquals(Arrays.asList("ToReviewBundle.txlf.rtf"), Arrays.asList(rtfOut.list()));

		// -e one table per file, -j one header row, -n no notes column: notes become a comment
		Document doc = load(new File(export(txlfDir(), "-e", "-j", "-n"), "ToReviewBundle.txlf.doc"));
		assertEquals(1, rows(doc, "ID").size());
		assertEquals(4, segRows(doc).get(1).size());
		int tablesWithSegments = 0;
		for (Object t : doc.getChildNodes(NodeType.TABLE, true)) {
			tablesWithSegments += ((com.aspose.words.Table) t).getText().contains("%") ? 1 : 0;
		}
		assertEquals(2, tablesWithSegments);
		// only segment 1 has notes, so only it carries a comment
		assertEquals(1, doc.getChildNodes(NodeType.COMMENT, true).getCount());
		assertTrue(segRows(doc).get(0).get(2).contains("Check the greeting."));
	}

	@Test
	public void fourFilesInBundlesOfTwoGiveTwoNumberedDocuments() throws Exception {
		File dir = tmp.newFolder();
		String xml = read(new File(TxlfConversionTest.TXLF_DIR, "sample2.txlf"));
		for (int i = 1; i <= 4; i++) {
			FileUtils.writeStringToFile(new File(dir, "f" + i + ".txlf"), xml.replace("000000000002", "00000000010" + i),
					StandardCharsets.UTF_8);
		}
		File out = export(dir, "-s", "2");
		List<String> names = Arrays.asList(out.list());
		names.sort(null);
		assertEquals(Arrays.asList("ToReviewBundle-1of2.txlf.doc", "ToReviewBundle-2of2.txlf.doc"), names);
		String second = load(new File(out, names.get(1))).getText();
		assertTrue(second, second.contains("</FID> f3.txlf") && second.contains("</FID> f4.txlf") && !second.contains("</FID> f2.txlf"));
	}

	@Test
	public void userInstructionsAreInsertedAtTheInstructionsBookmark() throws Exception {
		File instr = tmp.newFile("instr.rtf");
		FileUtils.writeStringToFile(instr, "{\\rtf1\\ansi\\pard Our own instructions.\\par}", StandardCharsets.US_ASCII);
		File cfg = config("org.brarimex.offlinereviewtool.toreview.userInstructions=" + instr.getPath().replace('\\', '/'));
		String text = load(new File(export(cfg, txlfDir()), "ToReviewBundle.txlf.doc")).getText();
		int at = text.indexOf("Our own instructions.");
		assertTrue(text, at > 0 && at < text.indexOf("Colors:"));
		assertFalse(text.contains("INSTRUCTIONS:"));
	}

	@Test
	public void defaultConfigurationIsWrittenAndReadBack() throws Exception {
		File written = new File("glbr.properties");
		try {
			assertEquals(0, ToReviewMultiTxlf.main2(new String[] { "-d" }));
			String props = read(written);
			assertTrue(props.contains("org.brarimex.offlinereviewtool.reviewStyle=0"));
			File cfg = tmp.newFile();
			FileUtils.writeStringToFile(cfg, props.replace("host.willinitaspose=false", "host.willinitaspose=true"),
					StandardCharsets.UTF_8);
			Document doc = load(new File(export(cfg, txlfDir()), "ToReviewBundle.txlf.doc"));
			assertEquals(Arrays.asList("1", "2", "3", "4", "7", "1", "2"), ids(doc));
		} finally {
			FileUtils.deleteQuietly(written);
		}
	}

	@Test
	public void argumentErrorsPrintTheUsageAndFail() throws Exception {
		String dir = txlfDir().getPath();
		String out = new File(tmp.getRoot(), "out").getPath();
		String empty = tmp.newFolder().getPath();
		String c = HOST.getPath();
		String[][] cases = { { "-h" }, { "-c", c, "-p", "de-DE", "-o", out, dir }, { "-c", c, "-l", "en-US", "-o", out, dir },
				{ "-c", c, "-l", "en-US", "-p", "de-DE", dir }, { "-c", c, "-l", "english", "-p", "de-DE", "-o", out, dir },
				{ "-c", c, "-l", "en-US", "-p", "de-DE", "-o", out, empty } };
		for (String[] args : cases) {
			String[] res = runCapturingErr(args);
			assertEquals(String.join(" ", args), "-1", res[0]);
			assertTrue(res[1], res[1].contains("Usage: java ExportTxlfToBilingualReview"));
		}
	}

	@Test
	public void conversionStopsAtTheLicenceCheckEachTime() throws Exception {
		File dir = txlfDir();
		File out = new File(dir, "out");
		for (int i = 0; i < 2; i++) {
			String[] res = runCapturingErr("-l", "en-US", "-p", "de-DE", "-o", out.getPath(), dir.getPath());
			assertEquals("-1", res[0]);
			assertTrue(res[1], res[1].contains("Cannot initialize aspose."));
		}
		assertEquals(0, out.list().length);
		assertEquals(read(new File(TxlfConversionTest.TXLF_DIR, "sample1.txlf")), read(new File(dir, "sample1.txlf")));
	}
}
