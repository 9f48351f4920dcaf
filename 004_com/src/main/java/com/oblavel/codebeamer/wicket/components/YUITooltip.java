package com.oblavel.codebeamer.wicket.components;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.RequestCycle;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.model.Model;

/**
 * YUI tooltip to instantly display tooltip for any component using Ajax callback.
 *
 */
public abstract class YUITooltip extends YUIInlineDialog implements AjaxRequestTarget.IListener {

    private static final Logger logger = Logger.getLogger(YUITooltip.class);

    private AbstractDefaultAjaxBehavior ajaxCallback;
    private Component tooltipContentComponent;

    public static final String YUI_TOOLTIP_CSS_CLASS = "YUITooltip";

    public YUITooltip(final String id) {
        super(id);
        setType(Type.Tooltip);
    }

    /**
     * Returns whether content was rendered; only then is the content component added to the Ajax
     * target.
     */
    protected abstract boolean renderTooltipForComponent(AjaxRequestTarget target, String tooltipContentId);

    /**
     * Attaches a tooltip to {@param comp} so to show the content identified with {@param tooltipContentId}.
     *
     * @param comp the component to show the tooltip for
     * @param tooltipContentId id of the tooltip content, passed back to
     *            {@link #renderTooltipForComponent(AjaxRequestTarget, String)} on the Ajax call
     */
    public void attachToComponent(final Component comp, final String tooltipContentId) {
        // The markup id is required so client-side script and Ajax updates can find the element.
        comp.setOutputMarkupId(true);
        comp.add(new AddCSSClassBehavior(YUI_TOOLTIP_CSS_CLASS));
        // The content id travels in the rel attribute and comes back as the tooltipContentId
        // request parameter.
        comp.add(new AttributeModifier("rel", true, Model.of(tooltipContentId)));

        if (logger.isDebugEnabled()) {
            logger.debug("Component added:" + comp.getPath());
        }

        // When attached during an Ajax request, the tooltips must be reinitialized after that
        // response, since no full page render runs.
        sendReconfigureJavascriptForAjax();
    }

    /**
     * Async tooltip do not have target element, so use {@link YUITooltip#attachToComponent(Component, String)} method.
     */
    @Override
    public YUIInlineDialog setAlignTo(final Component alignTo) {
        throw new UnsupportedOperationException("The setAlignTo() method is not supported for YUITooltip, use attachtToComponent() method instead.");
    }

    @Override
    protected Map<String, Object> getTemplateVariables() {
        Map<String, Object> variables = super.getTemplateVariables();

        // ajaxCallback is created in onBeforeRender, so this relies on that having run first.
        variables.put("ajaxCallbackUrl", ajaxCallback.getCallbackUrl());
        // Throws if no content component was set; onBeforeRender checks this and fails earlier.
        variables.put("tooltipContentComponentMarkupId", tooltipContentComponent.getMarkupId());

        return variables;
    }

    private String createReconfigureJavascript() {
        String js;
        // A disabled tooltip emits script that turns off every tooltip instead of initializing
        // them.
        if (isEnabled()) {
            js = String.format("%s.initializeTooltips('%s','%s');", getJavascriptObjectName(), overlayCorner, contextCorner);
        } else {
            js = String.format("%s.disableAllTooltips();", getJavascriptObjectName());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Configuration javascript:" + js);
        }

        return js;
    }

    @Override
    public void onBeforeRespond(final Map<String, Component> map, final AjaxRequestTarget _target) {
    }

    @Override
    public void onAfterRespond(final Map<String, Component> map, final AjaxRequestTarget.IJavascriptResponse response) {
        logger.debug("Adding javascript to initialize tooltip for Ajax call");
        // Runs once per Ajax response this component was registered on, so newly attached
        // components get tooltips.
        response.addJavascript(createReconfigureJavascript());
    }

    private void sendReconfigureJavascriptForAjax() {
        AjaxRequestTarget target = AjaxRequestTarget.get();
        // Outside an Ajax request there is no target; the page render adds the script instead.
        if (target != null) {
            logger.debug("Adding listener to add javascript to initialize tooltip for Ajax call");
            target.addListener(this);
        }
    }

    @Override
    protected void onBeforeRender() {
        if (tooltipContentComponent == null) {
            throw new IllegalStateException("Missing tooltipContentComponent, please set one on the tooltip component.");
        }

        // A new callback behavior is created and added on every render, in place of the last one.
        if (ajaxCallback != null) {
            remove(ajaxCallback);
        }
        ajaxCallback = new AbstractDefaultAjaxBehavior() {
            @Override
            protected void respond(final AjaxRequestTarget target) {
                // read the tooltipContentId from the parameters
                Map<String, String[]> args = RequestCycle.get().getRequest().getParameterMap();
                String[] tooltipContentIds = args.get("tooltipContentId");

                if (logger.isDebugEnabled()) {
                    logger.debug("Ajax call for retrieving tooltips with id: tooltipContentIds " + (tooltipContentIds == null ? null : Arrays.asList(tooltipContentIds)));
                }

                // A request without the parameter is ignored and nothing is sent back.
                if (tooltipContentIds == null || tooltipContentIds.length == 0) {
                    // no tooltip content id
                    return;
                }

                // Only the first value is used when the parameter repeats.
                String tooltipContentId = tooltipContentIds[0];

                boolean rendered = renderTooltipForComponent(target, tooltipContentId);

                // add the content to the ajax target if something has been rendered
                if (rendered) {
                    target.addComponent(tooltipContentComponent);
                }
            }
        };

        add(ajaxCallback);

        // Runs after the callback is added so its URL is available to the template variables.
        super.onBeforeRender();

        String js = createReconfigureJavascript();
        js = String.format("YAHOO.util.Event.onDOMReady(function(){%s});", js); // initialize on DOM ready

        logger.debug("Adding javascript to initialize tooltip for normal responses");
        // Temporary, so the DOM-ready script is emitted for this render only and not kept.
        add(new ExecuteJavascriptBehavior(js).setTemporary(true));
    }

    public Component getTooltipContentComponent() {
        return tooltipContentComponent;
    }

    public void setTooltipContentComponent(final Component tooltipContentComponent) {
        this.tooltipContentComponent = tooltipContentComponent;
        // Fails with a NullPointerException on null; the markup id is needed to target the
        // component in Ajax responses.
        this.tooltipContentComponent.setOutputMarkupId(true);
    }

}
