/*
 * Renders MyReviewsWidget as HTML through the shared default renderer base, which supplies plugin
 * instances, localized text and pinned-widget model data. On top of that, it lists the widget's
 * two attributes and maps each one to its injected value provider. Before rendering, it also
 * stores a wiki page revision on the request. That revision is looked up for the current user,
 * using the dashboard's id as the page id and the revision number the wiki page manager reads from
 * the request.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.MyReviewsPlugin;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("myReviewsWidgetHtmlRenderer")
public class MyReviewsWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<MyReviewsWidget, MyReviewsPlugin> {

	/**
	 * The providers and the manager are field-injected, so Spring sets them only after the
	 * constructor has run; they are read in getValueProviders and prepareRequest, never during
	 * construction.
	 */
	@Autowired
	@Qualifier("showOnlyOpenReviewsBooleanValueProvider")
	private WidgetAttributeValueProvider showOnlyOpenReviewsBooleanValueProvider;

	@Autowired
	@Qualifier("showOnlyCurrentProjectRelatedReviewsBooleanValueProvider")
	private WidgetAttributeValueProvider showOnlyCurrentProjectRelatedReviewsBooleanValueProvider;

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	public MyReviewsWidgetHtmlRenderer(ObjectFactory<MyReviewsPlugin> objectFactory,
			@Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
			PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {

		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
	}

	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		return MyReviewsWidget.Attribute.values();
	}

	/**
	 * Builds a new map on each call pairing each attribute constant with its provider; both
	 * constants get an entry, so neither attribute is left without a provider.
	 */
	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
		valueProviders.put(MyReviewsWidget.Attribute.SHOW_ONLY_OPEN_REVIEWS, showOnlyOpenReviewsBooleanValueProvider);
		valueProviders.put(MyReviewsWidget.Attribute.SHOW_ONLY_CURRENT_PROJECT_RELATED_REVIEWS, showOnlyCurrentProjectRelatedReviewsBooleanValueProvider);

		return valueProviders;
	}

	/**
	 * Runs the base preparation first, so the base class's request setup is done before the
	 * revision attribute is added.
	 */
	@Override
	protected void prepareRequest(HttpServletRequest request, RenderingContext renderingContext) {
		super.prepareRequest(request, renderingContext);

		// The revision number read from the request is passed as is to findRevision, together with
		// the current user and the dashboard id.
		Integer revision = wikiPageManager.getWikiPageRevision(request);
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(user, renderingContext.getDashboard().getId(), revision);
		// Stored under "pageRevision" so code that runs later with this request can read it.
		request.setAttribute("pageRevision", pageRevision);
	}

}
