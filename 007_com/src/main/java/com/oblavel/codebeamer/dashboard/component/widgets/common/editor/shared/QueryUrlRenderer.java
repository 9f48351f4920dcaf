/*
 * Produces an HTML link to a query's detail page, or an empty string. render builds the link only
 * when the attribute holds an Integer query id that CbQLManager finds for the current user. The
 * href is the request context path plus "/query/" plus the id, and the link text and title come
 * from a localized label.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor.shared;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryIdAttribute;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Renders the URL to the query detail page.
 */
@Component
public class QueryUrlRenderer implements Renderer<QueryIdAttribute> {
	/**
	 * Argument 1 is used twice, as both the tooltip and the link text.
	 */
	private static final String URL_TEMPLATE = "<a href=\"{0}\" target=\"_blank\" title=\"{1}\">{1}</a>";
	private final CbQLManager cbqlManager;

	/**
	 * Primary constructor.
	 *
	 * @param cbqlManager
	 * 		retrieves the queries
	 */
	@Autowired
	public QueryUrlRenderer(CbQLManager cbqlManager) {
		this.cbqlManager = cbqlManager;
	}

	@Override
	public String render(RenderingContext renderingContext, QueryIdAttribute queryIdAttribute) {
		String result = "";

		if (queryIdAttribute != null) {
			Object queryAttribute = queryIdAttribute.getValue();

			// For context path "/cb" and id 42 the href becomes "/cb/query/42"; a non-Integer
			// value or a query the user cannot see leaves the result empty.
			if (queryAttribute instanceof Integer && hasPermission(renderingContext.getUser(), (Integer) queryAttribute)) {
				String queryUrl = renderingContext.getRequest().getContextPath() + "/query/" + queryAttribute.toString();
				String queryLabel = renderingContext.getLocalizedTextRetriever().getText(renderingContext.getRequest().getLocale(), "dashboard.go.to.query.label", "Show source Report");
				result = MessageFormat.format(URL_TEMPLATE, queryUrl, queryLabel);
			}
		}

		return result;
	}

	/**
	 * A null from findById counts as no access.
	 */
	private boolean hasPermission(UserDto user, Integer queryId) {
		return cbqlManager.findById(user, queryId) != null;
	}
}
