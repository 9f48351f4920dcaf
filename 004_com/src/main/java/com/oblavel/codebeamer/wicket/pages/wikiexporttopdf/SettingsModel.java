package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf;

import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;

import java.io.Serializable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Settings for adding wiki pages; serializable because Wicket keeps it in the session with the
 * pages that use it.
 */
public class SettingsModel implements Serializable {

	/** If TRUE, then the wiki page is previewed before it is added. */
	private boolean previewWikiBeforeAdding = false;

	/** The position where the newly added pages are inserted, by default after the selected pages. */
	private SelectedWikiPagesModel.WikiPosition whereToAddNewWikis = SelectedWikiPagesModel.WikiPosition.AFTER_SELECTED;

	public boolean isPreviewWikiBeforeAdding() {
		return previewWikiBeforeAdding;
	}

	public void setPreviewWikiBeforeAdding(boolean previewWkiBeforeAdding) {
		this.previewWikiBeforeAdding = previewWkiBeforeAdding;
	}

	public SelectedWikiPagesModel.WikiPosition getWhereToAddNewWikis() {
		return whereToAddNewWikis;
	}

	public void setWhereToAddNewWikis(SelectedWikiPagesModel.WikiPosition whereToADdNewWikis) {
		this.whereToAddNewWikis = whereToADdNewWikis;
	}

	@Override
	public String toString() {
		// Lists every field by reflection, so new fields appear in the output without changes
		// here.
		return ReflectionToStringBuilder.toString(this);
	}

}
