/*
 * Builds the HTML editor for a widget's stored-query field. render resolves a query id from the
 * attribute's stored value or, for a new widget, from the user's last selected query setting. It
 * then looks up query info for that id and fills a Velocity context that the stored-query-editor
 * template turns into markup. getQueryFilterType decides which grouping the query must have, and
 * subclasses may override it; isQueryCompatibleWithWidget uses that filter to decide whether the
 * query's include data goes into the model. Collaborators are field-injected by Spring, so
 * instances must come from the container for render to reach them.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.shared.DataProviderControllerSupport;
import com.oblavel.codebeamer.controller.support.shared.QueryInfoDto;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.AllQueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.MultiGroupBarChartQueryAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryIdAttribute;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

/**
 * Abstract renderer for stored query configuring.
 *
 *
 * @param <T> The given attribute type
 */
public abstract class AbstractStoredQueryEditorRenderer<T extends QueryIdAttribute> implements WidgetEditorFieldRenderer<T> {

    /**
     * Velocity template rendered through renderTemplateOnPath as the last step of render.
     */
    private static final String TEMPLATE = "stored-query-editor.vm";

    /**
     * Script path for the editor; render passes it through UrlVersioned.buildUrl and prefixes the
     * request context path.
     */
    private static final String STORED_QUERY_EDITOR_EDITOR_JS_URL = "/js/dashboard/storedQueryEditor.js";

    @Autowired
    private TemplateRenderer templateRenderer;

    /**
     * The qualifier selects the populator that writes into a VelocityContext, matching the model
     * type that render builds.
     */
    @Autowired
    @Qualifier("velocityBasicFieldEditorModelPopulator")
    private BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

    @Autowired
    private DataProviderControllerSupport dataProviderControllerSupport;

    @Autowired
    protected ApplicationContext applicationContext;

    @Autowired
    private QueryConditionWidgetSupport queryConditionWidgetSupport;
    
	/**
	 * Supplies the LAST_SELECTED_QUERY_ID setting that preselects a query when a new widget is
	 * being configured.
	 */
	@Autowired
	private UserSettingSupport userSettingSupport;
	
