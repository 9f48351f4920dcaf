package com.oblavel.codebeamer.dashboard.component.common;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A factory class to construct {@link RenderingContext} instances.
 * 
 *
 */
@Component
public class RenderingContextFactory {

	/** The format to use for generating the exception message when any of the methods' a {@code null} argument is passed to */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	
	private final LocalizedTextRetriever localizedTextRetriever;
	
	/**
	 * The retriever is shared by every context this factory creates.
	 */
	@Autowired
	public RenderingContextFactory(
			final LocalizedTextRetriever localizedTextRetriever) {
		Validate.notNull(localizedTextRetriever, NULL_MESSAGE_FORMAT, "localizedTextRetriever");
		
		this.localizedTextRetriever = localizedTextRetriever;
	}
	
	/**
	 * Creates a new {@link RenderingContext} instance.
	 * 
	 * @param request the {@link HttpServletRequest} to create the context for
	 * @param dashboard the dashboard {@link WikiPageDto} to store in the context
	 * @param attributes the attributes to pass to the renderers
	 * @return the newly created instance, never {@code null} 
	 */
	public RenderingContext createInstance(
			final HttpServletRequest request,
			final WikiPageDto dashboard,
			final Map<RenderingContextAttribute, Object> attributes) {
		Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
		Validate.notNull(dashboard, NULL_MESSAGE_FORMAT, "dashboard");
		Validate.notNull(attributes, NULL_MESSAGE_FORMAT, "attributes");
		
		// The user comes from the request; RenderingContext rejects a null user, so this fails
		// when the request has no current user.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		return new RenderingContext(user, request, dashboard, localizedTextRetriever, attributes);
	}
	
	/**
	 * Creates a new {@link RenderingContext} instance based on {@code renderingContext} with some attributes overridden.
	 * 
	 * @param renderingContext the {@link RenderingContext} to create the copy based on, must not be {@code null}
	 * @param attributes the attributes to override, must not be {@code null}
	 * @return the newly created instance, never {@code null} 
	 */
	public RenderingContext createInstance(
			final RenderingContext renderingContext,
			final Map<RenderingContextAttribute, Object> attributes) {		
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(attributes, NULL_MESSAGE_FORMAT, "attributes");
		
		// A new map, so the overrides do not change the source context's attributes.
		final Map<RenderingContextAttribute, Object> newAttributes = new HashMap<>();
		newAttributes.putAll(renderingContext.getAttributes());
		// Entries from the given attributes are put last, so they win over the source context's
		// values for the same key.
		newAttributes.putAll(renderingContext.getAttributes());
		newAttributes.putAll(attributes);
		return new RenderingContext(renderingContext.getUser(), renderingContext.getRequest(), renderingContext.getDashboard(),
									localizedTextRetriever, newAttributes);
	}
	
	/**
	 * Creates a new {@link RenderingContext} instance based on {@code renderingContext} with one attribute overridden.
	 * 
	 * @param renderingContext the {@link RenderingContext} to create the copy based on, must not be {@code null}
	 * @param renderingContextAttribute the name of the attribute to override in the {@link RenderingContext}, must not be {@code null}
	 * @param renderingContextAttributeValue the value of the attribute to add to the {@link RenderingContext}, must not be {@code null}
	 * @return the newly created instance, never {@code null}
	 */
	public RenderingContext createInstance(
			final RenderingContext renderingContext,
			final RenderingContextAttribute renderingContextAttribute,
			final Object renderingContextAttributeValue) {		
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(renderingContextAttribute, NULL_MESSAGE_FORMAT, "renderingContextAttribute");
		Validate.notNull(renderingContextAttributeValue, NULL_MESSAGE_FORMAT, "renderingContextAttributeValue");
		
		// A new map, so the source context is left unchanged.
		final Map<RenderingContextAttribute, Object> newAttributes = new HashMap<>();
		newAttributes.putAll(renderingContext.getAttributes());
		newAttributes.putAll(renderingContext.getAttributes());
		// Put last so it replaces any existing value for this key.
		newAttributes.put(renderingContextAttribute, renderingContextAttributeValue);
		return new RenderingContext(renderingContext.getUser(), renderingContext.getRequest(), renderingContext.getDashboard(),
									localizedTextRetriever, newAttributes);
	}
	
}
