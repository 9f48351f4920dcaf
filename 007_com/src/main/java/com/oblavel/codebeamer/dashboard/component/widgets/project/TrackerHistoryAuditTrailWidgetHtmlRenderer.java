/*
 * Renders the tracker history audit trail widget as HTML by reusing the audit trail plugin, whose
 * instances the base class obtains from the ObjectFactory. getWidgetAttributes tells the base
 * which attributes this widget has, and getValueProviders pairs each of them with the provider
 * that supplies its value. prepareRequest adds the dashboard's wiki-page revision to the servlet
 * request under "pageRevision". The value providers and the wiki page manager are field-injected,
 * so they are set only after the constructor returns and cannot be used inside it.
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
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditTrailPlugin;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The qualifier must equal the HTML renderer name requested by
 * TrackerHistoryAuditTrailWidgetFactory.
 */
@Component
@Qualifier("trackerHistoryAuditTrailWidgetHtmlRenderer")
public class TrackerHistoryAuditTrailWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<TrackerHistoryAuditTrailWidget, TrackerHistoryAuditTrailPlugin> {

	/**
	 * Supplies the projectId value; this field and each provider field below are chosen by their
	 * own qualifier and each one is paired with exactly one attribute in getValueProviders.
	 */
	@Autowired
	@Qualifier("projectListAttributeValueProvider")
	private WidgetAttributeValueProvider projectListAttributeValueProvider;

	@Autowired
	@Qualifier("trackerListAttributeValueProvider")
	private WidgetAttributeValueProvider trackerListAttributeValueProvider;

	@Autowired
	@Qualifier("showFieldChangesBooleanValueProvider")
	private WidgetAttributeValueProvider showFieldChangesBooleanValueProvider;

	@Autowired
	@Qualifier("showWorkflowChangesBooleanValueProvider")
	private WidgetAttributeValueProvider showWorkflowChangesBooleanValueProvider;

	@Autowired
	@Qualifier("showBaselineEntriesBooleanValueProvider")
	private WidgetAttributeValueProvider showBaselineEntriesBooleanValueProvider;

	@Autowired
	@Qualifier("showHiddenTrackersBooleanValueProvider")
	private WidgetAttributeValueProvider showHiddenTrackersBooleanValueProvider;

	@Autowired
	@Qualifier("showTransitionDiagramsBooleanValueProvider")
	private WidgetAttributeValueProvider showTransitionDiagramsBooleanValueProvider;

	@Autowired
	@Qualifier("showPermissionsBooleanValueProvider")
	private WidgetAttributeValueProvider showPermissionsBooleanValueProvider;

	@Autowired
	@Qualifier("fixedChoiceSortingValueProvider")
	private WidgetAttributeValueProvider fixedChoiceSortingValueProvider;

	@Autowired
	@Qualifier("multiChoiceTrackerTypeValueProvider")
	private WidgetAttributeValueProvider multiChoiceTrackerTypeValueProvider;

	/**
	 * Used by prepareRequest both to read the requested revision number from the request and to
	 * load that revision of the page.
	 */
	@Autowired
	private WikiPageManager wikiPageManager;

	/**
	 * The ObjectFactory, the text retriever chosen by the "defaultLocalizedTextRetriever"
	 * qualifier and the pinned-widget model populator are passed straight to the base class.
	 */
	@Autowired
	public TrackerHistoryAuditTrailWidgetHtmlRenderer(final ObjectFactory<TrackerHistoryAuditTrailPlugin> objectFactory,
			@Qualifier("defaultLocalizedTextRetriever") final LocalizedTextRetriever localizedTextRetriever,
			final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
	}

	/**
	 * Reports every constant of the widget's Attribute enum, in declaration order, as this
	 * widget's attribute list.
	 */
	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		return TrackerHistoryAuditTrailWidget.Attribute.values();
	}

	/**
	 * Builds a new map on every call, so a caller can change it without affecting later renders;
	 * it holds ten entries keyed by distinct Attribute constants, and an attribute with no entry
	 * gets no provider from this map.
	 */
	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		final Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
		valueProviders.put(TrackerHistoryAuditTrailWidget.Attribute.PROJECT_ID, projectListAttributeValueProvider);
		valueProviders.put(TrackerHistoryAuditTrailWidget.Attribute.TRACKER_ID, trackerListAttributeValueProvider);
		valueProviders.put(TrackerHistoryAuditTrailWidget.Attribute.SHOW_FIELD_CHANGES, showFieldChangesBooleanValueProvider);
		valueProviders.put(TrackerHistoryAuditTrailWidget.Attribute.SHOW_WORKFLOW_CHANGES, showWorkflowChangesBooleanValueProvider);
		valueProviders.put(TrackerHistoryAuditTrailWidget.Attribute.SHOW_BASELINE_ENTRIES, showBaselineEntriesBooleanValueProvider);
		valueProviders.put(TrackerHistoryAuditTrailWidget.Attribute.SHOW_HIDDEN_TRACKERS, showHiddenTrackersBooleanValueProvider);
		valueProviders.put(TrackerHistoryAuditTrailWidget.Attribute.SHOW_TRANSITION_DIAGRAMS, showTransitionDiagramsBooleanValueProvider);
		valueProviders.put(TrackerHistoryAuditTrailWidget.Attribute.SHOW_PERMISSIONS, showPermissionsBooleanValueProvider);
		valueProviders.put(TrackerHistoryAuditTrailWidget.Attribute.SORTING, fixedChoiceSortingValueProvider);
		valueProviders.put(TrackerHistoryAuditTrailWidget.Attribute.TYPES, multiChoiceTrackerTypeValueProvider);

		return valueProviders;
	}

	/**
	 * Calls the superclass first so its request setup stays in place, then adds the page revision
	 * for later rendering steps to read from the request.
	 */
	@Override
	protected void prepareRequest(final HttpServletRequest request, final RenderingContext renderingContext) {
		super.prepareRequest(request, renderingContext);

		// The revision number comes from the current request; the current user is then resolved
		// from the same request so the lookup is done on that user's behalf.
		final Integer revision = wikiPageManager.getWikiPageRevision(request);

		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The dashboard's id is passed as the wiki page id, so the dashboard itself is looked up
		// as a wiki page at the requested revision.
		final ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(user, renderingContext.getDashboard().getId(), revision);

		request.setAttribute("pageRevision", pageRevision);
	}
}
