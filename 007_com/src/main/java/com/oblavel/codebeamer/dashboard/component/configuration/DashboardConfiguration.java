/*
 * Builds the Jackson reading setup for dashboards from the widget and container factory beans that
 * Spring collects into lists. Each factory is registered under its getTypeName value in a
 * type-specific deserializer. Both deserializers go into one SimpleModule bound to the Widget and
 * LayoutContainer interfaces, so a mapper that registers the module can read those abstract types.
 * A name-to-factory map and the TemplateRenderer singleton are exposed as beans as well.
 */
package com.oblavel.codebeamer.dashboard.component.configuration;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.ContainerFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.LayoutContainer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.serializer.JacksonDeserializer;
import com.oblavel.codebeamer.dashboard.component.widgets.placeholder.PlaceholderWidget;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DashboardConfiguration {

	/**
	 * The placeholder widget factory goes to the deserializer's constructor, apart from the
	 * type-name registrations made in the loop.
	 */
	@Bean public JacksonDeserializer<Widget, WidgetFactory<? extends Widget>> deserializerForWidgets(final List<WidgetFactory<Widget>> widgetFactories,
			final WidgetFactory<PlaceholderWidget> placeholderWidgetFactory) {
		final JacksonDeserializer<Widget, WidgetFactory<? extends Widget>> widgetDeserializer = new JacksonDeserializer<Widget, WidgetFactory<? extends Widget>>(
				placeholderWidgetFactory);

		// Each factory is registered under the type name it reports, so the lookup key comes from
		// the factory itself rather than its bean name.
		for (final WidgetFactory<Widget> widgetFactory : widgetFactories) {
			widgetDeserializer.addDeserializer(widgetFactory.getTypeName(), widgetFactory);
		}

		return widgetDeserializer;
	}

	@Bean public JacksonDeserializer<LayoutContainer, ContainerFactory<? extends LayoutContainer>> deserializerForContainers(
			final List<ContainerFactory<LayoutContainer>> layoutContainers) {
		// The container deserializer gets null where the widget deserializer gets the placeholder
		// factory.
		final JacksonDeserializer<LayoutContainer, ContainerFactory<? extends LayoutContainer>> containerDeserializer = new JacksonDeserializer<LayoutContainer, ContainerFactory<? extends LayoutContainer>>(
				null);

		for (final ContainerFactory<LayoutContainer> layoutContainer : layoutContainers) {
			containerDeserializer.addDeserializer(layoutContainer.getTypeName(), layoutContainer);
		}

		return containerDeserializer;
	}

	/**
	 * Binding each deserializer to its interface lets a mapper that registers this module read
	 * JSON declared as Widget or LayoutContainer.
	 */
	@Bean public SimpleModule defaultCustomizedModule(final JacksonDeserializer<Widget, WidgetFactory<? extends Widget>> deserializerForWidgets,
			final JacksonDeserializer<LayoutContainer, ContainerFactory<? extends LayoutContainer>> deserializerForContainers) {
		final SimpleModule module = new SimpleModule("DashboardDeserializerModule", new Version(1, 0, 0, "alpha"));
		module.addDeserializer(Widget.class, deserializerForWidgets);
		module.addDeserializer(LayoutContainer.class, deserializerForContainers);

		return module;
	}

	/**
	 * Keys come from getTypeName; HashMap.put keeps only the last factory listed under a given
	 * name.
	 */
	@Bean
	@Resource(name = "widgetFactories") public Map<String, WidgetFactory<Widget>> widgetFactories(final List<WidgetFactory<Widget>> widgetFactories) {
		final Map<String, WidgetFactory<Widget>> results = new HashMap<>();

		for (final WidgetFactory<Widget> widgetFactory : widgetFactories) {
			results.put(widgetFactory.getTypeName(), widgetFactory);
		}

		return results;
	}

	@Bean
	public TemplateRenderer templateRenderer() {
		return TemplateRenderer.getInstance();
	}

}
