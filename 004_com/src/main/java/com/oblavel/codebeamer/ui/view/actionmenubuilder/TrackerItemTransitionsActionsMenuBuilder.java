/*
 * Lists, as menu actions, the workflow transitions the item manager reports as available to the
 * request's user for one tracker item, one action per transition. Labels are localized when a
 * message source is set. URLs come from getTransitionEditUrl, which subclasses override to change
 * how the update page opens. setTrackerItemManager must be called before building; the message
 * source is optional.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;

public class TrackerItemTransitionsActionsMenuBuilder extends AbstractActionMenuBuilder {

    /**
     * When this is null, the raw transition names serve as labels.
     */
    private MessageSource messageSource;
    private TrackerItemManager itemManager;

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        TrackerItemDto trackerItem = (TrackerItemDto)subject;
        // The user passed in is replaced by the one resolved from the request.
        user = getUser(request);
        String contextPath = request.getContextPath();
        Map<String, ActionItem> actions = new LinkedHashMap<>();

        // Casting null succeeds, so this check after the cast still catches a missing subject and
        // returns the empty map.
        if (subject == null) {
            return actions;
        }

        List<WorkflowTransitionDto> transitionsGranted = itemManager.getAvailableTransitions(user, trackerItem);

        for (WorkflowTransitionDto transition : transitionsGranted) {
            String label = transition.getName();
            if (messageSource != null) {
                label = messageSource.getMessage("tracker.transition." + label + ".label", null, label, request.getLocale());
            }
            String editURL = getTransitionEditUrl(trackerItem, contextPath, transition);
            ActionItem action = new ActionItem(label, editURL);
            // The tooltip takes only the first line of the description, abbreviates it to at most
            // 128 characters and XML-escapes it. For example, "Close issue\nDetails" becomes
            // "Close issue".
            if (StringUtils.isNotBlank(transition.getDescription())) {
                action.setToolTip(StringEscapeUtils.escapeXml(StringUtils.abbreviate(StringUtils.substringBefore(transition.getDescription(), "\n"), 128)));
            }
            // The key is the untranslated transition name, not the localized label.
            addAction(actions, transition.getName(), action);
        }

        return actions;
    }

    public String getTransitionEditUrl(TrackerItemDto trackerItem, String contextPath, WorkflowTransitionDto transition) {
        // For context path "/cb" and transition 7, this is "/cb" + the item's update link +
        // "?transition_id=7".
        String editURL = contextPath + trackerItem.getUpdateUrlLink() + "?transition_id=" + transition.getId();
        return editURL;
    }

    public void setTrackerItemManager(TrackerItemManager itemManager) {
        this.itemManager = itemManager;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

}
