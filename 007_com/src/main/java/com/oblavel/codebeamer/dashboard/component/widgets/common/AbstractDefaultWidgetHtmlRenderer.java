package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCodeBeamerWikiPlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * A parent class which implements the default functionality.
 */
public abstract class AbstractDefaultWidgetHtmlRenderer<U extends Widget, Z extends AbstractCodeBeamerWikiPlugin> extends DefaultWidgetHtmlRenderer<U, Z> {

    /**
     * @see DefaultWidgetHtmlRenderer#DefaultWidgetHtmlRenderer(ObjectFactory, LocalizedTextRetriever, PinnedWidgetModelPopulator)
     *
     * @param pluginBeanFactory             the actual Spring bean factory of the given plugin
     * @param localizedTextRetriever        an injected string localization service
     * @param pinnedWidgetModelPopulator    the Velocity model populator for the pinned widget frame
     */
    @Autowired
    public AbstractDefaultWidgetHtmlRenderer(ObjectFactory<Z> pluginBeanFactory, @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever, PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(pluginBeanFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    /**
     * Builds a map of evaluated attributes out of the given attributes. The result will be mapped to the correct plugin parameter name and
     * string format. The default implementation calls the getWidgetAttributes() method to gather all the available attributes, calls the
     * getValueProviders() method to retrieve the custom attribute value providers. After that tries to copy all attributes to the result with
     * the help of the corresponding value providers. Finally calls the createAdditionalParameters() method to insert additional plugin
     * parameters to the result.
     *
     * @param attributes a non-<code>null</code> collection of widget attributes
     * @param renderingContext
     * @return a non-<code>null</code> copy of evaluated plugin parameters
     */
    @Override
    protected Map<String, String> createPluginParameters(Map<String, WidgetAttribute> attributes, RenderingContext renderingContext) {
        Map<String, String> parameters = new HashMap<>();

        // gather the whole list of attributes
        // (the actual implementation needs to provide the list statically or at least cache it if it's retrieved)
        for (WidgetAttributeWrapper attribute : getWidgetAttributes()) {
            // find the correct attribute name (or it's display label)
            String key = (attribute instanceof WidgetAttributeLabel) ? ((WidgetAttributeLabel) attribute).getLabel() : attribute.getKey();

            // Only attributes actually present in the input map are considered, looked up by label
            // when the wrapper is a WidgetAttributeLabel, but stored under the wrapper's key.
            if (attributes.containsKey(key)) {
                String widgetAttribute = null;
                Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = getValueProviders();
                // An attribute without a registered value provider is silently dropped, so with
                // the default empty provider map no attribute is copied.
                if (valueProviders.containsKey(attribute)) {
                    // the attribute value is present, for the given attribute there is a value provider, so ...
                    widgetAttribute = valueProviders.get(attribute).obtainValue(attribute, attributes, renderingContext);
                }
                // Null provider results are skipped so the parameter map never holds null values.
                if (widgetAttribute != null) {
                    // the attribute value provider returned a non-null value
                    parameters.put(attribute.getKey(), widgetAttribute);
                }
            }
        }

        // (the additional parameters will just override the preceding ones if they need to be modified)
        createAdditionalParameters(attributes, parameters);

        return parameters;
    }

    /**
     * The given map contains the evaluated attribute values of the plugin, which may need to modified. The default implementation does nothing.
     *
     * @param attributes    a non-<code>null</code> collection of widget attributes
     * @param parameters    a non-<code>null</code> map of evaluated plugin parameters
     */
    protected void createAdditionalParameters(Map<String, WidgetAttribute> attributes, Map<String, String> parameters) {
    }

    /**
     * @return all of the possible attributes defined for the given Widget, that should be copied onto the corresponding CodeBeamer plugin
     */
    protected abstract WidgetAttributeWrapper[] getWidgetAttributes();

    /**
     * The default implementation returns an empty map, meaning no widget attribute requires a custom value provider in order to turn into a
     * plugin parameter.
     *
     * @return A non-<code>null</code> map of value providers for all of the widget attributes that require custom value providers
     */
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        return Collections.emptyMap();
    }

}
