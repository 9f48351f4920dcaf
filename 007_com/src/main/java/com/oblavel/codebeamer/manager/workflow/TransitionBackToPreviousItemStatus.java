package com.oblavel.codebeamer.manager.workflow;

import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Limits the workflow transition to lead back to the previous item status.
 */
@Component("transitionBackToPreviousItemStatus")
@TransitionPredicate("transitionBackToPreviousItemStatus")
public class TransitionBackToPreviousItemStatus {

    public static final Logger logger = Logger.getLogger(TransitionBackToPreviousItemStatus.class);

    @Autowired
    private TrackerItemHistoryDao trackerItemHistoryDao;

    /**
     * Checks whether the current transition leads back to the previous status of the item.
     *
     * @param user as a UserDto
     * @param transition as a WorkflowTransitionDto
     * @param item as a TrackerItemDto
     * @return true if the transition leads back to the previous status of the item
     */
    @TransitionApplicable
    public boolean isApplicable(UserDto user, WorkflowTransitionDto transition, TrackerItemDto item) {
        // Version 1 has no earlier status to go back to, so only items past their first version
        // are checked.
        if (transition != null && item != null && item.getVersion() != null && item.getVersion() > 1) {
            String previousValue = trackerItemHistoryDao.findLastFieldValueInPreviousStatus(item.getId(), TrackerItemFieldHandler.STATUS_LABEL_ID, null);
            if (previousValue != null) {
                try {
                    TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
                    TrackerLayoutLabelDto statusField = resolver.getItemField(null, item, TrackerItemFieldHandler.STATUS_LABEL_ID, null);
                    // The status value stored in history is a string; it is decoded into the
                    // status object so it can be compared by id.
                    NamedDto prevStatus = (NamedDto) resolver.decodeString(statusField, previousValue);
                    return IdentifiableDto.equals(transition.getToStatus(), prevStatus);
                } catch (Throwable ex) {
                    logger.warn(ex);
                    return false;
                }
            }
        }
        return false;
    }

}
