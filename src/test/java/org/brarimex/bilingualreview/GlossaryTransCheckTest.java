/*
 * Runs the export and import entry points end to end, each test building its configuration by
 * appending key=value lines to a copy of the host properties. Export copies the TXLF samples into
 * a fresh temporary directory and writes one review document per input beside them, so a later
 * import finds the documents and the TXLF files in one place. Tests search the exported .doc text
 * for RTF control words, or load it as a document to read comments or stand in for a reviewer's
 * edit. Import results are checked in the rewritten TXLF and in the HTML import log.
 */
package org.brarimex.bilingualreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.aspose.words.Comment;
import com.aspose.words.CompositeNode;
import com.aspose.words.Document;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.Run;

/** Glossary term highlighting on export and TransCheck on import, run as the host program. */
public class GlossaryTransCheckTest {

	private static final String KEY = "org.brarimex.offlinereviewtool.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The host configuration plus the given key=value lines. */
	private String config(String... lines) throws Exception {
		File cfg = tmp.newFile();
		FileUtils.copyFile(new File("src/test/resources/host.properties"), cfg);
		// The true argument appends, so the given lines follow the host settings instead of
		// replacing them.
		FileUtils.writeLines(cfg, Arrays.asList(lines), true);
		return cfg.getPath();
	}

	/** Highlighting with one glossary: a copy of the test resource, or path when the resource is null. */
	private String[] glossary(String resource, String path, String targetLocale, String... more) throws Exception {
		// Copying the resource into a fresh folder lets a test check what export creates next to
		// the glossary without touching src/test/resources; path is then overwritten with the
		// copy's location.
		if (resource != null) {
			path = new File(tmp.newFolder(), resource).getPath();
			FileUtils.copyFile(new File("src/test/resources", resource), new File(path));
		}
		// The path entry is always element 4, which the first test reads back to find the glossary
		// file, so extra keys go after it through more; backslashes become slashes because a
		// properties file treats a backslash as an escape.
		List<String> cfg = new ArrayList<String>(Arrays.asList(KEY + "toreview.glossary.highlight=true",
				KEY + "glossary.names=G", KEY + "glossary.G.sourcelocale=en-US",
				KEY + "glossary.G.targetlocale=" + targetLocale, KEY + "glossary.G.path=" + path.replace('\\', '/')));
		cfg.addAll(Arrays.asList(more));
		return cfg.toArray(new String[0]);
	}

	/** Exports a copy of the TXLF samples into their own directory, which is returned. */
	private File export(int expectedExit, String... cfg) throws Exception {
		File dir = tmp.newFolder();
		FileUtils.copyDirectory(new File("src/test/resources/txlf"), dir);
		// Output and input share one directory, and with -s 1 the documents are named per input
		// (sample1.txlf.doc, sample2.txlf.doc) beside the TXLF files; the directory is returned
		// even when the exit code is -1, so a test can still read the log.
		assertEquals(expectedExit, ToReviewMultiTxlf.main2(new String[] { "-c", config(cfg), "-l", "en-US", "-p",
				"de-DE", "-o", dir.getPath(), "-s", "1", dir.getPath() }));
		return dir;
	}

	private int importDir(File dir, String... cfg) throws Exception {
		// Returns the exit code instead of asserting it, so tests can expect either 0 or -1.
		return FromReviewMultiTxlf.main2(new String[] { "-c", config(cfg), "-l", "en-US", "-p", "de-DE", dir.getPath() });
	}

	private static String read(File dir, String name) throws Exception {
		return FileUtils.readFileToString(new File(dir, name), StandardCharsets.UTF_8);
	}

