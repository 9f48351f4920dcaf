/*
 * Renders a wiki plugin that runs a CbQL query and returns its result as HTML in the template
 * model. The query text comes from the plugin body or, failing that, from a saved query looked up
 * by id. An optional order setting is written into the query's orderBy before it runs. The column
 * layout is then built and reordered. A grouped query with showOnlyGroups set is rendered as a
 * group summary with its own header row; any other query is rendered through queryResult.jsp. The
 * groupsOnly field is set during model population and later chooses the template, so
 * populateModelInternal must run before getTemplateFilename.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.plugin.PluginException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.QueriesGroupInfo;
import com.oblavel.codebeamer.controller.QueriesResult;
import com.oblavel.codebeamer.controller.QueryResultGroups;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.query.DefaultQueryResultGroupsComparator;
import com.oblavel.codebeamer.controller.support.query.KeyBasedQueryResultGroupsComparator;
import com.oblavel.codebeamer.controller.support.query.QueryResultGroupsBuilder;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQlToCriteriaImpl;
import com.oblavel.codebeamer.ui.view.table.QueriesColumnDecorator;
import com.oblavel.codebeamer.ui.view.table.QueryResultTrackerLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.ajax.AbstractAjaxRefreshingWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.ImportableWikiPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;

public class QueryPlugin extends AbstractAjaxRefreshingWikiPlugin<QueryPluginCommand> implements ImportableWikiPlugin {
	private static final String TEMPLATE_FILENAME = "query-plugin.vm";
	private static final String TEMPLATE_FILENAME_GROUPS = "query-plugin-groups.vm";

	@Autowired
	private QueryConditionWidgetSupport queryConditionWidgetSupport;

	@Autowired
	private DtoFieldRenderers trackerItemFieldRenderers;

	@Autowired
	private CbQLManager cbqlManager;
	
	/**
	 * Instance state shared between populateModelInternal, which sets it, and getTemplateFilename,
	 * which reads it to pick the groups template.
	 */
	private boolean groupsOnly = false;

	@Override
	public QueryPluginCommand createCommand() throws PluginException {
		return new QueryPluginCommand();
	}

	@Override
	protected Map populateModelInternal(DataBinder binder, QueryPluginCommand command, Map params) throws PluginException {
		UserDto user = getUserFromContext(getWikiContext());
		HttpServletRequest request = getWikiContext().getHttpRequest();
		Locale locale = ControllerUtils.getLocale(request);
		// True whenever an ajax parameter is present at all, even with an empty value.
		Boolean ajax = request.getParameter("ajax") != null ? Boolean.TRUE : Boolean.FALSE;
		Map model = new HashMap();
		CbQLDto query = null;
		// A body given inline takes precedence, so the id parameter is only consulted when there
		// is no body.
		String cbQl = getPluginBody(command, params);
		if (cbQl == null) {
			// no CBQL in plugin body
			// check for the id of a saved query in the parameters
			Integer queryId = command.getId();
			if (queryId == null) {
				model.put("errorMessage", SimpleMessageResolver.getInstance(request).getMessage("queries.wiki.id.error"));
				return model;
			}

			// The lookup here is not user-scoped; hasPermission repeats it with the user to decide
			// whether the link may be shown.
			query = cbqlManager.findById(queryId);
			if (query != null && query.getQuery() != null) {
				cbQl = query.getQuery();
				if (!isExportMode() && hasPermission(user, queryId)) {
					// add the link to 'go to query'
					final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
					final String queryLabel = resolver.getMessage("dashboard.go.to.query.label");
					model.put("queryUrl", request.getContextPath() + "/query/" + query.getId());
					model.put("queryLabel", queryLabel);
				}
			}
		}
		// Reached both when the saved query is not found and when it has no query text.
		if (cbQl == null) {
			model.put("errorMessage", SimpleMessageResolver.getInstance(request).getMessage("queries.wiki.error"));
			return model;
		}

		// The order is applied before the layout is built because getFields and orderFields
		// resolve tracker ids from the rewritten CbQL.
		QueryOrderConfiguration queryOrderConfiguration = parseQueryOrderConfiguration(command.getOrder());
		cbQl = updateCbqlOrderby(queryOrderConfiguration, cbQl, user);

		List<TrackerLayoutLabelDto> layout = getFields(command, user, query, cbQl);
		layout = orderFields(command, layout, user, query, cbQl);

		String html = "";
		// Both conditions are needed: a query without a select or group by clause always renders
		// as the normal item table, even with showOnlyGroups set.
		groupsOnly = (isGroupedQuery(cbQl, user, request) && isGroupsOnly(command));
		// A missing, zero or negative page size falls back to Config.getItemsPerPage(); for
		// example 0 uses the configured default, while 25 is kept.
		final int defaultPageSize = (command.getPageSize() == null || command.getPageSize() <= 0) ? Config.getItemsPerPage() : command.getPageSize();
		if (groupsOnly) {
			// This path runs with a paging value of 1 and passes defaultPageSize to the group
			// renderer instead.
			final QueriesResult queriesResult = this.cbqlManager.runQuery(request, cbQl, new CbQLManager.PagingParams(request, 1));
			sortQueriesResult(queriesResult, queryOrderConfiguration, user);

			final QueryResultTrackerLayoutDecorator decorator = new QueryResultTrackerLayoutDecorator(trackerItemFieldRenderers, queriesResult, null, request, false, false, false);
			decorator.setLayoutList(layout);
			decorator.setLocale(locale);

			// layout.size() + 1 equals the number of cells in the header row built by
			// getGroupHeaders, which has one empty group-name cell plus one per field; for
			// example, 3 fields give 4.
			html = decorator.renderHtmlOnlyGroups(layout.size() + 1, defaultPageSize);

			SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

			model.put("headers", getGroupHeaders(layout, messageResolver));
		} else {
			final QueriesResult queriesResult = this.cbqlManager.runQuery(request, cbQl, new CbQLManager.PagingParams(request, defaultPageSize));

			Map<String, Map<String, String>> format = null;
			// Column formatting exists only for a saved query, so inline-body queries render
			// without a format map or columnDecorator attribute.
			if (query != null) {
				format = query.getFormatParsed();
				final QueriesColumnDecorator columnDecorator = new QueriesColumnDecorator(locale, format);
				request.setAttribute("columnDecorator", columnDecorator);
			}
			final QueryResultTrackerLayoutDecorator decorator = new QueryResultTrackerLayoutDecorator(trackerItemFieldRenderers, queriesResult, format, request, false, false, false);
			decorator.setLocale(locale);

			// These request attributes are the inputs that queryResult.jsp renders from. The table
			// id is suffixed with the plugin id so several plugins on one page get distinct ids.
			request.setAttribute("pluginTableId", "trackerItems" + getPluginId());
			request.setAttribute("items", queriesResult.getTrackerItems());
			request.setAttribute("layoutList", layout);
			request.setAttribute("decorator", decorator);
			request.setAttribute("errorMessage", queriesResult.getErrorMessage());
			request.setAttribute("exportMode", isExportMode());
			request.setAttribute("browseTrackerMode", Boolean.TRUE);
			html = StringUtils.trimToEmpty(ControllerUtils.renderJSP(request, "/queries/queryResult.jsp"));
		}
		model.put("ajax", ajax);
		model.put("html", html);
		return model;
	}

	/**
	 * Converts the whole query to criteria with the current user in the query context, and reports
	 * whether it has a select or group by clause.
	 */
	private boolean isGroupedQuery(String cbQl, UserDto user, HttpServletRequest request) {
		// Fully parse the CB_QL to find a select or group by clause.
		QueryContext qContext = new QueryContext();
		qContext.addParameter(QueryContext.PARAM_TYPE.USER, user);

		CbQlToCriteriaImpl symbolVisitor = new CbQlToCriteriaImpl(getApplicationContext(), qContext, request);
		CbQLCriteria criteria = symbolVisitor.convertCbQL(cbQl);
		return (criteria.isHasSelectClause() || criteria.isHasGroupByClause());
	}

	/**
	 * Returns a copy of the fields, left unchanged when columnOrder is blank. Otherwise the copy
	 * is rebuilt in the parsed order, keyed as fieldId_trackerId (field 3 of tracker 7 is "3_7").
	 * Fields not named in the order are dropped, order keys with no matching field are skipped,
	 * and null fields are never matched.
	 */
	private List<TrackerLayoutLabelDto> orderFields(QueryPluginCommand command, List<TrackerLayoutLabelDto> fields, UserDto user, CbQLDto query, String cbQl) throws PluginException {
		final List<TrackerLayoutLabelDto> result = new ArrayList<TrackerLayoutLabelDto>(fields);

		final String columnOrder = command.getColumnOrder();

		if (StringUtils.isNotBlank(columnOrder)) {
			try {
				Integer trackerId = cbqlManager.getOneTrackerId(getHttpRequest(), cbQl, user);
				String escape = StringEscapeUtils.unescapeJava(columnOrder);
				List<String> fieldOrder = queryConditionWidgetSupport.parseOrder(escape, trackerId);

				Map<String, TrackerLayoutLabelDto> fieldsMap = new HashMap<String, TrackerLayoutLabelDto>();
				for (TrackerLayoutLabelDto field : fields) {
					if (field != null) {
						fieldsMap.put(field.getId() + "_" + field.getTrackerId(), field);
					}
				}

				result.clear();
				for (String key : fieldOrder) {
					if (fieldsMap.containsKey(key)) {
						result.add(fieldsMap.get(key));
					}
				}
			} catch (NumberFormatException | IOException e) {
				throw new PluginException(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Builds the header row for the groups-only template from the layout labels.
	 */
	private String getGroupHeaders(List<TrackerLayoutLabelDto> layout, SimpleMessageResolver messageResolver) {
		String headers = "<tr>";
		headers += "<th class=\"textData\"></th>"; // First, empty column for the group name.

		for (TrackerLayoutLabelDto field : layout) {
			String header = null; // Only display the header according the message properties.
			// For a label "Status" the key is tracker.field.Status.label; when the resolver
			// returns the key itself, no translation exists and the HTML-escaped raw label is
			// shown instead.
			String key = "tracker.field." + field.getLabel() + ".label";
			if (StringUtils.isNotBlank(field.getLabel())) {
				String tmp = messageResolver.getMessage(key);
				if (!tmp.equals(key)) {
					header = tmp;
				} else {
					header = StringEscapeUtils.escapeHtml(field.getLabel());
				}
			}
			headers += "<th class=\"numberData column-minwidth\">" + header + "</th>";
		}
		headers += "</tr>";

		return headers;
	}

	private boolean isGroupsOnly(QueryPluginCommand command) {
		return command.getShowOnlyGroups() != null && command.getShowOnlyGroups() == Boolean.TRUE;
	}

	/**
	 * Parses the fields parameter when it is present. Otherwise it loads the query's layout from
	 * the manager, unless allowEmptyFields is TRUE, in which case the list stays empty. The single
	 * tracker id is resolved first because both paths need it.
	 */
	private List<TrackerLayoutLabelDto> getFields(QueryPluginCommand command, UserDto user, CbQLDto query, String cbQl) throws PluginException {
		String strFields = command.getFields();
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>();
		Integer oneTrackerId = cbqlManager.getOneTrackerId(getHttpRequest(), cbQl, user);
		if (StringUtils.isNotBlank(strFields)) {
			try {
				String escape = StringEscapeUtils.unescapeJava(strFields);
				// The unescaped value is wrapped in one extra character on each side; those
				// characters are cut off before the layout is parsed.
				escape = escape.substring(1, escape.length() - 1);
				fields = queryConditionWidgetSupport.parseLayout(getHttpRequest(), escape, user, user.getLocale(), oneTrackerId);
			} catch (NumberFormatException | IOException e) {
				throw new PluginException(e.getMessage());
			}
		} else {
			// tracker fields
			if (command.getAllowEmptyFields() == null
					|| (command.getAllowEmptyFields() != null && command.getAllowEmptyFields().equals(Boolean.FALSE))) {
				fields = cbqlManager.getQueryLayout(getHttpRequest(), query, user, user.getLocale(), oneTrackerId);
			}
		}
		return fields;
	}

	/**
	 * Replaces the orderBy of the query's JSON form with the configured field and direction, then
	 * converts it back to CbQL; with no configuration the text is returned unchanged.
	 */
	private String updateCbqlOrderby(QueryOrderConfiguration queryOrderConfiguration, String cbQl, UserDto user) throws PluginException {
		if (queryOrderConfiguration != null) {
			try {
				String attribute = cbqlManager.getLabelForFieldId(getHttpRequest(), queryOrderConfiguration.getTrackerId(), queryOrderConfiguration.getFieldId(), user, user.getLocale()).getCbQLAttributeName();
				// The function is compared against the text "null" because
				// parseQueryOrderConfiguration reads a JSON null function with asText, which
				// yields that string. Only a real function name adds the cbQLFunction key.
				String newOrderStr =
					!StringUtils.equals(queryOrderConfiguration.getFunction(), "null")
						? String.format("{\"value\": [{\"field\": \"'%s'\", \"direction\": \"%s\", \"cbQLFunction\": \"%s\"}]}", attribute, queryOrderConfiguration.getQueryGroupOrder().getName(), queryOrderConfiguration.getFunction())
						: String.format("{\"value\": [{\"field\": \"'%s'\", \"direction\": \"%s\"}]}", attribute, queryOrderConfiguration.getQueryGroupOrder().getName());

				// Setting orderBy on the JSON form overwrites any ordering the query already had.
				ObjectNode cbqlJson = (ObjectNode) cbqlManager.convertToJson(cbQl, user);
				ObjectMapper mapper = new ObjectMapper();

				cbqlJson.set("orderBy", mapper.readTree(newOrderStr));
				cbQl = cbqlManager.convertToCbQl(cbqlJson, user);
			} catch (IOException e) {
				throw new PluginException(e.getMessage());
			}
		}

		return cbQl;
	}

	/**
	 * The command's body wins over the first pluginBody entry in params; both are trimmed, and
	 * null means neither was supplied.
	 */
	private String getPluginBody(QueryPluginCommand command, Map params) {
		String result = null;
		if (command.getPluginBody() != null) {
			result = command.getPluginBody().trim();
		} else {
			String[] body = (String[]) params.get("pluginBody");
			if (body != null && body.length > 0) {
				result = body[0].trim();
			}
		}
		return result;
	}

	@Override
	protected String getTemplateFilename() {
		// Depends on groupsOnly having been set by populateModelInternal for the same render.
		return groupsOnly ? TEMPLATE_FILENAME_GROUPS : TEMPLATE_FILENAME;
	}

	private boolean isExportMode() {
		return (((CodeBeamerWikiContext) getWikiContext()).isExportMode());
	}

	@Override
	public Map<String, Integer> getReferenceParameterMappings() {
		// Declares that the id parameter refers to an artifact.
		return Collections.singletonMap("id", EntityCache.ARTIFACT_TYPE);
	}

	/**
	 * Parses the saved order configuration string into an object.
	 *
	 * @param order an example {@code "{\"direction\": \"desc\", \"tracker\": null, \"field\": 10, \"function\": null}"} wrapped in one extra character on each side
	 *
	 * @return the object {@link QueryOrderConfiguration} or {@code null}
	 */
	private QueryOrderConfiguration parseQueryOrderConfiguration(String order) {
		QueryOrderConfiguration result = null;
		if (StringUtils.isNotBlank(order)) {
			final ObjectMapper mapper = new ObjectMapper();
			String escape = StringEscapeUtils.unescapeJava(order);
			escape = escape.substring(1, escape.length() - 1);
			try {
				final JsonNode json = mapper.readTree(escape);

				final String orderAsString = json.get("direction").asText();

				final String trackerStr = json.get("tracker").asText();
				// A JSON null tracker reads back as the text "null" and becomes a null tracker id;
				// any other text must parse as an integer or NumberFormatException propagates.
				final Integer trackerId = trackerStr.equals("null") ? null : Integer.valueOf(trackerStr);
				// asInt returns 0 when the field is not numeric, so a field of 10 yields 10 and a
				// null field yields 0.
				final Integer fieldId = json.get("field").asInt();
				final String function = json.get("function").asText();

				final QueryGroupOrder parsedOrder = QueryGroupOrder.lookup(orderAsString);
				// An unrecognised direction falls back to ascending.
				result = new QueryOrderConfiguration(trackerId, fieldId, function, (parsedOrder != null) ? parsedOrder : QueryGroupOrder.ASC);
			} catch (IOException e) {
				// On a JSON read failure the error is only printed and null is returned, so the
				// query runs without a reordering.
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Reorders the result's groups in place. Groups whose start row is -1 are taken out first. The
	 * rest are built into top-level groups with their subgroups and sorted. The list is then
	 * flattened back, each top-level group followed by its subgroups, with the removed groups
	 * appended at the end.
	 */
	private void sortQueriesResult(final QueriesResult results, final QueryOrderConfiguration queryOrderConfiguration, final UserDto user) {
		List<QueriesGroupInfo> groups = results.getGroups();
		List<QueriesGroupInfo> extraGroups = new ArrayList<>();

		for (QueriesGroupInfo group : groups) {
			if (group.getStarRow() == -1) { // extra rows in group by mode
				extraGroups.add(group);
			}
		}
		groups.removeAll(extraGroups);

		QueryResultGroupsBuilder queryResultGroupsBuilder = new QueryResultGroupsBuilder(groups);

		List<QueryResultGroups> queryResultGroups = queryResultGroupsBuilder.build();

		// With a field configured, groups are sorted by that field's CbQL attribute; otherwise a
		// default comparator is used, ascending when there is no configuration at all.
		if (queryOrderConfiguration != null && queryOrderConfiguration.getFieldId() != null) {
			String attribute = cbqlManager.getLabelForFieldId(getHttpRequest(), queryOrderConfiguration.getTrackerId(), queryOrderConfiguration.getFieldId(), user, user.getLocale()).getCbQLAttributeName();
			if (StringUtils.isNotBlank(queryOrderConfiguration.getFunction()) && !StringUtils.equals(queryOrderConfiguration.getFunction(), "null")) {
				// An aggregate function prefixes the key, so function sum on attribute X sorts by
				// SUM_X.
				attribute = queryOrderConfiguration.getFunction().toUpperCase() + "_" + attribute;
			}
			Collections.sort(queryResultGroups,
					new KeyBasedQueryResultGroupsComparator(queryOrderConfiguration.getQueryGroupOrder(), attribute));
		} else {
			QueryGroupOrder order = queryOrderConfiguration != null ? queryOrderConfiguration.getQueryGroupOrder() : QueryGroupOrder.ASC;
			Collections.sort(queryResultGroups, new DefaultQueryResultGroupsComparator(order));
		}

		groups.clear();

		for (QueryResultGroups queryResultGroup : queryResultGroups) {
			groups.add(queryResultGroup.getTopLevelGroup());
			groups.addAll(queryResultGroup.getSubGroups());
		}
		groups.addAll(extraGroups);
		results.setGroups(groups);
	}

	/**
	 * The user-scoped lookup returns null when this user cannot see the query, which hides the
	 * go-to-query link.
	 */
	private boolean hasPermission(final UserDto user, final Integer queryId) {
		return cbqlManager.findById(user, queryId) != null;
	}
}
