/*
 * Tests two parts of the TXLF handling on the sample files that ImportTest also exports.
 * XliffUtils.getTxlfMap reads a directory and maps each TXLF file to its gs4tr:uuid, skipping
 * other files and throwing when the uuid is absent. TxlfTagConverter turns a source's paired
 * inline tags into ptags, rebuilds TXLF from a ptag target against that source, and throws
 * TagConverterException on an unbalanced target.
 */
package org.brarimex.bilingualreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.brarimex.bilingualreview.ptag2.TagConverterException;
import org.brarimex.bilingualreview.ptag2.TxlfTagConverter;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading TXLF directories and converting TXLF content to ptags and back. */
public class TxlfConversionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A path relative to the working directory, so these tests and ImportTest expect to run from
	 * the project root.
	 */
	static final File TXLF_DIR = new File("src/test/resources/txlf");

	static XliffSegment firstSegment(File txlf) {
		return new XliffDocument(txlf).getParagraphIterator().next().getSegmentsIterator().next();
	}

	@Test
	public void txlfMapHoldsEachFileWithItsUuid() throws Exception {
		File dir = tmp.newFolder();
		FileUtils.copyDirectory(TXLF_DIR, dir);
		// A file of another kind must be left out of the map, so the size stays at the two sample
		// TXLF files.
		FileUtils.writeStringToFile(new File(dir, "notes.txt"), "not a txlf", StandardCharsets.UTF_8);
		Map<File, String> map = XliffUtils.getTxlfMap(dir);
		assertEquals(2, map.size());
		assertEquals("6f1c2a9e-0000-4000-8000-000000000001", map.get(new File(dir, "sample1.txlf")));
	}

	@Test
	public void txlfWithoutUuidIsRefused() throws Exception {
		File dir = tmp.newFolder();
		String xml = FileUtils.readFileToString(new File(TXLF_DIR, "sample2.txlf"), StandardCharsets.UTF_8);
		// The upper-case extension still has to be picked up as TXLF. Otherwise no exception would
		// come, and fail's AssertionError would escape the RuntimeException catch.
		FileUtils.writeStringToFile(new File(dir, "NoId.TXLF"), xml.replaceAll("gs4tr:uuid=\"[^\"]*\"", ""), StandardCharsets.UTF_8);
		try {
			XliffUtils.getTxlfMap(dir);
			fail("a TXLF without gs4tr:uuid must be refused");
		} catch (RuntimeException ex) {
			assertTrue(ex.getMessage().startsWith("Txlf is missing gs4tr:uuid"));
		}
	}

	@Test
	public void pairedTagsBecomePtagsAndBack() throws Exception {
		String source = firstSegment(new File(TXLF_DIR, "sample1.txlf")).getSource().getXliffContent();
		TxlfTagConverter cvt = new TxlfTagConverter();
		assertEquals("Hello [g1]world[/g1]!", cvt.txlfSourceToPtag(source).getPtagString());

		// In the ptag target, "[[" stands for a literal "[" and comes back as "[x]", and "&amp;"
		// passes through unchanged. [g1] and [/g1] become bpt and ept with ids 1 and 2 and the
		// shared rid 1.
		String target = cvt.ptagToTxlf("[g1]Hallo[/g1] Welt &amp; [[x]!", source);
		assertTrue(target, target.startsWith("<bpt id=\"1\" rid=\"1\""));
		assertTrue(target, target.endsWith("Hallo<ept id=\"2\" rid=\"1\">&lt;/b&gt;</ept> Welt &amp; [x]!"));
	}

	@Test
	public void ptagTargetMissingATagIsRefused() throws Exception {
		String source = firstSegment(new File(TXLF_DIR, "sample1.txlf")).getSource().getXliffContent();
		try {
			new TxlfTagConverter().ptagToTxlf("Hallo [g1]Welt!", source);
			fail("an unbalanced ptag target must be refused");
		} catch (TagConverterException expected) {
		}
	}
}
