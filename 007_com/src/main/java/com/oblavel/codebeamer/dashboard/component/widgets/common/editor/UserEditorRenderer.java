/*
 * Renders the user and role picker of a widget editor from user-editor.vm. render asks
 * QueryConditionWidgetSupport for a model holding "users" and "roles" lists for the request's
 * project context, then flags the entries matching the attribute's stored ids. It puts both lists,
 * localized headings, script and AJAX URLs, and a multiple-choice flag into a new VelocityContext
 * for TemplateRenderer. Stored ids are strings carrying a kind prefix, so one value list can hold
 * users and roles together.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.UserAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.UserListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A user editor.
 */
@Component
@Qualifier("userEditorRenderer")
public class UserEditorRenderer implements WidgetEditorFieldRenderer<UserListAttribute> {

    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
    /**
     * A stored value names a user as "user_" plus the map's "id" entry and a role as "role_" plus
     * its "roleId" entry, for example "user_12" or "role_3".
     */
    private static final String USER_ID_PREFIX = "user_";
    private static final String ROLE_ID_PREFIX = "role_";
    private static final String USER_ID_PARAMETER = "id";
    private static final String ROLE_ID_PARAMETER = "roleId";

    private static final String TEMPLATE = "user-editor.vm";
    /**
     * In render this gets the request context path in front and is passed through
     * UrlVersioned.buildUrl.
     */
    private static final String USER_EDITOR_JS_URL = "/js/dashboard/userEditor.js";

    private final TemplateRenderer templateRenderer;
    private final QueryConditionWidgetSupport queryConditionWidgetSupport;
    private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

    /**
     * Creates a new UserEditorRenderer instance.
     * @param templateRenderer the template renderer. Must not be {@code null}.
     * @param queryConditionWidgetSupport widget support methods. Must not be {@code null}.
     * @param modelPopulator the model populator. Must not be {@code null}.
     */
    @Autowired
    public UserEditorRenderer(final TemplateRenderer templateRenderer,
            final QueryConditionWidgetSupport queryConditionWidgetSupport,
            @Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
        Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
        Validate.notNull(queryConditionWidgetSupport, NULL_MESSAGE_FORMAT, "queryConditionWidgetSupport");
        Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

        this.templateRenderer = templateRenderer;
        this.queryConditionWidgetSupport = queryConditionWidgetSupport;
        this.modelPopulator = modelPopulator;
    }

    @Override
    public String render(final WidgetEditorFieldRenderingContext renderingContext,
            final UserListAttribute widgetAttribute) {
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

        // Starts empty so that getUsersAndRolesModel never receives null when there is no project
        // context.
        List<Integer> projectIds = new ArrayList<Integer>(0);

        if (renderingContext.getProjectContext() != null) {
            // The context list itself is used here, not a copy.
            projectIds = renderingContext.getProjectContext();
        }

        final Map<String, Object> usersAndRoles = queryConditionWidgetSupport.getUsersAndRolesModel(
                renderingContext.getRequest(), renderingContext.getUser(), projectIds);
        // Copy, so addSelectedFlags can remove matched ids without altering the attribute's own
        // value.
        final List<String> ids = new ArrayList<String>(widgetAttribute.getValue());
        addSelectedFlags((List<Map<String, Object>>) usersAndRoles.get("users"), ids, USER_ID_PREFIX, USER_ID_PARAMETER);
        // The role pass sees only the ids the user pass left unmatched. A "user_" value can never
        // equal a "role_" one, so this order affects only how much is scanned.
        addSelectedFlags((List<Map<String, Object>>) usersAndRoles.get("roles"), ids, ROLE_ID_PREFIX, ROLE_ID_PARAMETER);

        final VelocityContext velocityContext = new VelocityContext();
        modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);
        // These are the same list objects flagged above, so the template sees the selected
        // markers.
        velocityContext.put("users", usersAndRoles.get("users"));
        velocityContext.put("roles", usersAndRoles.get("roles"));
        // Both headings come from message keys in the request locale, falling back to "Users" and
        // "Roles".
        velocityContext.put("usersLabel", renderingContext.getLocalizedTextRetriever().getText(
                renderingContext.getRequest().getLocale(), "widget.editor.user.users", "Users"));
        velocityContext.put("rolesLabel", renderingContext.getLocalizedTextRetriever().getText(
                renderingContext.getRequest().getLocale(), "widget.editor.user.roles", "Roles"));
        velocityContext.put("userEditorJsUrl", renderingContext.getRequest().getContextPath()
                + UrlVersioned.buildUrl(USER_EDITOR_JS_URL));
        velocityContext.put("getUsersUrl",
                renderingContext.getRequest().getContextPath() + "/ajax/queryCondition/getUsers.spr");
        // Only the single-user UserAttribute limits the editor to one choice; every other user
        // list allows several.
        velocityContext.put("isMultipleChoiceAllowed", !(widgetAttribute instanceof UserAttribute));

        return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext,
                new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

    @Override
    public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
        return widgetAttribute instanceof UserListAttribute;
    }

    /**
     * Sets selected=TRUE on each entry whose prefix plus idParameter value, joined by string
     * concatenation, equals a stored id. It then removes the matched ids from ids. Example: stored
     * "user_12" matches a user map whose "id" is 12, whether held as a number or as text. Entries
     * without idParameter are never selected.
     */
    private void addSelectedFlags(final List<Map<String, Object>> users, final List<String> ids, final String prefix,
            final String idParameter) {
        final List<String> toRemove = new ArrayList<String>(ids.size());

        for (final String id : ids) {
            for (final Map<String, Object> user : users) {
                if (user.containsKey(idParameter) && (prefix + user.get(idParameter)).equals(id)) {
                    user.put("selected", Boolean.TRUE);
                    toRemove.add(id);
                }
            }
        }

        // removeAll drops every copy of a matched id, leaving only values that matched no entry.
        ids.removeAll(toRemove);
    }
}
