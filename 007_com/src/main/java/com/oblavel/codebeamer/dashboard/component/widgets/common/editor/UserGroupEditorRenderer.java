/*
 * Renders a user-group selection list for widget editors from selections-editor.vm. render loads
 * all user groups from UserManager and turns each into a SelectOptionDto that is selected when its
 * id is in the attribute value. It puts these options, a fixed change event name and a
 * multiple-choice flag beside the basic attributes in a new VelocityContext for TemplateRenderer.
 * Neither project context nor user is used to build the list.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.shared.SelectOptionDto;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.UserGroupListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A user group editor. Renders groups like a LOV.
 */
@Component
@Qualifier("userGroupEditorRenderer")
public class UserGroupEditorRenderer implements WidgetEditorFieldRenderer<UserGroupListAttribute> {

    /**
     * The %s receives the name of the parameter being checked.
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    private static final String TEMPLATE = "selections-editor.vm";

    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final BasicFieldEditorModelPopulator<VelocityContext> basicModelPopulator;

    /**
     * Creates a new UserGroupEditorRenderer instance.
     * @param templateRenderer the template renderer. Must not be {@code null}.
     * @param userManager the user manager. Must not be {@code null}.
     * @param basicModelPopulator the model populator. Must not be {@code null}.
     */
    @Autowired
    public UserGroupEditorRenderer(final TemplateRenderer templateRenderer, final UserManager userManager,
            @Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> basicModelPopulator) {
        // Construction fails with the NullPointerException from Validate.notNull if any dependency
        // is missing.
        Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
        Validate.notNull(userManager, NULL_MESSAGE_FORMAT, "userManager");
        Validate.notNull(basicModelPopulator, NULL_MESSAGE_FORMAT, "basicModelPopulator");

        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.basicModelPopulator = basicModelPopulator;
    }

    @Override
    public String render(final WidgetEditorFieldRenderingContext renderingContext,
            final UserGroupListAttribute widgetAttribute) {
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

        final VelocityContext velocityContext = new VelocityContext();
        final List<UserGroup> userGroups = userManager.getUserGroups();
        // Copy of the stored group ids, used only for membership checks in getGroups.
        List<Integer> groupIds = new ArrayList<Integer>(widgetAttribute.getValue());
        List<SelectOptionDto> selectOptions = new ArrayList<SelectOptionDto>();

        // CollectionUtils.isNotEmpty is false for both null and empty, so either way the template
        // gets an empty option list rather than null.
        if (CollectionUtils.isNotEmpty(userGroups)) {
            selectOptions = getGroups(userGroups, groupIds);
        }

        basicModelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);
        velocityContext.put("selectOptions", selectOptions);
        // Fixed event name handed to the template; unlike the key-based labels elsewhere, it is a
        // literal string.
        velocityContext.put("eventName", "userGroupSelector:group:changed");
        // Always TRUE, so group lists are multi-select here whatever the attribute subtype.
        velocityContext.put("isMultipleChoiceAllowed", Boolean.TRUE);

        return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext,
                new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

    @Override
    public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
        return widgetAttribute instanceof UserGroupListAttribute;
    }

    /**
     * Builds one option per group in the order UserManager returned them, with the group id as
     * text for the value and the group name as label. For example, with selectedValues [2], group
     * 2 is selected and every other group is not. The contains check uses equals against Integer
     * values, so getId must return an equal Integer to match.
     */
    private List<SelectOptionDto> getGroups(final List<UserGroup> userGroups, final List<Integer> selectedValues) {
        final List<SelectOptionDto> results = new ArrayList<SelectOptionDto>();

        for (final UserGroup userGroup : userGroups) {
            boolean isSelected = false;

            if (selectedValues.contains(userGroup.getId())) {
                isSelected = true;
            }

            results.add(new SelectOptionDto(userGroup.getId().toString(), userGroup.getName(), isSelected));
        }

        return results;
    }
}
