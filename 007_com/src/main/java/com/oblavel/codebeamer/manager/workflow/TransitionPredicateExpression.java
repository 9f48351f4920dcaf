package com.oblavel.codebeamer.manager.workflow;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * <p>
 *  Allows to define custom condition expressions with workflow transitions.
 *  The transition is applicable only if the expression configured on it evaluates to true.
 * </p>
 */
@Component("predicateExpression")
@TransitionPredicate(TransitionPredicateExpression.NAME)
public class TransitionPredicateExpression {

    /**
     * Also used as the key that holds the expression on the transition.
     */
    public static final String NAME = "predicateExpression";

    /**
     * Evaluates the predicate expression configured on the transition to validate the status change.
     *
     * @param user as a UserDto
     * @param transition as a WorkflowTransitionDto
     * @param item as a TrackerItemDto
     * @return true if the predicate expression is satisfied or if it is not configured on the transition.
     */
    @TransitionApplicable
    public boolean isApplicable(UserDto user, WorkflowTransitionDto transition, TrackerItemDto item) {
        if (transition != null && item != null) {
            // A missing or blank expression leaves the result TRUE, so the transition is allowed.
            Object result = Boolean.TRUE;
            String expression = transition.getString(NAME);
            if (StringUtils.isNotBlank(expression)) {
                TrackerLayoutDto tracker = TrackerItemFieldHandler.getInstance(user).getItemLayout(item);
                result = TrackerItemFilterEL.evaluate(tracker, item, expression);
            }
            // Any result other than Boolean TRUE, including null or a non boolean value, blocks
            // the transition.
            return Boolean.TRUE.equals(result);
        }
        // A null transition or item is never applicable.
        return false;
    }

}
