/*
 * Checks that OfrtUtils.pathShortener keeps shallow paths whole and shortens deeper ones to their
 * leading directories, "..." and the file name.
 */
package org.brarimex.bilingualreview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Path shortening for the log. */
public class OfrtUtilsTest {

	@Test
	public void pathsDeeperThanTheThresholdKeepItsFirstPartsAndTheName() {
		assertEquals("C:\\a\\b\\c\\x.txlf", OfrtUtils.pathShortener("C:\\a\\b\\c\\x.txlf"));
		assertEquals("C:\\a\\b\\c\\...\\x.txlf", OfrtUtils.pathShortener("C:\\a\\b\\c\\d\\x.txlf"));
		assertEquals("/a/b/c/d/.../x.txlf", OfrtUtils.pathShortener("/a/b/c/d/e/x.txlf"));
	}
}
