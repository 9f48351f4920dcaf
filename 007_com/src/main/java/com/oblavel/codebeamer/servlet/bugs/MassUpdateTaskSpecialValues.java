/*
 * Registers the special choice values used by mass update and the display text or message key for
 * each: the current user under "1-" plus its id, the don't-modify marker, and NULL for an unset
 * value.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.servlet.bugs.dynchoices.LabelMapSpecialValueResolver;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;

public class MassUpdateTaskSpecialValues extends LabelMapSpecialValueResolver {

    public MassUpdateTaskSpecialValues() {
        super();
        put("1-"+UserSelectorController.CURRENT_USER.getId(), UserSelectorController.CURRENT_USER.getName());
        put(MassUpdateTaskForm.DONT_MODIFIY_VALUE, MassUpdateTaskForm.DONT_MODIFIY_KEY);
        put("NULL","tracker.field.value.unset.tooltip");
    }
}