	private static Document load(File file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			return new Document(in);
		}
	}

	/** The colour index that highlights the whole run text, or null. */
	private static String colour(String rtf, String text) {
		// Only a group whose text is exactly the term matches, for example "\chbrdr\chcbpat28
		// item}" gives "28"; the first match in the document wins, and null means the term was not
		// outlined alone.
		Matcher m = Pattern.compile("\\\\chbrdr[^ ]*\\\\chcbpat(\\d+) " + Pattern.quote(text) + "\\}").matcher(rtf);
		return m.find() ? m.group(1) : null;
	}

	/** The reviewer's edit: in the table cell that contains marker, each run's text has from[i] replaced by to[i]. */
	private static void review(File docFile, String marker, String... fromTo) throws Exception {
		Document doc = load(docFile);
		for (Node cell : doc.getChildNodes(NodeType.CELL, true).toArray()) {
			if (((CompositeNode) cell).getText().contains(marker)) {
				for (Node run : ((CompositeNode) cell).getChildNodes(NodeType.RUN, true).toArray()) {
					// Pairs are applied in order, each on the result of the one before, and only
					// within a single run, so a string split across two runs is left unchanged.
					for (int i = 0; i < fromTo.length; i += 2) {
						((Run) run).setText(((Run) run).getText().replace(fromTo[i], fromTo[i + 1]));
					}
				}
			}
		}
		// Saves over the exported document under its own name, so the next import reads the edited
		// version.
		doc.save(docFile.getPath());
	}

	@Test
	public void exportOutlinesGlossaryTermsInTheLegendColoursAndDropsTheIndexes() throws Exception {
		String[] cfg = glossary("Terminology_en-de.txt", null, "de-DE");
		File dir = export(0, cfg);
		String doc1 = read(dir, "sample1.txlf.doc");
		String doc2 = read(dir, "sample2.txlf.doc");
		// Each term is looked up in the document whose segments contain it; a source term and its
		// target equivalent are expected to share one index.
		assertEquals("28", colour(doc2, "glossary term")); // exact
		assertEquals("28", colour(doc2, "Glossar-Begriff"));
		assertEquals("29", colour(doc1, "item")); // fuzzy: "item" starts the word "items"
		assertEquals("29", colour(doc1, "Artikel"));
		assertEquals("37", colour(doc1, "sentence")); // exact, "Satz" missing in the (empty) target
		assertEquals("38", colour(doc1, "Untranslate")); // fuzzy, "unübersetzt" missing
		assertTrue(doc2.contains("Words outlined in the source text refer to terminology"));
		assertFalse(doc2.contains("OFRT:Glo"));
		// Once export has finished, the glossary itself must remain but the file named path plus
		// "index" must not exist.
		String path = cfg[4].substring(cfg[4].indexOf('=') + 1);
		assertTrue(new File(path).exists());
		assertFalse("index left behind", new File(path + "index").exists());
	}

	@Test
	public void suggestionsAsCommentsAreNotImportedAsReviewNotes() throws Exception {
		File dir = export(0, glossary("Terminology_en-de.txt", null, "de-DE",
				KEY + "toreview.glossary.suggestions.ascomment=true"));
		List<String> suggestions = new ArrayList<String>();
		for (Node c : load(new File(dir, "sample2.txlf.doc")).getChildNodes(NodeType.COMMENT, true).toArray()) {
			// Every comment in the document carries the initial OFRT:Glo, so all comments counted
			// here are glossary suggestions.
			assertEquals("OFRT:Glo", ((Comment) c).getInitial());
			// Whitespace runs, paragraph breaks included, are collapsed to one space so the
			// Source/Target text can be matched on a single line.
			suggestions.add(((Comment) c).getText().replaceAll("\\s+", " ").trim());
		}
		// once in the source, once in the target, for each of the two terms
		assertEquals(4, suggestions.size());
		assertTrue(suggestions.get(0), suggestions.get(0).contains("Source: glossary term Target: Glossar-Begriff"));
		assertTrue(suggestions.get(2), suggestions.get(2).contains("Source: file Target: Datei Glossary: Terminology_en-de"));
		assertTrue(read(dir, "sample1.txlf.doc").contains("Terminology colors: "));

		// Importing documents that still hold the suggestion comments must add no note element to
		// the TXLF.
		assertEquals(0, importDir(dir));
		assertFalse(read(dir, "sample2.txlf").contains("<note"));
	}

	@Test
	public void glossaryOfAnotherLocalePairHighlightsNothingAndAMissingOneFailsTheExport() throws Exception {
		// The only glossary is for en-US to it-IT while the export is en-US to de-DE, so nothing
		// is outlined and the document says no glossary was available.
		String doc = read(export(0, glossary("Terminology_en-it.txt", null, "it-IT")), "sample2.txlf.doc");
		assertTrue(doc.contains("There were no glossaries available for locale pair en-US / de-DE"));
		assertFalse(doc.contains("\\chbrdr"));

		File missing = new File(tmp.getRoot(), "missing.txt");
		// A glossary path that does not exist makes the export return -1 and write no document,
		// while the log names the file.
		File dir = export(-1, glossary(null, missing.getPath(), "de-DE"));
		assertTrue(read(dir, "log-to-review.html"), read(dir, "log-to-review.html").contains(missing.getName() + " (No such file or directory)"));
		assertFalse(new File(dir, "sample1.txlf.doc").exists());
	}

	@Test
	public void transCheckRefusesALostTagAndWarnsOfAMissingNumber() throws Exception {
		File dir = export(0);
		// Removing both g1 tags in the Welt cell breaks the tag check; replacing 25 with viele in
		// the Klicken cell drops a source number.
		review(new File(dir, "sample1.txlf.doc"), "Welt", "[g1]", "", "[/g1]", "");
		review(new File(dir, "sample1.txlf.doc"), "Klicken", "25", "viele");
		// The import fails on the tag error, yet the Welt target keeps its closing tag and the
		// number edit is still written, as the asserts below show.
		assertEquals(-1, importDir(dir, KEY + "fromreview.transcheck.enabled=true"));
		String txlf = read(dir, "sample1.txlf");
		assertTrue(txlf, txlf.contains(">Welt<ept"));
		assertTrue(txlf, txlf.contains("hier für viele Artikel."));
		// HTML tags are stripped so the log messages can be matched as plain text.
		String log = read(dir, "log-from-review.html").replaceAll("<[^>]*>", "");
		assertTrue(log.contains("Tag mismatch : Missing in the target: [g1] [/g1]"));
		assertTrue(log.contains("Missing number : The number 25 of the source is not in the target."));
	}

	@Test
	public void transCheckUserConfigurationIsMissingOrDecides() throws Exception {
		File dir = export(0);
		review(new File(dir, "sample1.txlf.doc"), "Welt", "[g1]", "", "[/g1]", "");
		// The TXLF is kept from before the import to show that the failed run changes nothing.
		String original = read(dir, "sample1.txlf");
		File userConfig = new File(tmp.getRoot(), "transcheck.xml");
		String[] cfg = { KEY + "fromreview.transcheck.enabled=true",
				KEY + "fromreview.transcheck.txlf.userconfig=" + userConfig.getPath().replace('\\', '/') };
		// The user configuration file does not exist yet, so the import fails, logs that, and
		// leaves the TXLF as it was.
		assertEquals(-1, importDir(dir, cfg));
		assertTrue(read(dir, "log-from-review.html").contains("user configuration not found"));
		assertEquals(original, read(dir, "sample1.txlf"));

		// With the tag check set to warning, the same edit is accepted: exit 0, the target loses
		// its tags, and the log still reports the mismatch.
		FileUtils.writeStringToFile(userConfig, "<transcheck><check name=\"tags\" severity=\"warning\"/></transcheck>",
				StandardCharsets.UTF_8);
		assertEquals(0, importDir(dir, cfg));
		assertTrue(read(dir, "sample1.txlf").contains(">Hallo Welt!</target>"));
		assertTrue(read(dir, "log-from-review.html").contains("Tag mismatch"));
	}
}
