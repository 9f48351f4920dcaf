package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Rendering context for the widget editors
 */
public class WidgetEditorFieldRenderingContext extends RenderingContext {

	/** The resource key prefix for labels of the fields inside the widget editor */
	public static final String WIDGET_EDITOR_LABEL_PREFIX = "widget.editor.field.label.";

	/** The resource key prefix for fields which contain a choice option list inside the widget editor */
	private static final String FIXED_CHOICE_FIELD_LABEL_PREFIX = "widget.editor.fixed.choice.";

	/** The public name of the field of the widget editor */
	private final String fieldName;

	/** Flag that tells whether the field name is used in widget parameter post or not */
	private final boolean preventPostingParameter;

	/** The project context of the widget */
	private final List<Integer> projectContext;

	/**
	 * Creates a new rendering context instance
	 *
	 * @param user
	 *            the user issued the request,
	 * @param request
	 *            the actual http servlet request,
	 * @param dashboard
	 *            the dashboard where the widget resides,
	 * @param localizedTextRetriever
	 *            the retriever for the localized texts,
	 * @param attributes
	 *            the attributes of the widget, and
	 * @param fieldName
	 *            the public name of the field to render.
	 */
	public WidgetEditorFieldRenderingContext(final UserDto user, final HttpServletRequest request, final WikiPageDto dashboard, final LocalizedTextRetriever localizedTextRetriever, final Map<RenderingContextAttribute, Object> attributes, final String fieldName) {
		// A blank fieldName is rejected even though the message only mentions null, because it is
		// used to build resource keys.
		super(user, request, dashboard, localizedTextRetriever, attributes);
		Validate.notBlank(fieldName, "The value %s must not be null.", "fieldName");
		this.fieldName = fieldName;
		this.preventPostingParameter = false;
		this.projectContext = null;
	}

	/**
	 * Creates a new rendering context instance
	 *
	 * @param user
	 *            the user issued the request,
	 * @param request
	 *            the actual http servlet request,
	 * @param dashboard
	 *            the dashboard where the widget resides,
	 * @param localizedTextRetriever
	 *            the retriever for the localized texts,
	 * @param attributes
	 *            the attributes of the widget,
	 * @param fieldName
	 *            the public name of the field to render,
	 * @param preventPostingParameter
	 *            Flag that tells whether the field name is used in widget parameter post or not,
	 * @param projectContext
	 *            the project context of the widget.
	 */
	public WidgetEditorFieldRenderingContext(final UserDto user, final HttpServletRequest request, final WikiPageDto dashboard, final LocalizedTextRetriever localizedTextRetriever, final Map<RenderingContextAttribute, Object> attributes, final String fieldName,
			final boolean preventPostingParameter, final List<Integer> projectContext) {
		super(user, request, dashboard, localizedTextRetriever, attributes);
		Validate.notBlank(fieldName, "The value %s must not be null.", "fieldName");
		this.fieldName = fieldName;
		this.preventPostingParameter = preventPostingParameter;
		this.projectContext = projectContext;
	}

	public WidgetEditorFieldRenderingContext(final RenderingContext renderingContext, final String fieldName) {
		// Shares the user, request, dashboard, retriever and attribute map of the given context.
		super(renderingContext.getUser(), renderingContext.getRequest(), renderingContext.getDashboard(), renderingContext.getLocalizedTextRetriever(), renderingContext.getAttributes());
		Validate.notBlank(fieldName, "The value %s must not be null.", "fieldName");
		this.fieldName = fieldName;
		this.preventPostingParameter = false;
		this.projectContext = null;
	}

	public WidgetEditorFieldRenderingContext(final RenderingContext renderingContext, final String fieldName, final boolean preventPostingParameter, final List<Integer> projectContext) {
		super(renderingContext.getUser(), renderingContext.getRequest(), renderingContext.getDashboard(), renderingContext.getLocalizedTextRetriever(), renderingContext.getAttributes());
		Validate.notBlank(fieldName, "The value %s must not be null.", "fieldName");
		this.fieldName = fieldName;
		this.preventPostingParameter = preventPostingParameter;
		this.projectContext = projectContext;
	}

	/**
	 * Gives back the public name of the field inside the widget editor
	 *
	 * @return the public name of the field inside the widget editor
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Gives back the flag that tells whether the field name is used in widget parameter post or not.
	 *
	 * @return the flag that tells whether the field name is used in widget parameter post or not.
	 */
	public boolean isPreventPostingParameter() {
		return preventPostingParameter;
	}

	/**
	 * Gives back the project context of the widget.
	 *
	 * @return the project context of the widget.
	 */
	public List<Integer> getProjectContext() {
		return projectContext;
	}

	/**
	 * Gives back the label of the field followed by a colon. The label is localized based on the locale set in the
	 * request, otherwise the field name is used.
	 *
	 * @return the label of the field.
	 */
	public String getLocalizedFieldLabel() {
		// The default label ends with a colon, for example "Title:".
		return this.getLocalizedFieldLabel(":");
	}

	/**
	 * Gives back the label of the field without postfix characters
	 *
	 * @return the label of the fields without postfix
	 */
	public String getLocalizedFieldLabelWithoutPostfix() {
		return this.getLocalizedFieldLabel(null);
	}

	/**
	 * Gives back the label of the field. The label is localized based on the locale set in the request, otherwise the
	 * field name is used.
	 *
	 * @param postFix
	 *            the postfix which should be placed to the end of the label
	 * @return the label of the field.
	 */
	public String getLocalizedFieldLabel(final String postFix) {
		// Key "widget.editor.field.label." + fieldName; when no translation exists, the raw
		// fieldName is used as the label.
		final String label = getLocalizedTextRetriever().getText(getRequest().getLocale(), WIDGET_EDITOR_LABEL_PREFIX + fieldName, fieldName);
		String result = label;

		// A null or blank postfix leaves the label without a suffix.
		if (StringUtils.isNotBlank(postFix)) {
			result = label + postFix;
		}

		return result;
	}

	/**
	 * Gives back the label for the given choice field option. The label is localized based on the locale set in the
	 * request, otherwise the option name is used.
	 *
	 * @param name
	 *            the name of the choice option
	 * @return the label for the given choice field option.
	 */
	public String getLocalizedFieldChoiceLabel(final String name) {
		// A missing translation falls back to the option name itself.
		return getLocalizedTextRetriever().getText(getRequest().getLocale(), FIXED_CHOICE_FIELD_LABEL_PREFIX + name, name);
	}

	/**
	 * Hash code and equality use only fieldName, the flag and projectContext, so contexts with
	 * different users or requests can compare as equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((fieldName == null) ? 0 : fieldName.hashCode());
		result = (prime * result) + (preventPostingParameter ? 1231 : 1237);
		result = (prime * result) + ((projectContext == null) ? 0 : projectContext.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final WidgetEditorFieldRenderingContext other = (WidgetEditorFieldRenderingContext) obj;
		if (fieldName == null) {
			if (other.fieldName != null) {
				return false;
			}
		} else if (!fieldName.equals(other.fieldName)) {
			return false;
		}
		if (preventPostingParameter != other.preventPostingParameter) {
			return false;
		}
		if (projectContext == null) {
			if (other.projectContext != null) {
				return false;
			}
		} else if (!projectContext.equals(other.projectContext)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "WidgetEditorFieldRenderingContext [fieldName=" + fieldName + ", preventPostingParameter=" + preventPostingParameter + ", projectContext=" + projectContext + "]";
	}

}
