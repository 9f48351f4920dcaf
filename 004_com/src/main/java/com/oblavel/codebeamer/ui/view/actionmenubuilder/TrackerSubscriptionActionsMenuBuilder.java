/*
 * Builds the action menu for one subscriber group of tracker notifications; the menu holds at most
 * a delete entry. doBuild reads the group's event filter and adds delete only when that filter
 * restricts notifications in some way. A null group or a null filter yields an empty map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.TrackerItemSubscriptionController;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class TrackerSubscriptionActionsMenuBuilder extends AbstractActionMenuBuilder<TrackerItemSubscriptionController.SubscriberGroup> {

    @Override
    protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemSubscriptionController.SubscriberGroup subject) throws Exception {
        final Map<String, ActionItem> actions = new LinkedHashMap<>(4);

        if (subject != null && subject.getEventFilter() != null) {
            // Because && binds tighter than ||, each null check below guards only its own
            // condition; an event mask of 0 counts as no mask.
            TrackerNotificationDto notification = subject.getEventFilter();
            // only offer delete for subscriptions with an event mask, a filter or a members-only restriction
            if (notification.getEventMask() != null && notification.getEventMask().intValue() > 0 ||
                    notification.getFilter() != null && notification.getFilter().getId() != null ||
                    notification.getChangeFilter() != null && notification.getChangeFilter().getId() != null ||
                    notification.isOnlyMembers()) {

                final ActionItem delete = new ActionItem("tracker.notification.delete.label", "#");
                // The name is escaped for JavaScript before it goes into the single-quoted
                // argument, e.g. a'b becomes a\'b; with href # the click is handled by
                // deleteNotification.
                delete.setOnClick(String.format("return deleteNotification('%s');", StringEscapeUtils.escapeJavaScript(subject.getName())));
                actions.put("delete", delete);
            }
        }

        return actions;
    }


}
