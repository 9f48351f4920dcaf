package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.Date;
import java.util.Locale;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class of workflow action plugins, providing template rendering with default context variables.
 */
public abstract class AbstractWorkflowActionPlugin extends AttributedDto {

	/** Velocity Template Renderer implementation. */
	@Autowired
	protected TemplateRenderer templateRenderer;

	/** Workflow plugin's icon's path. */
	private String iconUrl;

	/**
	 * Default initializer
	 */
	protected AbstractWorkflowActionPlugin() {
	}

	/**
	 * Initializer.
	 *
	 * @param label
	 *            the label of the plugin.
	 * @param iconUrl
	 *            the url of the icon of the plugin.
	 */
	protected AbstractWorkflowActionPlugin(final String label, final String iconUrl) {
		// Only the name is set from the label; the other three constructor arguments are null, so
		// getLabel and setLabel simply read and write the name.
		super(null, label, null, null);
		this.iconUrl = iconUrl;
	}

	/**
	 * @return the label, which is the name of the plugin.
	 */
	public String getLabel() {
		return getName();
	}

	/**
	 * @param label
	 *            the label to set as the name of the plugin.
	 */
	public void setLabel(final String label) {
		setName(label);
	}

	/**
	 * @return the iconUrl
	 */
	public String getIconUrl() {
		return this.iconUrl;
	}

	/**
	 * @param aIconUrl
	 *            the iconUrl to set
	 */
	public void setIconUrl(final String aIconUrl) {
		this.iconUrl = aIconUrl;
	}

	/**
	 * Gets the contextual variables to provide to the renderer.
	 *
	 * @param event
	 *            the current event, which can provide more variables through its sources.
	 * @return the default context variables that the plugin provides to the renderer.
	 */
	protected VelocityContext getVelocityContext(final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event) {
		// default context variables
		final VelocityContext velocityContext = new VelocityContext();

		// These keys are the variable names templates may use, for example ${user} or
		// ${date.time}; renaming one breaks every stored template that refers to it.
		velocityContext.put("user", event.getUser());
		velocityContext.put("date", new Date());
		velocityContext.put("source", event.getSource());
		// The item is published as "trackerItem", which the mail templates (email/tracker_item_*.vm) read,
		// and as "subject" and "item".
		velocityContext.put("subject", event.getSecondarySource());
		velocityContext.put("item", event.getSecondarySource());
		velocityContext.put("trackerItem", event.getSecondarySource());
		// The secondary source must not be null here, otherwise the tracker and project lookups
		// throw a NullPointerException.
		velocityContext.put("tracker", event.getSecondarySource().getTracker());
		velocityContext.put("project", event.getSecondarySource().getProject());

		// "transition" is only defined for transition events; in any other event a template that
		// uses ${transition...} finds no value.
		if (event.getSource() instanceof WorkflowTransitionDto) {
			velocityContext.put("transition", event.getSource());
		}

		return velocityContext;
	}

	/**
	 * Gets the rendering parameters suitable for rendering the resource.
	 *
	 * @param event
	 *            the current event, from which can obtain context variable.
	 * @return parameters to be provided to the renderer.
	 */
	protected TemplateRenderer.Parameters getParameters(final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event) {
		// Without a request, as in events not triggered by a web call, rendering falls back to
		// Locale.US.
		return new TemplateRenderer.Parameters(event.getRequest() != null ? event.getRequest().getLocale() : Locale.US, false);
	}

	/**
	 * Renders a {@link String} from a {@link String} which contains one or more Velocity instructions.
	 *
	 * @param templateString
	 *            the input.
	 * @param velocityContext
	 *            the context containing contextual variables.
	 * @param parameters
	 *            some hints to the resource renderer.
	 * @return the rendered resource in a {@link String}.
	 */
	protected String renderTemplate(final String templateString, final VelocityContext velocityContext, final TemplateRenderer.Parameters parameters) {
		return templateRenderer.render(templateString, velocityContext, parameters);
	}

	/**
	 * Renders a {@link String} from a {@link String} which contains one or more Velocity instructions.
	 *
	 * This rendering method renders a resource with the assistance of default contextual variables and parameters
	 * providing by internal methods.
	 *
	 * @param event
	 *            the currently triggering {@link BaseEvent}.
	 * @param templateString
	 *            the input.
	 * @return the rendered resource in a {@link String}.
	 */
	protected String renderTemplate(final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event, final String templateString) {
		// A new context and a new set of parameters are built for each call, so the date reflects
		// the time of that render.
		return templateRenderer.render(templateString, getVelocityContext(event), getParameters(event));
	}
}
