/*
 * Spring component that renders UserProfileWidget as HTML through the generic base renderer. The
 * base receives a plugin factory, a localized text retriever and a pinned widget model populator.
 * This subclass maps the ID and NAME attributes to two string value providers. Its render override
 * checks that a userId, when one is given, parses as an integer before delegating to the base
 * render.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingFailure;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.UserProfilePlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * {@link Renderer} of {@link UserProfileWidget} for rendering in a web page.
 */
@Component
@Qualifier("userProfileWidgetHtmlRenderer")
public class UserProfileWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<UserProfileWidget, UserProfilePlugin> {

    /**
     * Injected by field after construction, so it is still null inside the constructor.
     */
    @Autowired
    @Qualifier("userIdStringValueProvider")
    private WidgetAttributeValueProvider userIdStringValueProvider;

    @Autowired
    @Qualifier("userNameStringValueProvider")
    private WidgetAttributeValueProvider userNameStringValueProvider;

    @Autowired
    public UserProfileWidgetHtmlRenderer(final ObjectFactory<UserProfilePlugin> objectFactory,
                                         @Qualifier("defaultLocalizedTextRetriever") final LocalizedTextRetriever localizedTextRetriever,
                                         final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    @Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		// Returns every Attribute constant of UserProfileWidget.
		return UserProfileWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		// Builds a new map on each call with two entries: ID maps to the user id provider and NAME
		// to the user name provider.
		final Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();

		valueProviders.put(UserProfileWidget.Attribute.ID, userIdStringValueProvider);
		valueProviders.put(UserProfileWidget.Attribute.NAME, userNameStringValueProvider);

		return valueProviders;
	}

	@Override
	public String render(final RenderingContext renderingContext, final UserProfileWidget widget) {
		// a given user id must be a number
		if (widget.getAttributes().get("userId") != null) {
			// The cast is unchecked; the code assumes the userId entry holds a string value.
			WidgetAttribute<String> attribute = (WidgetAttribute<String>) widget.getAttributes().get("userId");
			if (StringUtils.isNotEmpty(attribute.getValue())) {
				Integer id = Common.tryToCreateInteger(attribute.getValue());
				if (id==null) {
					// Thrown before super.render runs, so no HTML is produced for the widget.
					throw new WidgetRenderingFailure("User Id is an invalid number!");
				}
			}
		}

		// Reached only when the userId is absent, empty or parses as an integer.
		return super.render(renderingContext, widget);
	}
}
