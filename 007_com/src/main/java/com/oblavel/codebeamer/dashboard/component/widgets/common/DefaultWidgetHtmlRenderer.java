/*
 * Renders a widget's display HTML by running a wiki plugin obtained from a Spring ObjectFactory,
 * using parameters derived from the widget's attributes. The plugin output then goes into a common
 * Velocity template together with pinning data. Before rendering, the method reconciles the
 * widget's saved version. Outside preview, a widget for which compareVersions returns 1 is shown
 * with a resave warning template instead of the plugin output. The plugin's title markup is cut
 * from the output, and export mode decides which markup is cut.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingException;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCodeBeamerWikiPlugin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Default renderer used for rendering the HTML content of widgets.
 *
 * @param <U> the type of the widget.
 */
public abstract class DefaultWidgetHtmlRenderer<U extends Widget, Z extends AbstractCodeBeamerWikiPlugin> implements Renderer<U> {
    /**
     * Saved version given to widgets that have none yet when rendered outside preview.
     */
    private static final String WIDGETS_INITIAL_VERSION = "1.0.0";

    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    private static final String TEMPLATE = "common-widget.vm";

    private static final String RESAVE_TEMPLATE = "common-resave-widget.vm";

    /**
     * The plugin is fetched through getObject on each render that runs it.
     */
    private final ObjectFactory<Z> objectFactory;

    private final LocalizedTextRetriever localizedTextRetriever;

    private final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator;

    @Autowired
    public DefaultWidgetHtmlRenderer(ObjectFactory<Z> factory, @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever, PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        Validate.notNull(factory, NULL_MESSAGE_FORMAT, "factory");
        Validate.notNull(localizedTextRetriever, NULL_MESSAGE_FORMAT, "localizedTextRetriever");
        Validate.notNull(pinnedWidgetModelPopulator, NULL_MESSAGE_FORMAT, "pinnedWidgetModelPopulator");

        objectFactory = factory;
        this.localizedTextRetriever = localizedTextRetriever;
        this.pinnedWidgetModelPopulator = pinnedWidgetModelPopulator;
    }

    @Override
    public String render(RenderingContext renderingContext, U widget) {
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");

        String id = widget.getId();
        Map<String, WidgetAttribute> attributes = widget.getAttributes();
        String html = "";
        String template = TEMPLATE;
        VelocityContext velocityContext = new VelocityContext();

        boolean preview = false;
        // Any non-null "preview" request attribute counts as preview mode.
        if (renderingContext.getRequest().getAttribute("preview") != null) {
            preview = true;
        }

        // check, if we already saved the widget
        if (!preview && StringUtils.isEmpty(widget.getSavedVersion())) {
            // Outside preview, a widget without a saved version is stamped with 1.0.0, so the
            // comparison below measures its version against 1.0.0.
            widget.setSavedVersion(WIDGETS_INITIAL_VERSION);

        } else if (preview) {
            // In preview the saved version is set equal to the current version; the resave branch
            // is skipped anyway by its preview check.
            widget.setSavedVersion(widget.getVersion());
        }

        // When compareVersions returns 1 for the widget version against the saved one, the plugin
        // is not run. The html stays empty, and the resave template shows a localized warning with
        // the given English text as the default.
        if (!preview && WidgetVersionUtil.compareVersions(widget.getVersion(), widget.getSavedVersion()) == 1) {

            template = RESAVE_TEMPLATE;
            velocityContext.put("message",
                                localizedTextRetriever.getText(renderingContext.getRequest().getLocale(), "dashboard.widget.version.warn",
                                                               "New mandatory field was defined to this widget.<br>" +
                                                                       "Please click to edit menu to add the necessary values."));

        } else {
            // Subclasses can adjust the request here, before the plugin parameters are built and
            // the plugin runs.
            prepareRequest(renderingContext.getRequest(), renderingContext);
            Map<String, String> parameters = createPluginParameters(attributes, renderingContext);
            try {
                html = objectFactory.getObject().execute(renderingContext.getWikiContext(), parameters);
            } catch (PluginException e) {
                // Plugin failures surface as the unchecked widget rendering exception, with the
                // cause kept.
                throw new WidgetRenderingException("Widget rendering failed due to error during plugin rendering.", e);
            }
        }

        velocityContext.put("id", id);
        // Chart controls count as shown whenever the wiki context is not in export mode.
        velocityContext.put("html", removePluginTitle(html, ! isExportMode(renderingContext)));

        // Pinning data is added in both branches, after the id and the html.
        pinnedWidgetModelPopulator.populateAttributes(widget, velocityContext);

        TemplateRenderer templateRenderer = TemplateRenderer.getInstance();
        // The shared TemplateRenderer instance renders the chosen template with the request
        // locale.
        return templateRenderer.renderTemplateOnPath(template, velocityContext,
                                                     new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

    /**
     * Used to manipulate the request before initializing the plugin
     */
    protected void prepareRequest(HttpServletRequest request, RenderingContext renderingContext) {
    }

    /**
     * Extract the plugin parameters from attributes.
     * @param attributes the widget attributes
     * @param renderingContext the current rendering context
     */
    protected abstract Map<String, String> createPluginParameters(Map<String, WidgetAttribute> attributes, RenderingContext renderingContext);

    /**
     * @param html the plugin's html content
     * @param showChartControls is true, the chart controls were shown so we have to modify the plugin title mark up.
     * @return a modified chart html
     */
    protected String removePluginTitle(String html, boolean showChartControls) {
        StringBuilder builder = new StringBuilder();
        int openMarkupIndex;
        int closingMarkupIndex;
        int closingMarkupLength;

        // With controls shown, the span with class plugin-title is cut out including its closing
        // tag. The search for that closing tag starts past the opening markup.
        if (showChartControls) {
            openMarkupIndex = html.indexOf("<span class=\"plugin-title\">");
            closingMarkupIndex = html.indexOf("</span>", (openMarkupIndex + 28));
            // length of "</span>"
            closingMarkupLength = 7;

        } else {
            // Without controls, the cut runs from <h4> to where </h4> begins, because the closing
            // length is 0. Example: in "ab<h4>T</h4>c" the indexes are 2 and 7, so the result is
            // "ab</h4>c".
            openMarkupIndex = html.indexOf("<h4>");
            closingMarkupIndex = html.indexOf("</h4>", (openMarkupIndex + 4));
            closingMarkupLength = 0;
        }

        // Missing markup, markup starting at index 0, or an empty input leaves the html unchanged.
        if (openMarkupIndex > 0 && closingMarkupIndex > 0) {
            builder.append(html.substring(0, openMarkupIndex));
            builder.append(html.substring(closingMarkupIndex + closingMarkupLength, html.length()));
        }

        // The kept prefix is non-empty whenever a cut happened, so an empty builder means no cut
        // was made.
        return builder.length() > 0 ? builder.toString() : html;
    }

    private boolean isExportMode(RenderingContext renderingContext) {
        return renderingContext.getWikiContext().isExportMode();
    }
}
