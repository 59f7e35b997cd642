package org.brarimex.bilingualreview.glossary;

import org.brarimex.foundation.locale.Locale;

/**
 * One local glossary file: whether it is enabled, its configuration name, its locale pair and its path.
 */
public class GlossaryInfo {

	private final boolean enabled;
	private final String name;
	private final Locale srcLocale;
	private final Locale trgLocale;
	private final String path;

	public GlossaryInfo(boolean enabled, String name, Locale srcLocale, Locale trgLocale, String path) {
		this.enabled = enabled;
		this.name = name;
		this.srcLocale = srcLocale;
		this.trgLocale = trgLocale;
		this.path = path;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getName() {
		return name;
	}

	public Locale getSrcLocale() {
		return srcLocale;
	}

	public Locale getTrgLocale() {
		return trgLocale;
	}

	public String getPath() {
		return path;
	}
}
