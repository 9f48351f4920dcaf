package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Factory of {@link WidgetEditorFieldRenderingContext} instances.
 */
@Component
public class WidgetEditorFieldRenderingContextFactory {
	/**
	 * Message template shared by every argument check; the parameter name fills the placeholder,
	 * e.g. "The value user must not be null."
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private final LocalizedTextRetriever localizedTextRetriever;

	/**
	 * Create a factory
	 *
	 * @param localizedTextRetriever
	 */
	@Autowired
	public WidgetEditorFieldRenderingContextFactory(LocalizedTextRetriever localizedTextRetriever) {
		// The retriever is handed to every context this factory creates, so a missing one fails
		// here at startup rather than at first render.
		Validate.notNull(localizedTextRetriever, NULL_MESSAGE_FORMAT, "localizedTextRetriever");
		this.localizedTextRetriever = localizedTextRetriever;
	}

	/**
	 * Create a {@link RenderingContext}
	 *
	 * @param user
	 * @param request
	 * @param dashboard
	 * @param attributes
	 * @param fieldName
	 * @return a {@link RenderingContext}
	 */
	public WidgetEditorFieldRenderingContext createInstance(UserDto user, HttpServletRequest request,
			WikiPageDto dashboard, Map<RenderingContextAttribute, Object> attributes, String fieldName) {
		// validation
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		// Each check throws before the context is built, so a context from this method never holds
		// a null user, request, dashboard or attributes map.
		Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
		Validate.notNull(dashboard, NULL_MESSAGE_FORMAT, "dashboard");
		// notBlank also rejects an empty or whitespace-only name, yet the message still says "must
		// not be null".
		Validate.notBlank(fieldName, NULL_MESSAGE_FORMAT, "fieldName");
		Validate.notNull(attributes, NULL_MESSAGE_FORMAT, "attributes");

		// create instance
		return new WidgetEditorFieldRenderingContext(user, request, dashboard, localizedTextRetriever,
				attributes, fieldName);
	}

	/**
	 * Create a {@link RenderingContext} based on the an existing {@link RenderingContext} with
	 * a different field name
	 *
	 * @param renderingContext
	 * @param fieldName
	 * @param preventPostingParameter
	 * @param projectContext
	 * @return a {@link RenderingContext}
	 */
	public WidgetEditorFieldRenderingContext createInstance(RenderingContext renderingContext, String fieldName,
			boolean preventPostingParameter, List<Integer> projectContext) {
		// validation
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		// Only the source context and the field name are checked; projectContext may be null and
		// is passed through as given.
		Validate.notBlank(fieldName, NULL_MESSAGE_FORMAT, "fieldName");

		// create instance
		return new WidgetEditorFieldRenderingContext(renderingContext, fieldName, preventPostingParameter, projectContext);
	}
}
