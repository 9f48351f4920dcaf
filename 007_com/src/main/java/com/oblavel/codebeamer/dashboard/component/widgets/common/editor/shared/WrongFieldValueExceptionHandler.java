/*
 * Turns a CbQL WrongFieldValueException raised for a widget's query into the exception the
 * dashboard shows. createException picks a message by the field named in the exception. Project
 * and tracker ids get a localized message holding the wrong value and the field. Any other field
 * is resolved through a new DashboardCbQLResolver into its tracker and project, and the message
 * names those together with the value and a query link that QueryUrlRenderer builds from the
 * widget's query id attribute. Both paths return a WidgetRenderingFailure carrying that message.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor.shared;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingException;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingFailure;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.project.QueryWidget;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.TrackerLevelField;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates the widget rendering exception.
 */
@Component
public class WrongFieldValueExceptionHandler {

	private final DashboardCbQLResolverFactory dashboardCbQLResolverFactory;
	private final QueryUrlRenderer queryUrlRenderer;

	/**
	 * Primary constructor.
	 *
	 * @param dashboardCbQLResolverFactory
	 * 		factory class for {@link DashboardCbQLResolver} instances
	 * @param queryUrlRenderer
	 * 		renders the URL of the query detail page
	 */
	@Autowired
	public WrongFieldValueExceptionHandler(
			DashboardCbQLResolverFactory dashboardCbQLResolverFactory,
			QueryUrlRenderer queryUrlRenderer) {
		this.dashboardCbQLResolverFactory = dashboardCbQLResolverFactory;
		this.queryUrlRenderer = queryUrlRenderer;
	}

	/**
	 * Creates the {@link WidgetRenderingException}.
	 *
	 * @param renderingContext
	 * 		the rendering context object
	 * @param widget
	 * 		the query widget
	 * @param exception
	 *      contains the detailed data about the CbQL syntax error
	 *
	 * @return the created {@link WidgetRenderingException}
	 */
	public WidgetRenderingException createException(
			RenderingContext renderingContext,
			Widget widget, WrongFieldValueException exception
	) {
		// Returned only when the exception names no field (null, empty or whitespace), wrapping
		// the original exception without a localized message.
		WidgetRenderingException result = new WidgetRenderingException(exception);

		if (StringUtils.isNotBlank(exception.getField())) {
			// Compared ignoring case, so "Project.ID" takes this branch too.
			if (exception.getField().equalsIgnoreCase("project.id") || exception.getField().equalsIgnoreCase("tracker.id")) {
				// The message arguments are the wrong value and then the field name; the default
				// text is empty.
				String message = renderingContext.getLocalizedTextRetriever().getText(
						renderingContext.getRequest().getLocale(),
						"query.wrongFieldValue.message",
						"",
						exception.getValue(),
						exception.getField()
				);

				// A "current project" value for the project gets its own message.
				if (exception.getField().equalsIgnoreCase("project.id") && exception.getValue().equalsIgnoreCase("current project")) {
					// Also ignores case on the value, and replaces the message built above.
					message = renderingContext.getLocalizedTextRetriever().getText(
							renderingContext.getRequest().getLocale(),
							"query.condition.widget.current.project.error",
							""
					);
				}

				return new WidgetRenderingFailure(message);
			} else {
				DashboardCbQLResolver dashboardCbQLResolver = dashboardCbQLResolverFactory.create();
				TrackerLevelField field = dashboardCbQLResolver.resolveVariable(exception.getField(), renderingContext.getUser());
				// Looked up by the QUERY_ID label and cast; a null attribute makes the renderer
				// return an empty string, so the message then carries no link.
				WidgetAttribute queryIdAttribute = widget.getAttributes().get(QueryWidget.Attribute.QUERY_ID.getLabel());
				String queryUrl = queryUrlRenderer.render(renderingContext, (QueryIdAttribute) queryIdAttribute);

				// Arguments in order: field name, tracker name, project name, wrong value, query
				// link.
				String message = renderingContext.getLocalizedTextRetriever().getText(
						renderingContext.getRequest().getLocale(),
						"dashboard.query.widget.field.value.error",
						"",
						field.getField(),
						field.getTrackerDto().getName(),
						field.getProjectDto().getName(),
						exception.getValue(), queryUrl);

				return new WidgetRenderingFailure(message);
			}
		}

		return result;
	}
}
