/*
 * Renders the review list widget as HTML through ReviewListPlugin, using the default renderer base
 * class. Its only attribute, the query id, is turned into a plugin parameter by the query value
 * provider. Before rendering, prepareRequest also stores the dashboard page's revision on the
 * request, so code that handles the request can read it.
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
import com.oblavel.codebeamer.wiki.plugins.ReviewListPlugin;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("reviewListWidgetHtmlRenderer")
public class ReviewListWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<ReviewListWidget, ReviewListPlugin> {

    /**
     * Field-injected, unlike the constructor arguments, so it is set only after construction and
     * must not be used inside the constructor.
     */
    @Autowired
    @Qualifier("queryValueProvider")
    private WidgetAttributeValueProvider queryValueProvider;

    @Autowired
    private WikiPageManager wikiPageManager;

    @Autowired
    public ReviewListWidgetHtmlRenderer(final ObjectFactory<ReviewListPlugin> objectFactory,
                                        @Qualifier("defaultLocalizedTextRetriever") final LocalizedTextRetriever localizedTextRetriever,
                                        final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        return ReviewListWidget.Attribute.values();
    }

    @Override
    protected void prepareRequest(final HttpServletRequest request, final RenderingContext renderingContext) {
        // The base preparation runs first, and the revision attribute is added on top of it.
        super.prepareRequest(request, renderingContext);

        // Expose the revision of the dashboard page as the "pageRevision" request attribute
        Integer revision = wikiPageManager.getWikiPageRevision(request);
        UserDto user = ControllerUtils.getCurrentUser(request);
        ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(user, renderingContext.getDashboard().getId(), revision);
        request.setAttribute("pageRevision", pageRevision);
    }

    /**
     * Only the query id has a provider; the map is rebuilt on each call.
     */
    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
        valueProviders.put(ReviewListWidget.Attribute.QUERY_ID, this.queryValueProvider);
        return valueProviders;
    }
}
