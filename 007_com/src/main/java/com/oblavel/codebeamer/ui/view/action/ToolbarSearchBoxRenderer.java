/*
 * Builds the HTML for the search box shown either in the page header or in the toolbar by
 * rendering a Velocity template. render asks the search support for the checkboxes that the
 * license allows out of the field list from createFieldListForSearch. Two builders turn those and
 * the date ranges into checkable inputs, and applyDefaults overwrites their checked flags from the
 * current user's saved advanced-search settings. The inputs are changed in place, so applyDefaults
 * must run after both builders and before the template is rendered. The two public entry points
 * differ only in the init script they place in the context.
 */
package com.oblavel.codebeamer.ui.view.action;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.search.SearchBoxesWithIcons;
import com.oblavel.codebeamer.controller.support.search.SearchControllerSupport;
import com.oblavel.codebeamer.controller.usersettings.AdvancedSearchUserSettings;
import com.oblavel.codebeamer.controller.usersettings.AdvancedSearchUserSettingsManager;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToolbarSearchBoxRenderer {

	/**
	 * Only these saved last-modified durations are applied to the date range inputs, and any other
	 * saved value leaves the builder's selection alone. A value is matched by string equality
	 * against each input's value, so a saved "-30" checks only the input whose value is "-30".
	 */
	private static final List<String> ACCEPTED_TIME_DURATIONS = Arrays.asList("all", "-7", "-30", "-90");

	private final TemplateRenderer templateRenderer;

	private final SearchControllerSupport searchControllerSupport;

	private final ArtifactSearchInputBuilder artifactSearchInputBuilder;

	private final DateRangeInputBuilder dateRangeInputBuilder;

	private final LocalizedTextRetriever localizedTextRetriever;

	private final AdvancedSearchUserSettingsManager advancedSearchUserSettingsManager;

	@Autowired
	public ToolbarSearchBoxRenderer(TemplateRenderer templateRenderer, SearchControllerSupport searchControllerSupport, ArtifactSearchInputBuilder artifactSearchInputBuilder, LocalizedTextRetriever localizedTextRetriever, DateRangeInputBuilder dateRangeInputBuilder, AdvancedSearchUserSettingsManager advancedSearchUserSettingsManager) {
		this.templateRenderer = templateRenderer;
		this.searchControllerSupport = searchControllerSupport;
		this.artifactSearchInputBuilder = artifactSearchInputBuilder;
		this.dateRangeInputBuilder = dateRangeInputBuilder;
		this.localizedTextRetriever = localizedTextRetriever;
		this.advancedSearchUserSettingsManager = advancedSearchUserSettingsManager;
	}

	/**
	 * Header variant, whose init script targets the '.toprightmenu' containers and uses
	 * initSearchField instead of the collapsed field.
	 */
	public String renderInHeader(HttpServletRequest request, LicenseCode licenseCode) {
		return render(request, licenseCode, false);
	}

	/**
	 * Toolbar variant, whose init script targets the '.toolbarIconContainer' containers and sets
	 * the search field up collapsed.
	 */
	public String renderInToolbar(HttpServletRequest request, LicenseCode licenseCode) {
		return render(request, licenseCode, true);
	}

	/**
	 * Collects the inputs, applies the user's saved choices and fills the template context with
	 * localized labels, asset URLs and the inputs, then renders the search box template in the
	 * request locale.
	 */
	private String render(HttpServletRequest request, LicenseCode licenseCode, boolean isToolbar) {
		// The license decides which of the listed field ids become search checkboxes, and the
		// field list is rebuilt on each call.
		SearchBoxesWithIcons searchBoxesWithIcons = this.searchControllerSupport.createSearchCheckboxes(licenseCode, createFieldListForSearch());
		List<CheckableInputDto> artifactSearchInput = this.artifactSearchInputBuilder.build(searchBoxesWithIcons, request.getLocale());
		List<CheckableInputDto> dateRangeInput = this.dateRangeInputBuilder.build(request.getLocale());

		UserDto user = ControllerUtils.getCurrentUser(request);
		// Saved user settings override whatever checked state the builders gave the inputs.
		applyDefaults(user, request.getLocale(), artifactSearchInput, dateRangeInput);

		VelocityContext velocityContext = new VelocityContext();
		// Each label is looked up in the request locale with an empty string passed as the default
		// argument.
		velocityContext.put("searchFieldPlaceholder", this.localizedTextRetriever.getText(request.getLocale(), "search.field.tooltip.placeholder", ""));
		velocityContext.put("searchButtonLabel", this.localizedTextRetriever.getText(request.getLocale(), "search.submit.label", ""));
		velocityContext.put("searchButtonTitle", this.localizedTextRetriever.getText(request.getLocale(), "search.submit.tooltip", ""));
		velocityContext.put("dateLabel", this.localizedTextRetriever.getText(request.getLocale(), "search.last.modified.label", ""));
		velocityContext.put("projectLabel", this.localizedTextRetriever.getText(request.getLocale(), "search.in.projects.label", ""));
		velocityContext.put("advancedSearchImage", request.getContextPath() + "/images/newskin/action/control-m-2.png");
		velocityContext.put("advancedSearchLabel", this.localizedTextRetriever.getText(request.getLocale(), "search.advanced.search.long.label", ""));
		velocityContext.put("searchContentsLabel", this.localizedTextRetriever.getText(request.getLocale(), "search.in.dropdown.label", ""));
		velocityContext.put("searchContentsClearAllLabel", this.localizedTextRetriever.getText(request.getLocale(), "search.clear.all.dropdown.label", ""));
		velocityContext.put("searchGoToHistoryLabel", this.localizedTextRetriever.getText(request.getLocale(), "search.go.to.history.label", ""));
		velocityContext.put("dateRangeInput", dateRangeInput);
		velocityContext.put("artifactSearchInput", artifactSearchInput);
		velocityContext.put("advancedSearchUrl", request.getContextPath() + "/advancedSearch.spr");
		velocityContext.put("contextPath", request.getContextPath());
		// The stylesheet and script paths go through UrlVersioned.buildUrl and are then prefixed
		// with the context path so they resolve under the deployed application.
		velocityContext.put("styles", request.getContextPath() + UrlVersioned.buildUrl("/stylesheet/toolbar-search-box.less"));
		velocityContext.put("js", request.getContextPath() + UrlVersioned.buildUrl("/js/toolbar-search-box.js"));
		velocityContext.put("random", System.currentTimeMillis());
		// A new UUID is generated on each call, so every rendered box gets its own selectorId
		// value.
		velocityContext.put("selectorId", UUID.randomUUID().toString());
		// The selectors in each script must match the container the box is placed in:
		// '.toolbarIconContainer' for the toolbar and '.toprightmenu' for the header.
		if (isToolbar) {
			velocityContext.put("initScript", "codebeamer.toolbar.initCollapsedSearchField('.toolbarIconContainer .searchContainer'); codebeamer.toolbar.initClearAllLink('.toolbarIconContainer .searchOptions'); codebeamer.toolbar.initCombinedListElement('.toolbarIconContainer .searchOptions'); codebeamer.toolbar.initGoToHistoryLink('.toolbarIconContainer .searchOptions');");
		} else {
			velocityContext.put("initScript", "codebeamer.toolbar.initSearchField('.toprightmenu .searchContainer'); codebeamer.toolbar.initClearAllLink('.toprightmenu .searchOptions'); codebeamer.toolbar.initCombinedListElement('.toprightmenu .searchOptions'); codebeamer.toolbar.initGoToHistoryLink('.toprightmenu .searchOptions');");
		}

		return this.templateRenderer.renderTemplateOnPath("menu/toolbar-search-box.vm", velocityContext, new TemplateRenderer.Parameters(request.getLocale(), false));
	}

	/**
	 * A default list on which fields to search in.
	 */
	public List<Integer> createFieldListForSearch() {
		// Returns a new mutable list on every call, so a caller can change it without affecting
		// later renders; the ids are handed unchanged to createSearchCheckboxes.
		List<Integer> result = new ArrayList<>();
		result.add(Integer.valueOf(4));
		result.add(Integer.valueOf(32));
		result.add(Integer.valueOf(64));
		result.add(Integer.valueOf(1024));
		result.add(Integer.valueOf(8192));
		result.add(Integer.valueOf(16384));
		result.add(Integer.valueOf(65536));
		result.add(Integer.valueOf(32768));
		return result;
	}

	/**
	 * If no settings are stored for the user, the load returns null and both input lists keep the
	 * checked state their builders set.
	 */
	private void applyDefaults(UserDto user, Locale locale, List<CheckableInputDto> artifactSearchInput, List<CheckableInputDto> dateRangeInput) {
		AdvancedSearchUserSettings advancedSearchUserSettings = this.advancedSearchUserSettingsManager.load(user);
		if (advancedSearchUserSettings != null) {
			// apply last modified at duration
			if (StringUtils.isNoneBlank(advancedSearchUserSettings.getLastModifiedAtDuration()) && CollectionUtils.isNotEmpty(dateRangeInput)) {
				String selectedValue = advancedSearchUserSettings.getLastModifiedAtDuration();
				// A blank or unaccepted saved duration, or an empty date list, skips this block.
				// An accepted duration that matches no input value unchecks every date input.
				if (ACCEPTED_TIME_DURATIONS.contains(selectedValue)) {
					for (CheckableInputDto checkableInputDto : dateRangeInput) {
						if (selectedValue.equals(checkableInputDto.getValue())) {
							checkableInputDto.setChecked(true);
						} else {
							checkableInputDto.setChecked(false);
						}
					}
				}
			}

			// Runs only when the user saved at least one artifact id and there are inputs. Every
			// input is then reset, so it ends up checked exactly when its value is in the saved
			// list.
			if (CollectionUtils.isNotEmpty(advancedSearchUserSettings.getSearchOnArtifact()) && CollectionUtils.isNotEmpty(artifactSearchInput)) {
				List<Integer> selectedValues = advancedSearchUserSettings.getSearchOnArtifact();
				for (CheckableInputDto checkableInputDto : artifactSearchInput) {
					// Input values are strings, and a value that does not convert gives null,
					// which leaves that input unchecked.
					Integer id = Common.tryToCreateInteger(checkableInputDto.getValue());

					if (id != null &&  selectedValues.contains(id)) {
						checkableInputDto.setChecked(true);
					} else {
						checkableInputDto.setChecked(false);
					}
				}
			}
		}

	}
}