    /**
     * Filter type to group query by
     */
    public enum QueryFilter {
        /**
         * The only value for which isQueryCompatibleWithWidget skips the group check and for which
         * isRestrictedToGroupedQueries is false.
         */
        ALL,
        GROUPED,
        GROUPED_BY_ONE_ATTRIBUTE,
        GROUPED_BY_TWO_ATTRIBUTE,
        /**
         * DateBasedStoredQueryEditorRenderer always returns this value.
         */
        GROUPED_BY_DATE
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render(WidgetEditorFieldRenderingContext renderingContext, T widgetAttribute) {
        HttpServletRequest request = renderingContext.getRequest();
        UserDto user = ControllerUtils.getCurrentUser(request);

        // Computed once and used twice: for the compatibility check and as the queryFilterType
        // string handed to the template.
        QueryFilter queryFilterType = getQueryFilterType(widgetAttribute);

        // True only when the attribute already stores an Integer id; a value of any other type is
        // treated as no stored query.
        boolean isQueryPresent = widgetAttribute.getValue() instanceof Integer && widgetAttribute.getValue() != null;

        QueryInfoDto queryInfoDto = null;
        boolean isCurrentQueryVisibleForUser = false;

        Integer queryId = null;
        if (isQueryPresent) {
            queryId = (Integer)widgetAttribute.getValue();
        } else if (Boolean.TRUE.equals(renderingContext.getAttribute(RenderingContextAttribute.NEW_WIDGET))) {
        	// Reached only for a new widget without a stored id. The resulting Integer, which may
        	// be null, then goes through the same lookup as a stored id.
        	String lastSelectedQueryId = userSettingSupport.getUserSetting(user, UserSetting.LAST_SELECTED_QUERY_ID);
        	queryId = Common.tryToCreateInteger(lastSelectedQueryId);
        }
        if (queryId != null) {
            // Visibility is defined only by whether query info comes back non-null for this user
            // and id.
            queryInfoDto = dataProviderControllerSupport.getQueryInfo(request, user, queryId);
            isCurrentQueryVisibleForUser = queryInfoDto != null;
        }

        // The error is raised only for an id actually stored on the widget. A preselected
        // last-used query that is not visible just leaves the editor empty, without a message.
        if (isQueryPresent && !isCurrentQueryVisibleForUser) {
            GlobalMessages.getInstance(renderingContext.getRequest()).error("queries.wiki.error");
        }

        VelocityContext velocityContext = new VelocityContext();

        // Add common attributes to model
        modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

        // With no id at all, the template gets -1 as value and an empty JSON object as report.
        if (queryId == null) {
            velocityContext.put("value", -1);
            velocityContext.put("report", "{}");
        } else if (queryId != null && !queryId.equals(-1)) {
            // Existing query is chosen
            String value = queryId.toString();

            velocityContext.put("value", value);
            // The report is filled only for a visible, compatible query. Visibility is tested
            // before compatibility, so short-circuiting keeps a null queryInfoDto out of
            // isQueryCompatibleWithWidget.
            if (StringUtils.isNoneBlank(value) && isCurrentQueryVisibleForUser && isQueryCompatibleWithWidget(queryFilterType, queryInfoDto)) {
                ObjectMapper objectMapper = new ObjectMapper();
                String serializedData = "{}";
                try {
                    // Include data is serialised to JSON and escaped with escapeEcmaScript so it
                    // can sit inside a JavaScript string in the template; if serialisation fails,
                    // "{}" is put instead.
                    velocityContext.put("report", StringEscapeUtils.escapeEcmaScript(objectMapper.writeValueAsString(queryConditionWidgetSupport.getIncludeData(user, queryId, true))));
                } catch (JsonProcessingException e) {
                    velocityContext.put("report", serializedData);
                }
            } else {
                velocityContext.put("report", "{}");
            }
        } else {
            // Reached only when queryId equals -1, which is sent to the template as an empty
            // string.
            velocityContext.put("value", "");
            velocityContext.put("report", "{}");
        }

        velocityContext.put("localizedTextRetriever", renderingContext.getLocalizedTextRetriever());
        velocityContext.put("locale", renderingContext.getRequest().getLocale());
        velocityContext.put("queryFilterType", queryFilterType.toString()); // Determines filter by type
        velocityContext.put("messageResolver", SimpleMessageResolver.getInstance(renderingContext.getRequest()));
        // Uses the same condition as the error message above, so the hint is hidden exactly when
        // that error was raised.
        velocityContext.put("hideHint", isQueryPresent && !isCurrentQueryVisibleForUser);
        velocityContext.put("isRestrictedToGroupedQueries", !QueryFilter.ALL.equals(queryFilterType));
        // Query info reaches the template only for a visible query; otherwise the key is
        // explicitly set to null.
        if (isCurrentQueryVisibleForUser) {
            velocityContext.put("queryInfoDto", queryInfoDto);
        } else {
            velocityContext.put("queryInfoDto", null);
        }

        velocityContext.put("storedQueryEditorJsUrl", renderingContext.getRequest().getContextPath() +
                UrlVersioned.buildUrl(STORED_QUERY_EDITOR_EDITOR_JS_URL));

        return templateRenderer.renderTemplateOnPath(TEMPLATE,
                velocityContext,
                new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

    /**
     * Returns filter type to group query by.
     *
     * @param widgetAttribute the given attribute
     * @return filter type
     */
    protected QueryFilter getQueryFilterType(QueryIdAttribute widgetAttribute) {
        // Defaults to GROUPED; AllQueryIdAttribute accepts every query and
        // MultiGroupBarChartQueryAttribute requires two grouping attributes.
        QueryFilter result = QueryFilter.GROUPED;
        if (widgetAttribute instanceof AllQueryIdAttribute) {
            result = QueryFilter.ALL;
        } else if (widgetAttribute instanceof MultiGroupBarChartQueryAttribute) {
            result = QueryFilter.GROUPED_BY_TWO_ATTRIBUTE;
        }
        return result;
    }

    /**
     * Return is chosen query has groups or not. If it has then true will be returned otherwise it will return false.
     *
     * @param queryFilterType filter type
     * @param queryInfoDto    the query info
     *
     * @return is chosen query compatible or not
     */
    private boolean isQueryCompatibleWithWidget(QueryFilter queryFilterType, final QueryInfoDto queryInfoDto) {
        boolean result = false;
        // Because && binds tighter than ||, this reads as ALL, or a non-ALL filter with more than
        // zero groups. Only a positive count is tested: a query with 1 group passes under
        // GROUPED_BY_TWO_ATTRIBUTE, while one with 0 groups fails under every filter except ALL.
        if (QueryFilter.ALL.equals(queryFilterType) || !QueryFilter.ALL.equals(queryFilterType) && queryInfoDto.getGroupCount() > 0) {
            result = true;
        }
        return result;
    }
}
