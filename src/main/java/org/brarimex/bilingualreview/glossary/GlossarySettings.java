/*
 * Holds glossary display options (highlighting, suggestions, box outlining) together with its own
 * copies of the glossary entries, so editing these settings does not reach the caller's
 * GlossaryInfo objects. Both constructors go through init. The copy constructor shares the
 * callback reference and starts with isDirty false.
 */
package org.brarimex.bilingualreview.glossary;

import java.util.ArrayList;
import java.util.List;

public class GlossarySettings {

	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	// we keep a clone of the glossary infos instead of a reference

	private List<GlossaryInfo> cloneGlossaryInfos = new ArrayList<GlossaryInfo>();

	private boolean highlight = false;

	private boolean suggest = false;

	private boolean suggestOnce = true;

	private boolean isOutlineWithBox = false;

	private GlossaryCallbackInterface glossaryCallback = null;

	// marks settings that have been changed
	private boolean isDirty = false;

	/**
	 * Copies every field except isDirty, so a copy starts clean. The glossary entries are copied
	 * again rather than shared.
	 */
	public GlossarySettings(GlossarySettings glossarySettings) {
		this.init(glossarySettings.getGlossaryCallback(), glossarySettings.getGlossaryInfos(), glossarySettings.isHighlight(),
				glossarySettings.isSuggestAsComment(), glossarySettings.isSuggestOnce(), glossarySettings.isOutlinedWithBox());
	}

	public GlossarySettings(GlossaryCallbackInterface glossaryCallback, List<GlossaryInfo> glossaryInfos, boolean highlight,
			boolean suggest, boolean suggestOnce, boolean isOutlineWithBox) {
		this.init(glossaryCallback, glossaryInfos, highlight, suggest, suggestOnce, isOutlineWithBox);
	}

	private void init(GlossaryCallbackInterface glossaryCallback, List<GlossaryInfo> glossaryInfos, boolean highlight,
			boolean suggest, boolean suggestOnce, boolean isOutlineWithBox) {
		// Each entry is rebuilt from its five fields, so a null list throws here and later changes
		// to the source entries are not seen.
		for (GlossaryInfo info : glossaryInfos) {
			cloneGlossaryInfos.add(new GlossaryInfo(info.isEnabled(), info.getName(), info.getSrcLocale(),
					info.getTrgLocale(), info.getPath()));
		}
		this.glossaryCallback = glossaryCallback;
		this.highlight = highlight;
		this.suggest = suggest;
		this.suggestOnce = suggestOnce;
		this.isOutlineWithBox = isOutlineWithBox;
	}

	public GlossaryCallbackInterface getGlossaryCallback() {
		return glossaryCallback;
	}

	/**
	 * Returns the internal copied list, so adding or removing entries through it changes these
	 * settings.
	 */
	public List<GlossaryInfo> getGlossaryInfos() {
		return cloneGlossaryInfos;
	}

	/**
	 * The setters do not touch isDirty; callers mark changes with setDirty.
	 */
	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	public void setSuggest(boolean suggest) {
		this.suggest = suggest;
	}

	public void setSuggestOnce(boolean suggestOnce) {
		this.suggestOnce = suggestOnce;
	}

	public void setOutlineWithBox(boolean isOutlineWithBox) {
		this.isOutlineWithBox = isOutlineWithBox;
	}

	public boolean isHighlight() {
		return highlight;
	}

	public boolean isSuggestAsComment() {
		return suggest;
	}

	public boolean isSuggestOnce() {
		return suggestOnce;
	}

	public boolean isOutlinedWithBox() {
		return isOutlineWithBox;
	}
}
